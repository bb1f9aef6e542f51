/*
 * Stand-in for an OpenFeint score (part of the gone OpenFeint service): submitTo files the score
 * under the signed-in user on the leaderboard and answers the callback on the main thread; it fails
 * when nobody is signed in or the leaderboard has no id.
 */
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

public class Score {

	public interface SubmitToCB {
		void onFailure(String reason);

		void onSuccess(boolean newHighScore);

		void onBlobUploadSuccess();

		void onBlobUploadFailure(String reason);
	}

	public final long score;
	public User user;

	public Score(long score) {
		this.score = score;
	}

	public void submitTo(final Leaderboard leaderboard, final SubmitToCB cb) {
		OpenFeint.post(new Runnable() {
			@Override
			public void run() {
				user = OpenFeint.getCurrentUser();
				if (user == null) {
					cb.onFailure("not logged in");
				} else if (leaderboard.resourceID == null) {
					cb.onFailure("unknown leaderboard");
				} else {
					cb.onSuccess(leaderboard.add(Score.this));
				}
			}
		});
	}
}
