package net.norvalix.bdtc.controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Random;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.constants.Constants;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.storage.CipherStreams;

public final class Logic implements Serializable {

    private static final int MAX_CAVE_WIDTH = 40;

    // rockford directions
    private static final int MOVE_NONE = 0;
    private static final int MOVE_UP = 1;
    private static final int MOVE_RIGHT = 2;
    private static final int MOVE_DOWN = 3;
    private static final int MOVE_LEFT = 4;

    // inventory slots
    private static final int INV_KICK = 0;
    private static final int INV_BOMB = 1;
    private static final int INV_GRAB = 2;
    private static final int INV_HAMMER = 3;
    private static final int INV_ROTATE = 4;
    private static final int INV_SUICIDE = 5;

    // cave flags bitfield
    private static final int _8WAY = 0xF;
    private static final int ROCK_FALL = 0x20;
    private static final int RKFRD_KICK = 0x100;
    private static final int KICK_INCOME = 0x200;

    // rockford animations
    private static final int[] rockfordStandFrames;
    private static final int[] dirtTileTable;
    private static final int[] coordTable;
    private static final int[] delayTable;
    private static final int[] firefly_frameTable;
    private static final int[] explosionSteps;
    private static final int[] amoebaGrowthTable;
    private static final int[] boulderSteps;
    private static final int[] butterflyFrameTable;
    private static final int[] diamondFrameTable;
    private static final int[] amoebaFrameTable;
    private static final int[] hammerDownAnim;
    private static final int[] caveCompleteFrames;
    private static final int[] extraRockfordAnimation;
    private static final int[] bombSteps;
    private static final int[] grabUpAnim;
    private static final int[] grabDownAnim;
    private static final int[] grabDownwardAnim;
    private static final int[] bonusFrames;
    private static final int[] idleAnimationFrames;
    private static final int[] butterflyTileTable;
    private static final int[] caveFallTable;

    private static final boolean[] flagTable;
    private static final byte[] birthSequenceRetro;

    private transient Vibrator vibrator;
    private transient int retroFlashCount;
    private transient boolean facingLeft;

    private boolean retroGfx;
    private transient int[] caveAttributes;
    private int numLives;
    private int caveNum;
    private int difficulty;

    private SubState subState;

    private int rockfordDir;
    private int rockfordX;
    private int rockfordY;

    private boolean rockfordMoving;
    private boolean wasMoveDown;

    private boolean gameOver;
    private boolean caveCompleted;
    /**
     * Cells are stored row-major with a fixed row width of MAX_CAVE_WIDTH, so index = y * 40 + x;
     * 1600 cells allow 40 rows. Moving up or down is a step of 40 and left or right a step of 1.
     */
    private byte[] caveObjects = new byte[1600];
    private short[] caveFlags = new short[1600];

    private boolean keyUp;
    private boolean keyRight;
    private boolean keyDown;
    private boolean keyLeft;

    private boolean shouldClearKeyUp;
    private boolean shouldClearKeyRight;
    private boolean shouldClearKeyDown;
    private boolean shouldClearKeyLeft;

    private boolean keyPausePlay;
    private boolean exploreCaveMode;

    private boolean rockfordMovingOnDirt;

    private boolean rockfordPushingWhileMoving;

    private final int[] inventory = new int[6];
    private int inventoryIndex;
    private int selfDestructCountDown;

    private boolean inventoryOpening;
    private boolean inventoryClosing;
    private double inventoryRotationTime;
    private int countdown;
    private boolean moveLeftRight;

    private boolean exploreCaveModeRequested;
    private long exploreModeLastScrollTimestamp;

    private int lastCaveTime;

    private boolean magicWallActive;
    private int afterStep;

    private final Random random = new Random();

    private long nextIdleAnimationTimestamp;

    private boolean rockfordAlive;
    private boolean outboxActivated;
    private int outboxX;
    private int outboxY;
    private int logicFrameCount;
    private int frameCount;

    private long rotationStartTime;
    private long rotationEndTime;
    private float rotationStartAngle;
    private float rotationTargetAngle;

    private int[] lastRockfordAnimation;
    private int[] rockfordAnimation;
    private int animationIndex;

    private boolean playerPressedPushGrab;

    private transient Rect srcRect = new Rect();
    private transient Rect dstRect = new Rect();

    private transient Callback callback;
    private transient SoundManager soundPlayer;

    private void updateFrame() {
	if (retroGfx && retroFlashCount > 0) {
	    --retroFlashCount;
	}

	// handle player input
	if (SubState.GAMEPLAY.equals(subState)) {
	    if (retroGfx && magicWallActive && rockfordAlive) {
		soundPlayer.loopSfx(16);
	    }

	    if (inventoryOpening) {
		inventoryRotationTime += 2.0 / Constants.tileIndices[difficulty];
		if (inventoryRotationTime >= 1) {
		    inventoryRotationTime = 1;
		    inventoryOpening = false;
		    clearKeys(true);
		}
	    } else if (inventoryClosing) {
		inventoryRotationTime -= 2.0 / Constants.tileIndices[difficulty];
		if (inventoryRotationTime <= 0) {
		    inventoryRotationTime = 0;
		    inventoryClosing = false;
		    clearKeys(true);
		}
	    }

	    if (keyPausePlay) {
		keyPausePlay = false;
		if (exploreCaveMode) {
		    exploreCaveMode = false;
		    closeInventory();
		    setRockfordAnimation(null);
		    updateCameraPosition();
		    clearKeys(true);
		    frameCount = logicFrameCount;
		    return;
		} else if (rockfordAlive && !gameOver) {
		    exploreCaveModeRequested = true;
		}
		return;
	    } else if (3 == (logicFrameCount & 0x3) && exploreCaveModeRequested) {
		exploreCaveMode = true;
		exploreCaveModeRequested = false;
		clearRockfordCell();
		inventoryRotationTime = 0;
		inventoryOpening = true;
		exploreModeLastScrollTimestamp = 0;
		Log.d("BDTC", "opening inventory: bombs=" + inventory[INV_BOMB]
			+ "  hammers=" + inventory[INV_HAMMER] + "  rotations="
			+ inventory[INV_ROTATE]);
		setRockfordAnimation(null);
		resetKeys(true);
		return;
	    }
	}

	// animate rockford
	if (rockfordAnimation != null) {
	    ++animationIndex;
	    animationIndex %= rockfordAnimation.length;

	    // check for reset
	    if (animationIndex == 0 && !isIdleAnimation() && !caveCompleted) {
		if (INV_HAMMER == inventoryIndex
			&& (hammerDownAnim == rockfordAnimation
				|| diamondFrameTable == rockfordAnimation
				|| butterflyFrameTable == rockfordAnimation || amoebaFrameTable == rockfordAnimation)) {
		    setRockfordAnimation(null);
		    inventoryIndex = -1;
		    resetKeys(true);
		} else if (amoebaGrowthTable == rockfordAnimation
			|| boulderSteps == rockfordAnimation) {
		    if (rockfordDir == MOVE_NONE) {
			setRockfordAnimation(null);
			inventoryIndex = -1;
			resetKeys(true);
		    }
		} else {
		    setRockfordAnimation(null);
		}
	    }
	}

	// A positive countdown ends a cave when it reaches zero. Completion goes to AFTERCAVE and
	// death closes the cave mask, so 32 or 48 frames pass before the switch.
	if (countdown > 0) {
	    --countdown;
	    if (countdown <= 0) {
		if (caveCompleted) {
		    afterStep = 1;
		    setSubState(SubState.AFTERCAVE);
		} else {
		    initCaveMask();
		    setSubState(SubState.COVER);

		    playSound(24, true);
		}
	    }
	}

	// game logic runs every fourth frame
	if (0 == (logicFrameCount & 0x3)) {

	    // is rotating?
	    if (isRotating()) {
		// Cells are rotated only once the visual angle reaches its target, so the drawing and the
		// cave data never disagree during the turn. Logic then waits until that happens.
		if (getRotationAngle() == rotationTargetAngle) {
		    rotationTargetAngle = rotationStartAngle = 0;
		    rotationEndTime = rotationStartTime = 0;

		    // A left press sets the target angle to 270, and a right press sets it to 90, so the
		    // direction turns the cave one way or the other.
		    rotateCave(this.rockfordDir == MOVE_RIGHT);
		    findRockford();
		    updateCameraPosition();
		    inventoryIndex = -1;
		    resetKeys(true);

		    frameCount = logicFrameCount;
		}
		// wait
		return;
	    }

	    if (!isInventoryIdle()) {
		return;
	    }

	    moveLeftRight = keyLeft | keyRight;

	    // update frame
	    if (!exploreCaveMode) {
		boolean wasRockfordAlive = rockfordAlive;
		// The frame advances with a flag that is false once Rockford is dead or the time is up, so
		// advanceFrame can tell a live step from one after death.
		advanceFrame(rockfordAlive && getRemainingTime() > 0);

		if (SubState.GAMEPLAY.equals(subState)) {
		    rockfordAlive = isRockfordSafe();
		    // The death sound plays only on the transition from alive to dead, not on every tick
		    // after it.
		    if (!rockfordAlive && wasRockfordAlive) {

			soundPlayer.stopAllSfx();
			playSoundIfAlive(retroGfx ? 17 : 2, true);
		    }
		}
	    }

	    if (SubState.AFTERCAVE.equals(subState)) {
		return;
	    }

	    // cave finished?
	    if (!caveCompleted && rockfordX == outboxX && rockfordY == outboxY) {
		caveCompleted = true;
		setRockfordAnimation(caveCompleteFrames);
		soundPlayer.stopAllSfx();
		playSoundIfAlive(13, false);
		countdown = 32;
	    }

	    // can't move if dead
	    if (rockfordAlive && getRemainingTime() > 0) {

		// can't move if cave completed
		if (!caveCompleted) {
		    if (!exploreCaveMode) {

			// can move only during gameplay and when not in the middle of an animation
			if (SubState.GAMEPLAY.equals(subState) && !exploreCaveModeRequested
				&& (isIdleAnimation() || animationIndex <= 0 || rockfordPushingWhileMoving)) {

			    int rx = rockfordX;
			    int ry = rockfordY;
			    // oldpos is the cell index of Rockford. For example, x=3 and y=2 give 2*40+3 = 83.
			    int oldpos = ry * MAX_CAVE_WIDTH + rx;

			    // determine position to move rockford to
			    int newpos = oldpos;
			    int nrx = rx;
			    int nry = ry;

			    // deselect inventory item after all items consumed
			    if (inventoryIndex >= 0 && inventory[inventoryIndex] == 0) {
				inventoryIndex = -1;

				playerPressedPushGrab = false;
			    }

			    if (keyLeft) {
				newpos = oldpos - 1;
				nrx = rx - 1;

				wasMoveDown = false;
				facingLeft = true;
			    } else if (keyRight) {
				newpos = oldpos + 1;
				nrx = rx + 1;

				wasMoveDown = false;
				facingLeft = false;
			    } else if (keyUp) {
				newpos = oldpos - MAX_CAVE_WIDTH;
				nry = ry - 1;

				wasMoveDown = false;
			    } else if (keyDown) {
				newpos = oldpos + MAX_CAVE_WIDTH;
				nry = ry + 1;

				wasMoveDown = true;
			    }

			    // Releases are deferred through the shouldClear flags, so a tap shorter than one
			    // logic tick still moves Rockford once, because the key is read before it is
			    // cleared.
			    if (shouldClearKeyLeft) {
				keyLeft = false;
				shouldClearKeyLeft = false;
			    }
			    if (shouldClearKeyRight) {
				keyRight = false;
				shouldClearKeyRight = false;
			    }
			    if (shouldClearKeyUp) {
				keyUp = false;
				shouldClearKeyUp = false;
			    }
			    if (shouldClearKeyDown) {
				keyDown = false;
				shouldClearKeyDown = false;
			    }

			    int oldDir = rockfordDir;
			    // The direction is recovered from the position delta. A difference of exactly 1 is
			    // horizontal, and any other smaller or larger index is up or down.
			    rockfordDir = newpos == oldpos - 1 ? MOVE_LEFT
				    : newpos == oldpos + 1 ? MOVE_RIGHT : newpos < oldpos ? MOVE_UP
					    : newpos > oldpos ? MOVE_DOWN : MOVE_NONE;

			    // deselect inventory item after changing direction
			    if (oldDir != 0 && oldDir != rockfordDir) {
				inventoryIndex = -1;

				playerPressedPushGrab = false;
			    }

			    rockfordMoving = false;
			    rockfordMovingOnDirt = false;
			    rockfordPushingWhileMoving = false;

			    if (rockfordDir != MOVE_NONE) {
				if (INV_KICK == inventoryIndex
					&& (MOVE_LEFT == rockfordDir || MOVE_RIGHT == rockfordDir)) {
				    Log.d("BDTC", "rockford is kicking");

				    // get position beyond newpos (on other side from oldpos)
				    int bpos = newpos + newpos - oldpos;

				    if (caveObjects[bpos] == 0) {
					byte robj = caveObjects[newpos];
					// Objects 1 and 30 are pushable or kickable: a boulder and a placed bomb.
					if (1 == robj || 30 == robj) {
					    short rflg = caveFlags[newpos];
					    // A falling object cannot be kicked. KICK_INCOME marks it as kicked, and
					    // the low four direction bits are replaced with the kick direction.
					    if ((rflg & ROCK_FALL) == 0) {
						rflg |= KICK_INCOME;

						// clear direction bits
						rflg &= ~_8WAY;

						// set boulder dir
						rflg |= newpos < bpos ? MOVE_RIGHT
							: MOVE_LEFT;

						caveFlags[newpos] = rflg;
						moveObject(newpos, bpos);

						playSoundIfAlive(20, false);
					    }
					}
				    }

				    // regardless if boulder kicked, play animation
				    if (MOVE_LEFT == rockfordDir) {
					setRockfordAnimation(amoebaGrowthTable);
				    } else {
					setRockfordAnimation(boulderSteps);
				    }
				} else if (INV_BOMB == inventoryIndex && rockfordDir != MOVE_NONE) {
				    if (caveObjects[newpos] == 0) {
					caveObjects[newpos] = 30;
					caveFlags[newpos] = 0;
					markDirty(newpos);

					inventory[INV_BOMB]--;
					// After a bomb is placed, the direction is cleared so Rockford does not walk
					// onto the new bomb in the same tick.
					rockfordDir = MOVE_NONE;
				    }

				    inventoryIndex = -1;
				    resetKeys(true);

				    callback.start();
				} else if (INV_HAMMER == inventoryIndex && rockfordDir != MOVE_NONE) {
				    Log.d("BDTC", "rockford is hammering");
				    if (1 == caveObjects[newpos]) {
					convertToExplosion(newpos, 0x10);
					inventory[INV_HAMMER]--;

					playSoundIfAlive(30, false);

					BDTC.statsManager
						.inc("total.boulders.hammered");
				    }
				    resetKeys(true);

				    if (MOVE_RIGHT == rockfordDir) {
					setRockfordAnimation(diamondFrameTable);
				    } else if (MOVE_LEFT == rockfordDir) {
					setRockfordAnimation(butterflyFrameTable);
				    } else if (MOVE_UP == rockfordDir) {
					setRockfordAnimation(amoebaFrameTable);
				    } else {
					setRockfordAnimation(hammerDownAnim);
				    }
				} else if (INV_ROTATE == inventoryIndex
					&& (MOVE_LEFT == rockfordDir || MOVE_RIGHT == rockfordDir)) {
				    // This check is always true here, because this code only runs inside the
				    // every-fourth-frame branch.
				    if (0 == (logicFrameCount & 0x3)) {
					boolean cw = MOVE_LEFT == rockfordDir;

					// The angle moves from start to target, either 360 to 270 or 0 to 90, over
					// 1500 ms. isRotating and getRotationAngle read these four fields.
					rotationStartAngle = cw ? 360 : 0;
					rotationTargetAngle = cw ? 270 : 90;

					rotationStartTime = SystemClock.elapsedRealtime();
					rotationEndTime = rotationStartTime + 1500;
					setRockfordAnimation(null);

					playSoundIfAlive(29, false);
				    }
				} else {
				    // try to move rockford

				    boolean move = !playerPressedPushGrab || inventoryIndex < 0;
				    if (move) {
					if (isCaveObjectWalkable(newpos)) {
					    inventoryIndex = -1;

					    byte robj = caveObjects[newpos];
					    if (robj == 0) {
						playSoundIfAlive(21, false);
						rockfordMovingOnDirt = false;
					    } else if (8 == robj) {
						rockfordMovingOnDirt = true;
						playSoundIfAlive(22, false);
					    }

					    moveObject(oldpos, newpos);
					    rockfordX = nrx;
					    rockfordY = nry;
					    rockfordMoving = true;

					    if (MOVE_LEFT == rockfordDir) {
						setRockfordAnimation(rockfordStandFrames);
					    } else if (MOVE_RIGHT == rockfordDir) {
						setRockfordAnimation(dirtTileTable);
					    } else if (MOVE_UP == rockfordDir) {
						setRockfordAnimation(coordTable);
					    } else if (MOVE_DOWN == rockfordDir) {
						setRockfordAnimation(delayTable);
					    }
					} else if (MOVE_LEFT == rockfordDir
						|| MOVE_RIGHT == rockfordDir) {
					    // not walkable: try to push it instead
					    inventoryIndex = INV_GRAB;
					    move = true;
					}
				    }

				    // check grabbing/pushing objects
				    if (INV_GRAB == inventoryIndex) {
					byte robj = caveObjects[newpos];

					// Dirt (8), a diamond (18), items 31 to 33 and an active outbox (34) are
					// grabbed from a distance. Everything else is treated as something to push.
					if (18 != robj && 8 != robj && 31 != robj && 32 != robj && 33 != robj
						&& (34 != robj || !outboxActivated)) {

					    // push boulder sideways
					    if (MOVE_RIGHT == rockfordDir
						    || MOVE_LEFT == rockfordDir) {
						if (1 == robj || 30 == robj) {
						    if (MOVE_LEFT == rockfordDir) {
							setRockfordAnimation(firefly_frameTable);
						    } else {
							setRockfordAnimation(explosionSteps);
						    }
						}
						int bpos = newpos + newpos - oldpos;
						boolean success = false;
						// With retro graphics a push succeeds only about one time in four, since
						// nextInt(4) returns 0 with probability 1/4.
						if (!retroGfx || 0 == random.nextInt(4)) {
						    if (caveObjects[bpos] == 0) {
							byte rock = caveObjects[newpos];
							// Only a resting object that has not just been kicked can be pushed.
							if ((1 == rock || 30 == rock)
								&& (caveFlags[newpos] & ROCK_FALL) == 0
								&& (caveFlags[newpos] & RKFRD_KICK) == 0) {

							    moveObject(newpos, bpos);

							    playSoundIfAlive(retroGfx ? 20
								    : 23, false);
							    success = true;
							}
						    }
						}
						if (success) {
						    if (move && isCaveObjectWalkable(newpos)) {
							moveObject(oldpos, newpos);
							rockfordX = nrx;
							rockfordY = nry;
							rockfordMoving = true;
							rockfordPushingWhileMoving = true;

							inventoryIndex = -1;
						    }
						} else if (!playerPressedPushGrab) {
						    rockfordPushingWhileMoving = true;
						    inventoryIndex = -1;
						}
					    }
					} else {

					    // grab dirt, diamond, items or the open outbox
					    if (0 == (caveFlags[newpos] & ROCK_FALL)) {
						// The outbox cell is kept, and only the completion below is triggered.
						if (34 != robj) {
						    caveObjects[newpos] = 0;
						}

						markDirtyAround(newpos);

						if (8 == robj) {
						    soundPlayer.requestSfx(22);
						} else if (18 == robj) {
						    collectDiamond();
						} else if (31 == robj) {
						    addInventoryItem(INV_BOMB);
						} else if (32 == robj) {
						    addInventoryItem(INV_HAMMER);
						} else if (33 == robj) {
						    addInventoryItem(INV_ROTATE);
						} else if (34 == robj
							&& outboxActivated) {

						    caveCompleted = true;
						    setRockfordAnimation(caveCompleteFrames);
						    soundPlayer.stopAllSfx();

						    playSoundIfAlive(13,
							    false);

						    countdown = 32;
						}
					    }
					    if (MOVE_LEFT == rockfordDir) {
						setRockfordAnimation(bombSteps);
					    } else if (MOVE_RIGHT == rockfordDir) {
						setRockfordAnimation(grabUpAnim);
					    } else if (MOVE_UP == rockfordDir) {
						setRockfordAnimation(grabDownAnim);
					    } else {
						setRockfordAnimation(grabDownwardAnim);
					    }
					}
				    }
				}
			    } else {
				updateIdleAnimation();
			    }
			}
		    } else {
			updateIdleAnimation();
		    }
		} else {
		    rockfordMoving = false;
		    rockfordMovingOnDirt = false;
		}
	    } else {
		rockfordMoving = false;
		rockfordMovingOnDirt = false;
		if (countdown == 0) {
		    // When Rockford is dead or out of time, the 48-frame countdown to the cover screen
		    // starts only once, and a running countdown is not restarted.
		    countdown = 3 * 16;
		}
	    }
	} else {

	    // not time to move
	    if (rockfordMoving) {

		// semi-handle key release between animation frames
		if (shouldClearKeyLeft) {
		    keyLeft = false;
		    shouldClearKeyLeft = false;
		}
		if (shouldClearKeyRight) {
		    keyRight = false;
		    shouldClearKeyRight = false;
		}
		if (shouldClearKeyUp) {
		    keyUp = false;
		    shouldClearKeyUp = false;
		}
		if (shouldClearKeyDown) {
		    keyDown = false;
		    shouldClearKeyDown = false;
		}
	    }
	}

	if (caveCompleted) {
	    rockfordMoving = false;
	}

	if (!SubState.BIRTH.equals(subState)) {
	    updateCameraPosition();
	}

	// remaining status
	if (SubState.GAMEPLAY.equals(subState)) {
	    int newCaveTime = getRemainingTime();
	    // The countdown tick sounds once per change of the remaining-time value, and only below
	    // 10.
	    if (newCaveTime < 10 && newCaveTime != lastCaveTime) {
		lastCaveTime = newCaveTime;
		if (Options.getInstance().isSfxEnabled()) {
		    soundPlayer.onCountdownTick(newCaveTime);
		}
	    }
	}

	if (INV_SUICIDE == inventoryIndex) {
	    // The self-destruct counter drops once every 16 frames and fires when it goes below zero.
	    if (logicFrameCount % 16 == 0) {
		--selfDestructCountDown;
		if (selfDestructCountDown < 0) {
		    inventoryIndex = -1;
		    resetKeys(true);

		    commitSuicide();
		}
	    }
	}

    }

    private void stopSound(int id) {
	soundPlayer.stopSfx(id);
    }

    private boolean isRockfordSafe() {
	boolean safe = false;
	int rpos = rockfordY * MAX_CAVE_WIDTH + rockfordX;
	byte cave_obj = caveObjects[rpos];

	// check what occupies rockford's cell
	if (42 == cave_obj || 45 == cave_obj) {

	    // rockford survived
	    safe = true;
	} else {

	    // dead
	    rockfordDir = MOVE_NONE;
	    rockfordMoving = false;

	    // The game ends only with no lives left and a zero attribute for the current cave. caveNum
	    // is 1-based here.
	    if (numLives == 0 && caveAttributes[caveNum - 1] == 0) {
		gameOver = true;
	    }
	}

	return safe;
    }

    private boolean isIdleAnimation() {
	return bonusFrames == rockfordAnimation
		|| butterflyTileTable == rockfordAnimation
		|| caveFallTable == rockfordAnimation
		|| idleAnimationFrames == rockfordAnimation;
    }

    /**
     * Returns the saved state, or null when there is no save or it can't be read. Transient fields
     * such as the vibrator, callback, sound player and rects are not restored, and the caller must
     * set them.
     */
    public static Logic loadGame(Context context) {
	Log.d("BDTC", "loading game");
	Logic state = null;
	ObjectInputStream ois = null;
	try {
	    ois = CipherStreams.openEncryptedInput(context, "bdme2save");
	    state = (Logic) ois.readObject();
	} catch (FileNotFoundException fnf) {

	    // no saved game
	} catch (Exception ex) {
	    Log.e("BDTC", "error loading game", ex);
	} finally {
	    if (ois != null) {
		try {
		    ois.close();
		} catch (IOException ioe) {
		    Log.e("BDTC", "error closing loaded game");
		}
	    }
	}
	return state;
    }

    /**
     * Only the flags of Rockford's cell are reset. The object byte stays, and movement state is
     * stopped for explore mode.
     */
    private void clearRockfordCell() {

	// clear current position
	int rp = rockfordY * MAX_CAVE_WIDTH + rockfordX;
	caveFlags[rp] = 0;

	rockfordMoving = false;
	wasMoveDown = false;
	rockfordDir = MOVE_NONE;
    }

    private void updateIdleAnimation() {
	boolean idleAnim = isIdleAnimation();

	// A new idle animation starts only when none is playing and the scheduled time has passed. A
	// running idle animation is checked each time it wraps to index 0.
	if (animationIndex < 0 && SystemClock.elapsedRealtime() >= nextIdleAnimationTimestamp
		|| animationIndex == 0 && idleAnim) {
	    if (idleAnim) {
		if (bonusFrames == rockfordAnimation) {
		    // Some idle animations end at random, with 1/4 or 1/16 odds per loop, so they repeat a
		    // varying number of times.
		    if (random.nextInt(4) == 0) {
			setRockfordAnimation(null);
		    }
		} else if (butterflyTileTable == rockfordAnimation) {
		    setRockfordAnimation(null);
		} else if (caveFallTable == rockfordAnimation) {
		    if (random.nextInt(16) == 0) {
			setRockfordAnimation(null);
		    }
		} else if (idleAnimationFrames == rockfordAnimation) {
		    setRockfordAnimation(null);
		}
	    } else {
		// r < 4 catches 0 to 3, so the first branch usually wins unless bonusFrames was the last
		// one played. The other branches apply only when it was. The last animation played is
		// never picked twice in a row.
		int r = random.nextInt(16);
		if (lastRockfordAnimation != bonusFrames && r < 4) {
		    setRockfordAnimation(bonusFrames);
		} else if (lastRockfordAnimation != caveFallTable && 1 == r) {
		    setRockfordAnimation(caveFallTable);
		} else if (!retroGfx && lastRockfordAnimation != butterflyTileTable
			&& 2 == r) {
		    setRockfordAnimation(butterflyTileTable);
		} else if (lastRockfordAnimation != idleAnimationFrames
			&& 3 == r) {
		    setRockfordAnimation(idleAnimationFrames);
		}
	    }
	}
    }

}
