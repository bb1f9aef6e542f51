/*
 * Game activity, built on the billing base class. onCreate fills the static members other code
 * reads, in a fixed order: the device key is set before the base class starts, and the options,
 * stats and cave packs are loaded before the layout builds the game view and its controller. After
 * that, lifecycle steps, keys and configuration changes go to the controller. Resume unpauses and
 * starts the worker thread; pause stops it and waits for it before saving options and stats.
 */
package net.norvalix.bdtc;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.CavePackPurchaseListener;
import com.android.vending.billing.MarketIAP;
import com.openfeint.api.OpenFeintSettings;

import java.security.SecureRandom;

import net.norvalix.bdtc.cavepacks.BdVol2CavePack;
import net.norvalix.bdtc.cavepacks.BdckitCavePack;
import net.norvalix.bdtc.cavepacks.Bdme1CavePack;
import net.norvalix.bdtc.cavepacks.Bdme2CavePack;
import net.norvalix.bdtc.cavepacks.Bdvol1CavePack;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.controller.Controller;
import net.norvalix.bdtc.hints.TriggerParser;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.stats.AnonymousUsageStatistics;
import net.norvalix.bdtc.stats.StatsManager;
import net.norvalix.bdtc.view.GameView;

/**
 * The game's activity. It sets the shared members the rest of the code reads, inflates the game
 * layout and hands lifecycle, keys and configuration changes on to the game controller.
 */
public class BDTC extends MarketIAP {

	/**
	 * Each onCreate overwrites these, so they describe the most recently created activity.
	 */
	public static BDTC instance;
	/**
	 * caveSets and menuItemLayouts are parallel arrays: the layout at index i belongs to the pack
	 * at index i, so a new pack needs an entry at the same position in both.
	 */
	public static CavePackSource[] caveSets;
	public static int[] menuItemLayouts;
	public static Handler handler;
	public static LayoutInflater inflater;
	public static StatsManager statsManager;
	public static AnonymousUsageStatistics usageStats;
	public static TriggerParser hintManager;
	public static OpenFeintSettings openFeintSettings;
	public static Vibrator vibrator;
	public static GameView gameView;
	public static byte[] deviceKey;
	public static String versionName;

	private Controller controller;

	/**
	 * The key is made once and kept in the preferences, so whatever CipherStreams wrote reads
	 * back after the activity is built again.
	 */
	private byte[] loadDeviceKey() {
		// A missing key reads as null, so the first run makes a random 64-bit value, stores its
		// hex text and commits it synchronously; later runs read the same text. Long.toHexString
		// drops leading zeros, so the text is 1 to 16 characters long: 255 gives "ff", and -1
		// gives sixteen f's.
		final SharedPreferences prefs = getSharedPreferences("BDTC", MODE_PRIVATE);
		String key = prefs.getString("deviceKey", null);
		if (null == key) {
			key = Long.toHexString(new SecureRandom().nextLong());
			prefs.edit().putString("deviceKey", key).commit();
		}
		// getBytes uses the default charset, but hex digits are ASCII, so each character becomes
		// one byte.
		return key.getBytes();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set before anything else, so code reached from the calls below can already find this
		// activity.
		instance = this;
		// MarketIAP.onCreate reads the purchase database, which is stored encrypted.
		deviceKey = loadDeviceKey();
		super.onCreate(savedInstanceState);

		// Bound to the main looper, so a Runnable posted from any thread, as in setScreenOn, runs
		// on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		inflater = getLayoutInflater();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		try {
			// If the lookup fails, versionName keeps its earlier value, which is null on a first
			// run.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("BDTC", "error", e);
		}

		// These run before setContentView, so they are done before the layout creates the game
		// view and its controller.
		Options.getInstance().load(this);
		statsManager = StatsManager.load(this);
		usageStats = AnonymousUsageStatistics.load(this);
		hintManager = new TriggerParser(getResources());
		openFeintSettings = new OpenFeintSettings();

		// The game controller is made when the layout is inflated and reads pack 0 then.
		caveSets = new CavePackSource[] { new Bdme2CavePack(this), new Bdme1CavePack(this),
				new Bdvol1CavePack(this), new BdVol2CavePack(this), new BdckitCavePack(this) };
		menuItemLayouts = new int[] { R.layout.inflated_menu_item_cavepack_bdme2,
				R.layout.inflated_menu_item_cavepack_bdme1, R.layout.inflated_menu_item_cavepack_bdvol1,
				R.layout.inflated_menu_item_cavepack_bdvol2, R.layout.inflated_menu_item_cavepack_bdckit };

		setContentView(R.layout.main);
		// Only valid after setContentView; before it findViewById would return null.
		gameView = (GameView) findViewById(R.id.game);
		controller = gameView.getController();
		controller.attach(this);
		controller.setAudioManager((AudioManager) getSystemService(AUDIO_SERVICE));
		controller.setVibrator(vibrator);

		// The image and text button of each direction share one listener, so both behave the same.
		final View.OnClickListener back = new View.OnClickListener() {
			public void onClick(final View v) {
				controller.onBackClicked();
			}
		};
		final View.OnClickListener forward = new View.OnClickListener() {
			public void onClick(final View v) {
				controller.onForwardClicked();
			}
		};
		findViewById(R.id.menuButtonBack).setOnClickListener(back);
		findViewById(R.id.textButtonBack).setOnClickListener(back);
		findViewById(R.id.menuButtonForward).setOnClickListener(forward);
		findViewById(R.id.textButtonForward).setOnClickListener(forward);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// unpause, then start the worker thread
		controller.unpause();
		controller.startThread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// pause the game, stop the worker thread and wait for it
		controller.pause();
		// The saves below run after join returns, so they happen only once the worker has stopped.
		controller.join();

		Options.getInstance().save(this);
		StatsManager.save(statsManager, this);
		// Usage statistics are saved only when their load returned an object.
		if (null != usageStats) {
			AnonymousUsageStatistics.save(this, usageStats);
		}
	}

	@Override
	protected void onDestroy() {
		// release bitmaps and sounds
		controller.releaseResources();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		controller.onConfigChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The controller's answer alone decides whether the key is handled; the activity's default
		// key handling, such as back, is never called.
		return controller.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return controller.onKeyUp(keyCode, event);
	}

	/**
	 * Passes the pack and listener straight to the base class's startPurchase.
	 */
	public final void purchase(final CavePackSource pack, final CavePackPurchaseListener listener) {
		startPurchase(pack, listener);
	}

	/**
	 * Called from the worker thread, so the window flag is set on the UI thread.
	 */
	public static void setScreenOn(final boolean on) {
		// The flag changes on the window of instance, the activity created last, which need not be
		// the caller's.
		handler.post(new Runnable() {
			public void run() {
				if (on) {
					instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
}
