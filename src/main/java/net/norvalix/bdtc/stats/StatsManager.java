/*
 * Stores integer counters and flags in one map whose keys are a user prefix plus a dotted name,
 * persisted as a single serialized object through CipherStreams to "stats.dat". Every read and
 * write goes through currentUserPrefix, which asks OpenFeint for the signed-in user. The first
 * time a user is seen while the stored name is still "default", those entries are renamed to that
 * user, so progress made before sign-in moves to that account. The cave, game, secret-cave and
 * high-score methods only build key strings from the pack's hex id and numbers and delegate to get
 * and set. A missing key reads as 0.
 */
package net.norvalix.bdtc.stats;

import android.content.Context;
import android.util.Log;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.storage.CipherStreams;
import net.norvalix.bdtc.model.GameMode;

public class StatsManager implements Serializable {

    private static final long serialVersionUID = 8051967909275873318L;

    /**
     * Keys under "cave." are per-cave counters that resetCaveSpecific removes; "total.", "max."
     * and "last." keys are kept by it.
     */
    public static final String LAST_CAVE_SCORE = "last.cave.score";
    public static final String CAVE_DIAMONDS_COLLECTED = "cave.diamonds.collected";
    public static final String CAVE_ENEMIES_KILLED = "cave.enemies.killed";
    public static final String CAVE_CURRENT_SCORE = "cave.current.score";
    public static final String CAVE_BOMBS_EXPLODED = "cave.bombs.exploded";

    public static final String TOTAL_DIAMONDS_COLLECTED = "total.diamonds.collected";
    public static final String TOTAL_DIAMONDS_CONVERTED = "total.diamonds.converted";
    public static final String TOTAL_ENEMIES_KILLED = "total.enemies.killed";
    public static final String TOTAL_ENEMIES_KILLED_WITH_KICK = "total.enemies.killed.with.kick";
    public static final String TOTAL_BOMBS_EXPLODED = "total.bombs.exploded";
    public static final String TOTAL_BOULDERS_HAMMERED = "total.boulders.hammered";
    public static final String TOTAL_AMOEBAS_SUFFOCATED = "total.amoebas.suffocated";

    public static final String TOTAL_CAVES_SINCE_LIFE_LOST = "total.caves.since.life.lost";
    public static final String TOTAL_CAVE_ROTATIONS = "total.cave.rotations";

    public static final String MAX_ENEMIES_KILLED_AT_ONCE = "max.enemies.killed.at.once";
    public static final String MAX_LIVES = "max.lives";

    /**
     * Any error other than a missing file, such as a file that cannot be decrypted or
     * deserialized, gives an empty manager, so all stored stats are lost.
     */
    public static StatsManager load(final Context context) {
        StatsManager statsManager = null;
        ObjectInputStream s = null;
        try {
            s = CipherStreams.openEncryptedInput(context, "stats.dat");
            statsManager = (StatsManager) s.readObject();
        } catch (final FileNotFoundException e) {
            // No action required
        } catch (final Exception e) {
            Log.e("BDTC", "error loading stats", e);
        } finally {
            if (null != s) {
                try {
                    s.close();
                } catch (final IOException e) {
                    Log.e("BDTC", "error closing stats");
                }
            }
        }

        if (null == statsManager) {
            statsManager = new StatsManager();
            Log.d("BDTC", "new stats created");
        } else {
            Log.d("BDTC", "stats successfully loaded");
        }

        return statsManager;
    }

    /**
     * Returns false if opening, writing or flushing throws; a failure in close is logged but does
     * not change the result.
     */
    public static boolean save(final StatsManager statsManager,
            final Context context) {
        boolean success = false;
        ObjectOutputStream s = null;
        try {
            s = CipherStreams.openEncryptedOutput(context, "stats.dat");
            s.writeObject(statsManager);
            s.flush();
            success = true;
            Log.d("BDTC", "stats successfully saved");
        } catch (final Exception e) {
            Log.e("BDTC", "error saving stats", e);
        } finally {
            if (null != s) {
                try {
                    s.close();
                } catch (final IOException e) {
                    Log.e("BDTC", "error closing stats", e);
                }
            }
        }
        return success;
    }

    /**
     * Stays "default" until OpenFeint reports a user; afterwards it keeps the last seen name,
     * since a null user leaves it unchanged.
     */
    private String lastUsername;
    /**
     * Maps "<user>.<key>" to Integer values.
     */
    private Map map;

    public StatsManager() {
        this.lastUsername = "default";
        this.map = new HashMap();
    }

    /**
     * Adds to the current value, treating a missing key as 0: add(k, 5) on an empty map stores 5,
     * then add(k, 3) stores 8. The int sum wraps on overflow.
     */
    public void add(final String key, final int val) {
        final Integer i = (Integer) this.map.get(currentUserPrefix() + key);
        if (null == i) {
            this.set(key, val);
        } else {
            this.set(key, i.intValue() + val);
        }
    }

    /**
     * Even get can change the map here, because the first call after sign-in renames all
     * "default." entries. A later switch from one signed-in user to another moves nothing, so the
     * new user starts with its own keys.
     */
    private String currentUserPrefix() {
        final CurrentUser currentUser = OpenFeint.getCurrentUser();
        if (currentUser != null) {
            if ("default".equals(this.lastUsername)) { // change default to signed-in username
                this.renameKeyPrefix("default.", currentUser.name + ".");
            }
            this.lastUsername = currentUser.name;
        }
        return this.lastUsername + ".";
    }

    public int get(final String key) {
        final Integer i = (Integer) this.map.get(currentUserPrefix() + key);
        if (null == i) {
            return 0;
        }
        return i.intValue();
    }

    /**
     * Reads the snapshot stored by markGameCompleted, not the live counter.
     */
    public int getGameCompletedCavesSinceLifeLost(final CavePackSource cavePack,
            final int levelNumber) {
        return this.get("gameCompleted." + cavePack.getHexId() + "." + levelNumber
                + ".caves.since.life.lost");
    }

    /**
     * Difficulty and the lowercased game mode are part of the key, so each pack, difficulty and
     * mode combination has its own score.
     */
    public int getHighScore(final CavePackSource cavePack,
            final int difficulty, final GameMode gameMode) {
        return this.get("highscore." + cavePack.getHexId() + "." + difficulty + "."
                + gameMode.toString().toLowerCase());
    }

    public void inc(final String key) {
        this.add(key, 1);
    }

    /**
     * The third number fills the key position that markCaveCompleted fills with the difficulty.
     */
    public boolean isCaveCompleted(final CavePackSource cavePack, final int caveNumber, final int levelNumber) {
        return this.get("caveCompleted." + cavePack.getHexId() + "." + caveNumber + "." + levelNumber) > 0;
    }

    public boolean isCaveCompletedAnyDifficulty(final CavePackSource cavePack, final int caveNumber) {
        return this.get(caveKey(cavePack, caveNumber)) > 0;
    }

    public boolean isGameCompleted(final CavePackSource cavePack,
            final int levelNumber) {
        return this.get("gameCompleted." + cavePack.getHexId() + "." + levelNumber) > 0;
    }

    public boolean isSecretCaveUnlocked(final CavePackSource cavePack) {
        return this.get(secretCaveKey(cavePack)) > 0;
    }

    /**
     * Logs every entry of every user, in the map's iteration order.
     */
    public void log() {
        Log.i("BDTC", "collected statistics:");
        for (final Iterator it = this.map.entrySet().iterator(); it.hasNext();) {
            final Map.Entry e = (Map.Entry) it.next();
            Log.i("BDTC", "  " + e.getKey() + ": " + e.getValue());
        }
    }

    public void markCaveCompleted(final CavePackSource cavePack, final int caveNumber, final int difficulty) {
        // Records the per-difficulty flag and also the difficulty-independent flag, so
        // isCaveCompletedAnyDifficulty stays true after any difficulty.
        this.set("caveCompleted." + cavePack.getHexId() + "." + caveNumber + "." + difficulty, 1);
        markCaveCompletedAnyDifficulty(cavePack, caveNumber);
    }

    public void markCaveCompletedAnyDifficulty(final CavePackSource cavePack, final int caveNumber) {
        this.set(caveKey(cavePack, caveNumber), 1);
    }

    /**
     * Also copies the current TOTAL_CAVES_SINCE_LIFE_LOST value, so later changes to that counter
     * do not alter the stored snapshot.
     */
    public void markGameCompleted(final CavePackSource cavePack, final int levelNumber) {
        this.set("gameCompleted." + cavePack.getHexId() + "." + levelNumber, 1);
        this.set("gameCompleted." + cavePack.getHexId() + "." + levelNumber
                + ".caves.since.life.lost",
                this.get(StatsManager.TOTAL_CAVES_SINCE_LIFE_LOST));
    }

    public void markSecretCaveUnlocked(final CavePackSource cavePack) {
        this.set(secretCaveKey(cavePack), 1);
    }

    /**
     * @return key for checking whether cave is completed, regardless of difficulty
     */
    private String caveKey(final CavePackSource cavePack, final int caveNumber) {
        // This key is also the prefix of the per-difficulty keys, e.g. "caveCompleted.<hex>.3" and
        // "caveCompleted.<hex>.3.1", yet they stay distinct map entries.
        return "caveCompleted." + cavePack.getHexId() + "." + caveNumber;
    }

    /**
     * Builds a new map instead of changing keys while iterating. Only the prefix is replaced and
     * values are kept, e.g. "default.max.lives" becomes "<name>.max.lives".
     */
    private void renameKeyPrefix(final String oldPrefix, final String newPrefix) {
        Log.d("BDTC", "renaming '" + oldPrefix + "' to '" + newPrefix + "'");
        final Map newMap = new HashMap();
        for (final Iterator itemIt = this.map.entrySet().iterator(); itemIt.hasNext();) {
            final Map.Entry item = (Map.Entry) itemIt.next();
            String newKey = (String) item.getKey();
            final Integer old = (Integer) item.getValue();
            if (newKey.startsWith(oldPrefix)) {
                newKey = newPrefix + newKey.substring(oldPrefix.length());
            }
            newMap.put(newKey, old);
        }
        this.map = newMap;
        Log.d("BDTC", "done renaming");
    }

    /**
     * After removal, get returns 0 for the key, the same as a key never set.
     */
    public void reset(final String key) {
        this.map.remove(currentUserPrefix() + key);
    }

    /**
     * Removes the per-cave "cave." counters, but only those under the current user; other users'
     * entries are skipped.
     */
    public void resetCaveSpecific() {
        final String userPrefix = currentUserPrefix();
        for (final Iterator it = this.map.entrySet().iterator(); it.hasNext();) {
            final Map.Entry e = (Map.Entry) it.next();
            final String key = (String) e.getKey();
            // Guards startsWith against a null key.
            if (null == key) {
                continue;
            }
            if (key.startsWith(userPrefix + "cave.")) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // map.remove would cause during iteration.
                it.remove();
            }
        }
    }

    /**
     * @return key for checking whether secret cave is unlocked
     */
    private String secretCaveKey(final CavePackSource cavePack) {
        return "secret.cave.unlocked." + cavePack.getHexId();
    }

    /**
     * Overwrites any existing value for the current user's key.
     */
    public void set(final String key, final int val) {
        this.map.put(currentUserPrefix() + key, val);
    }

    /**
     * Stores the score as given, without comparing it with the existing value.
     */
    public void setHighScore(final CavePackSource cavePack,
            final int difficulty, final GameMode gameMode, final int score) {
        this.set("highscore." + cavePack.getHexId() + "." + difficulty + "."
                + gameMode.toString().toLowerCase(), score);
    }

}
