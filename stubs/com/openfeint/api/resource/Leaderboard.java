/*
 * Stand-in for an OpenFeint leaderboard (part of the gone OpenFeint service): the scores submitted
 * to each leaderboard id are kept in this process.
 */
package com.openfeint.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard {

	private static final Map<String, List<Score>> boards = new HashMap<String, List<Score>>();

	public final String resourceID;

	public Leaderboard(String resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * The scores submitted so far, oldest first.
	 */
	public List<Score> getScores() {
		synchronized (boards) {
			final List<Score> scores = boards.get(resourceID);
			return scores == null ? new ArrayList<Score>() : new ArrayList<Score>(scores);
		}
	}

	/**
	 * Adds score; true when no earlier score on this board is higher.
	 */
	boolean add(Score score) {
		synchronized (boards) {
			boolean best = true;
			for (Score s : getScores()) {
				best &= s.score <= score.score;
			}
			if (!boards.containsKey(resourceID)) {
				boards.put(resourceID, new ArrayList<Score>());
			}
			boards.get(resourceID).add(score);
			return best;
		}
	}
}
