/*
 * Runs a full-screen point-and-click adventure on a MIDP canvas. A self-rescheduling tick in run()
 * first steps through a staged boot of splash images, script, save data and layers, and then picks
 * up latched keys for updateState, which dispatches on the state number; paint dispatches on the
 * same number but draws only while needsRepaint is set. Game logic lives in a ScriptRunner whose
 * entries, named by a verb plus the scene number, call back into executeCommand to change text,
 * pictures and scenes. Strings come from an index of three-byte offsets into a newline-terminated
 * text resource and are drawn with two bitmap fonts cut from image slots 0 and 1. Script
 * variables, the scene number and the sound flag persist in a single record-store record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static and shared. The images array uses fixed slots: 0 and 1 are the font
 * sheets, 2 to 7 the game layers, 8 to 10 the boot splashes, 11 the menu panel, 12 the title
 * picture and 14 the dialog picture; script pictures go to slot 15 plus their number.
 */
public class GameCanvas extends FullCanvas implements Runnable, Listener {
	private static Image[] images;
	/**
	 * Screen state read by updateState and paint: 1 game, 2 pause, 3 main menu, 4 exit prompt, 5
	 * new or continue, 6 sound, 7 help, 8 about, 9 leave-game prompt, 10 boot splash, 11 title, 12
	 * script message, 13 dialog. It is 0 during construction and after exit.
	 */
	public int state;
	public final int startIndex = 1;
	public final int endIndex = 13;
	private static Thread gameThread;
	public static int screenWidth;
	public static int screenHeight;
	private static int boxWidth;
	private static int boxHeight;
	/**
	 * Initial highlight of the new-or-continue menu: 1 once a save is known to exist, 0 otherwise.
	 */
	private static int gameMenuSelection;
	/**
	 * Script picture number last shown as the panel by command 17. 0 means none, so slot 15 is
	 * never freed through this path.
	 */
	private static int activeImageSlot;
	/**
	 * Colour for the one-shot full-screen clear that paint performs when clearPending is set.
	 */
	private static int fillColor;
	private static boolean useTextCache = true;
	private static boolean showHint = false;
	private static boolean clearPending;
	private static int idleTicks;
	/**
	 * Set by anything that changes the screen. paint draws only while it is true and then clears
	 * it, and run issues a repaint in the same tick when it sees it set.
	 */
	public static boolean needsRepaint;
	/**
	 * String ids collected by command 20 for command 21 to choose from. It holds 10 ids, and
	 * queueSize is reset only when a key reaches the new-or-continue menu.
	 */
	private static int[] queuedTexts = new int[10];
	private static ScriptRunner scriptRunner;
	private static AdvMain midlet;
	public boolean atMainMenu;
	public boolean useCache = false;
	private static MidiPlayer midiPlayer;
	private static boolean soundEnabled;
	private static long lastFrameTime;
	private static int loadStage = 0;
	private static int frameCounter = 0;
	private static int idleCounter = 0;
	/**
	 * frameLimit is the number of ticks between unforced repaints. idleLimit is the number of
	 * ticks after a visibility change before play is paused.
	 */
	private static int frameLimit;
	private static int idleLimit;
	/**
	 * Set by hideNotify and showNotify. While it is true, run counts ticks toward onIdleTimeout.
	 */
	private static boolean timerActive = false;
	/**
	 * Internal codes that keyPressed substitutes for the raw soft-key codes -6 and -7, so the key
	 * tests can compare against fixed values.
	 */
	private static int KEY_SOFTKEY1 = 90;
	private static int KEY_SOFTKEY2 = 91;
	private static boolean imagesAllocated;
	/**
	 * Written by keyPressed on the event thread and consumed by run. Only the most recent key
	 * since the last tick survives.
	 */
	private boolean keyPending = false;
	private int keyCode;
	/**
	 * Selects how drawDialog renders: yesChoice draws the dialog picture, noChoice draws a frame.
	 */
	public int dialogChoice;
	public final int yesChoice = 1;
	public final int noChoice = 2;
	public int pendingKey;
	public static String lastMessage = null;
	/**
	 * Slot of the splash currently shown by drawIntro. It is 8, 9 or 10, or 0 when that splash
	 * failed to load.
	 */
	private int imageIndex;
	/**
	 * drawIntro paints only when this is false and then sets it, so each splash is drawn once per
	 * load stage.
	 */
	private boolean backgroundDrawn = false;
	private int backgroundColor = 0;
	private int drawColor = 0;
	/**
	 * Slot of the sprite set by command 10. It is freed before the next one is loaded, so at most
	 * one such sprite is held.
	 */
	private int lastLoadedImage;
	/**
	 * While true, commands 2 and 3 drop their text. It is set by commands 22 and 24 and cleared by
	 * command 22 and by enterGame.
	 */
	private boolean textLocked = false;
	/**
	 * Each text and index pair caches the last string fetched for one script command, so repeating
	 * an id skips the lookup. enterScene clears all five pairs.
	 */
	private static String textA;
	private static String textB;
	private static String textC;
	private static String textD;
	private static String textE;
	private static int textIndexA;
	private static int textIndexB;
	private static int textIndexC;
	private static int textIndexD;
	private static int textIndexE;
	private static Menu leaveGameMenu;
	private static Menu exitMenu;
	private static Menu messageMenu;
	private static Menu helpMenu;
	private static Menu aboutMenu;
	private static Menu mainMenu;
	private static Menu pauseMenu;
	private static Menu gameMenu;
	private static Menu soundMenu;
	/**
	 * True when the sound menu was opened from the main menu. It decides where back leads and
	 * whether a toggle changes the music at once.
	 */
	private static boolean returnToMenu;
	/**
	 * Chooses where help returns on back: pause menu when true, main menu when false.
	 */
	private static boolean helpFromPause = false;
	public static GameView gameView;
	/**
	 * Item id remembered from a use or inventory hit, combined with the next target in
	 * handleAction case 6.
	 */
	private int useItemId;
	/**
	 * Current scene number. It selects the script entries, for example Init3 and Look3 in scene 3,
	 * and is saved with the variables.
	 */
	private int sceneId = 0;
	private int queueSize = 0;
	/**
	 * Font A uses five rows 8 pixels tall, with every glyph 5 pixels wide. Widths row i+1 pairs
	 * with codes row i.
	 */
	private static final char[][] fontWidthsA = {
			{ 5, 8 },
			{ 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
			{ 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
			{ 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
			{ 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
			{ 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 } };
	/**
	 * Character codes, row by row, in the order their glyphs sit left to right on sheet slot 0.
	 * They cover codes 33 to 126.
	 */
	private static int[][] fontCodesA = {
			{ 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51 },
			{ 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70 },
			{ 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89 },
			{ 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108 },
			{ 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126 } };
	/**
	 * Font B uses six rows 10 pixels tall of 7-pixel glyphs on sheet slot 1.
	 */
	private static final char[][] fontWidthsB = {
			{ 6, 10 },
			{ 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 },
			{ 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 },
			{ 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 },
			{ 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 },
			{ 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 },
			{ 7, 7, 7, 7 } };
	/**
	 * Codes 33 to 126 laid out in rows of 18, with a short last row, matching the widths rows of
	 * fontWidthsB.
	 */
	private static int[][] fontCodesB = {
			{ 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50 },
			{ 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68 },
			{ 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86 },
			{ 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104 },
			{ 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122 },
			{ 123, 124, 125, 126 } };
	/**
	 * Lookup tables indexed by the low byte of a char. An entry is null where the code has no
	 * glyph, and measuring and drawing treat that as zero width.
	 */
	private static GlyphMetrics[] fontGlyphsA;
	private static GlyphMetrics[] fontGlyphsB;
	/**
	 * Three bytes per string id, giving that string's offset in the text resource.
	 */
	private static byte[] textIndexData;
	/**
	 * Whole text resource, loaded only when preCache is true. Otherwise getString reopens the
	 * resource for every lookup.
	 */
	private static byte[] textData;
	private static String textResourcePath;
	private static InputStream textStream;
	private static StringBuffer[] wrappedLines;
	/**
	 * Record store holding the single save record.
	 */
	private static String saveStoreName = "SHERLOCK";
	/**
	 * Bytes last read or written. Because it is static it survives between calls, so loadGame
	 * still finds it after the store has been read once.
	 */
	private static byte[] saveData;
	private static String platformName;
	/**
	 * Key scheme chosen by detectPlatform and used by the direction and fire tests.
	 */
	private static int platformId;

	/**
	 * Asks for a collection and yields, giving other threads a chance before large allocations.
	 */
	public void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	/**
	 * Shows the canvas at once, builds fonts and the text index, enters state 10 and starts the
	 * tick. Any failure shuts the midlet down through AdvMain and shows the error form instead.
	 */
	public GameCanvas(AdvMain midlet) {
		try {
			this.state = 0;
			GameCanvas.midlet = midlet;
			Display display = Display.getDisplay(midlet);
			display.setCurrent(this);
			screenWidth = getWidth();
			screenHeight = getHeight();
			timerActive = false;
			imagesAllocated = false;
			atMainMenu = true;
			showHint = true;
			idleCounter = 0;
			this.state = 0;
			frameLimit = 200;
			idleLimit = 5;
			try {
				platformName = new String(
						System.getProperty("microedition.platform"));
			} catch (Exception e) {
			}
			platformId = detectPlatform();
			// The layout is fixed at 128 by 160, overwriting the size measured above, and the text
			// box at 87 by 39.
			screenWidth = 128;
			screenHeight = 160;
			boxWidth = 87;
			boxHeight = 39;
			initFonts();
			GameView.canvas = this;
			// useCache is false here, so only the index is kept in memory and strings are streamed
			// from the resource per lookup.
			loadTextResources("/Data/Text.dat", "/Data/Text.idx", useCache);
			this.state = 10;
			backgroundColor = 0xFFFFFF;
			fillColor = 0xFFFFFF;
			// The first tick runs on this new thread. run then re-queues itself with callSerially,
			// so later ticks run one at a time on the display's event thread.
			gameThread = new Thread(this);
			gameThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			AdvMain.shutdown();
			images = null;
			collectGarbage();
			showError(e, "StartGame failed");
		}
	}

	/**
	 * Performs one boot stage per tick, advancing loadStage from 0 to 5, so a splash can be
	 * painted between stages; stage 5 does nothing. An exception inside a stage is swallowed and
	 * leaves loadStage unchanged, so that stage runs again on the next tick.
	 */
	private void runLoadStep() {
		if (loadStage == 5) {
			return;
		}
		try {
			// Stage 0 only paints the blank background before anything is loaded.
			if (loadStage == 0) {
				backgroundDrawn = false;
				needsRepaint = true;
				loadStage = 1;
				return;
			}
			if (loadStage == 1) {
				// The script is loaded before the first splash so that it can size the images
				// array through command 11.
				loadScript();
				lastFrameTime = System.currentTimeMillis();
				imageIndex = 8;
				loadImage(imageIndex);
				// A missing splash falls back to slot 0. Since that index is below 8, drawIntro
				// then also draws the hint string.
				if (images[imageIndex] == null) {
					imageIndex = 0;
				}
				backgroundDrawn = false;
				needsRepaint = true;
				loadStage = 2;
				return;
			}
			if (loadStage == 2) {
				GameView.title = getString(5);
				GameView.subtitle = getString(6);
				GameView.hintText = getString(32);
				// A readable save moves the new-or-continue highlight to its second entry. Without
				// one, sound starts enabled.
				if (!loadGame(true)) {
					soundEnabled = true;
					gameMenuSelection = 0;
				} else {
					gameMenuSelection = 1;
				}
				loadImage(0);
				loadImage(1);
				// Spins until 2800 ms have passed since the previous splash went up, so every
				// splash stays at least that long. The tick is blocked meanwhile.
				while (lastFrameTime + 2800L > System.currentTimeMillis()) {
				}
				lastFrameTime = System.currentTimeMillis();
				imageIndex = 9;
				loadImage(imageIndex);
				if (images[imageIndex] == null) {
					imageIndex = 0;
				}
				backgroundDrawn = false;
				backgroundColor = 0xFFFFFF;
				needsRepaint = true;
				// The previous splash is freed only after its successor is loaded and queued for
				// painting.
				unloadImage(8);
				loadStage = 3;
				return;
			}
			if (loadStage == 3) {
				while (lastFrameTime + 2800L > System.currentTimeMillis()) {
				}
				lastFrameTime = System.currentTimeMillis();
				imageIndex = 10;
				loadImage(imageIndex);
				if (images[imageIndex] == null) {
					imageIndex = 0;
				}
				backgroundDrawn = false;
				needsRepaint = true;
				unloadImage(9);
				// The view is built here so that it exists before stage 4 hands it the layer
				// images.
				gameView = new GameView(screenWidth, screenHeight, boxWidth,
						boxHeight, useTextCache);
				loadStage = 4;
				return;
			}
			if (loadStage != 4) {
				return;
			}
			// The last stage loads the six game layers into the view, loads the title and dialog
			// pictures, waits out the splash, frees it and switches to the title screen.
			loadImage(2);
			loadImage(3);
			loadImage(4);
			loadImage(5);
			loadImage(6);
			loadImage(7);
			gameView.setLayer(0, images[2]);
			gameView.setLayer(0, images[3]);
			gameView.setLayer(0, images[4]);
			gameView.setLayer(0, images[6]);
			gameView.setLayer(0, images[5]);
			gameView.setLayer(0, images[7]);
			loadImage(12);
			while (lastFrameTime + 2800L > System.currentTimeMillis()) {
			}
			loadImage(13);
			loadImage(14);
			// Menus are dropped so the first showMainMenu builds fresh ones.
			clearMenus();
			showHint = false;
			state = 11;
			backgroundDrawn = true;
			needsRepaint = true;
			unloadImage(10);
			atMainMenu = false;
			keyPending = false;
			// This only resumes music if sound is enabled and a player was already created by a
			// script.
			restartMusic();
			timerActive = false;
			idleCounter = 0;
			loadStage = 5;
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * One tick: a boot step, at most one latched key, the idle countdown and a throttled repaint,
	 * then a 50 ms sleep and a re-queue. With nothing changing, a repaint still happens every 201
	 * ticks, which is at least about 10 s. Setting needsRepaint pushes frameCounter past
	 * frameLimit so the repaint is issued in this tick.
	 */
	public void run() {
		try {
			runLoadStep();
			try {
				if (keyPending) {
					updateState(keyCode);
					keyPending = false;
				}
			} catch (Exception e) {
			}
			// After a visibility change, the sixth tick (idleCounter above 5) calls onIdleTimeout.
			if (timerActive) {
				idleCounter += 1;
				if (idleCounter > idleLimit) {
					onIdleTimeout();
				}
			}
			if (needsRepaint) {
				frameCounter = frameLimit + 1;
			}
			frameCounter += 1;
			if (frameCounter > frameLimit) {
				frameCounter = 0;
				needsRepaint = true;
				repaint();
			}
			sleep(50);
			// An exception anywhere above skips this re-queue, and no further ticks are scheduled.
			midlet.display.callSerially(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Latches the key for the next tick instead of acting on it here, so all state changes happen
	 * inside run.
	 */
	protected void keyPressed(int key) {
		if (key == -7) {
			keyCode = KEY_SOFTKEY2;
		} else if (key == -6) {
			keyCode = KEY_SOFTKEY1;
		} else {
			keyCode = key;
		}
		keyPending = true;
		idleTicks = 0;
	}

	protected void keyReleased(int i) {
	}

	protected void keyRepeated(int i) {
	}

	/**
	 * Soft keys and code 0 are never directions. Depending on platformId, left is the 4 key, the
	 * LEFT game action, or either one. The other three direction tests follow the same pattern
	 * with their own keys.
	 */
	public boolean isLeftKey(int key) {
		if (key == KEY_SOFTKEY2 || key == KEY_SOFTKEY1 || key == 0) {
			return false;
		}
		boolean result = false;
		if (platformId == 2) {
			if (key == KEY_NUM4) {
				result = true;
			}
			return result;
		} else if (platformId == 1) {
			if (getGameAction(key) == LEFT) {
				result = true;
			}
			return result;
		} else if (platformId == 0 || platformId == 3) {
			if (getGameAction(key) == LEFT || key == KEY_NUM4) {
				result = true;
			}
			return result;
		} else {
			if (platformId == 4) {
				if (getGameAction(key) != LEFT && key != KEY_NUM2) {
					return result;
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * Same scheme as isLeftKey, using the 6 key and the RIGHT action.
	 */
	public boolean isRightKey(int key) {
		if (key == KEY_SOFTKEY2 || key == KEY_SOFTKEY1 || key == 0) {
			return false;
		}
		boolean result = false;
		if (platformId == 2) {
			if (key == KEY_NUM6) {
				result = true;
			}
			return result;
		} else if (platformId == 1) {
			if (getGameAction(key) == RIGHT) {
				result = true;
			}
			return result;
		} else if (platformId == 0 || platformId == 3) {
			if (getGameAction(key) == RIGHT || key == KEY_NUM6) {
				result = true;
			}
			return result;
		} else {
			if (platformId == 4) {
				if (getGameAction(key) != RIGHT && key != KEY_NUM7) {
					return result;
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * Same scheme as isLeftKey, using the 2 key and the UP action.
	 */
	public boolean isUpKey(int key) {
		if (key == KEY_SOFTKEY2 || key == KEY_SOFTKEY1 || key == 0) {
			return false;
		}
		boolean result = false;
		if (platformId == 2) {
			if (key == KEY_NUM2) {
				result = true;
			}
			return result;
		} else if (platformId == 1) {
			if (getGameAction(key) == UP) {
				result = true;
			}
			return result;
		} else if (platformId == 0 || platformId == 3) {
			if (getGameAction(key) == UP || key == KEY_NUM2) {
				result = true;
			}
			return result;
		} else {
			if (platformId == 4) {
				if (getGameAction(key) != UP && key != KEY_NUM3) {
					return result;
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * Same scheme as isLeftKey, using the 8 key and the DOWN action.
	 */
	public boolean isDownKey(int key) {
		if (key == KEY_SOFTKEY2 || key == KEY_SOFTKEY1 || key == 0) {
			return false;
		}
		boolean result = false;
		if (platformId == 2) {
			if (key == KEY_NUM8) {
				result = true;
			}
			return result;
		} else if (platformId == 1) {
			if (getGameAction(key) == DOWN) {
				result = true;
			}
			return result;
		} else if (platformId == 0 || platformId == 3) {
			if (getGameAction(key) == DOWN || key == KEY_NUM8) {
				result = true;
			}
			return result;
		} else {
			if (platformId == 4) {
				if (getGameAction(key) != DOWN && key != KEY_NUM4) {
					return result;
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * Soft key 1, the 5 key, raw code -5 and the FIRE game action are accepted by the first four
	 * checks whatever the platform.
	 */
	public boolean isFireKey(int key) {
		if (key == KEY_SOFTKEY1) {
			return true;
		}
		if (key == KEY_NUM5) {
			return true;
		}
		if (key == -5) {
			return true;
		}
		if (getGameAction(key) == FIRE) {
			return true;
		}
		boolean result = false;
		if (platformId == 2) {
			if (key == KEY_NUM5 || key == KEY_SOFTKEY1) {
				result = true;
			}
			if (getGameAction(key) == FIRE && key != KEY_POUND) {
				result = true;
			}
			return result;
		} else if (platformId == 1) {
			if (getGameAction(key) == FIRE || key == KEY_SOFTKEY1 || key == KEY_NUM5) {
				result = true;
			}
			return result;
		} else {
			if (platformId == 0 || platformId == 3) {
				if (getGameAction(key) != FIRE && key != KEY_SOFTKEY1) {
					return result;
				}
				result = true;
				return result;
			} else if (platformId == 4) {
				if (getGameAction(key) != FIRE && key != KEY_NUM5) {
					return result;
				}
				result = true;
			}
			return result;
		}
	}

	/**
	 * Soft key 2 or the 0 key. mapKey tests this first, so back takes priority over any other
	 * meaning of the same key.
	 */
	public boolean isBackKey(int key) {
		if (key == KEY_SOFTKEY2) {
			return true;
		}
		if (key == KEY_NUM0) {
			return true;
		}
		return false;
	}

	/**
	 * Allocates 15 fixed slots plus imageCount script pictures plus one. For example, 20 gives 36
	 * slots, so script picture n lives at 15+n for n up to 20. Only the first call allocates.
	 */
	private void allocateImages(int imageCount) {
		if (!imagesAllocated) {
			images = new Image[15 + imageCount + 1];
			imagesAllocated = true;
		}
	}

	/**
	 * The panel is loaded on demand, because entering the game and resuming from pause free slot
	 * 11.
	 */
	private Image getPanelImage() {
		if (images[11] == null) {
			loadImage(11);
		}
		return images[11];
	}

	/**
	 * Translates a key into a menu action: 6 back, 1 up, 2 down, 3 left, 4 right, 0 fire, -1 none.
	 * A key matching several tests gets the first match in this order.
	 */
	private int mapKey(int key) {
		if (isBackKey(key)) {
			return 6;
		}
		if (isUpKey(key)) {
			return 1;
		}
		if (isDownKey(key)) {
			return 2;
		}
		if (isLeftKey(key)) {
			return 3;
		}
		if (isRightKey(key)) {
			return 4;
		}
		if (isFireKey(key)) {
			return 0;
		}
		return -1;
	}

	/**
	 * In state 10 keys are ignored and no repaint is requested. Every other state asks for a
	 * repaint after handling the key, and states with no case (0 and 13) only do that.
	 */
	private void updateState(int key) {
		switch (state) {
		case 1:
			handleAction(key);
			break;
		case 2:
			updatePauseMenu(key);
			break;
		case 3:
			updateMainMenu(key);
			break;
		case 4:
			updateExitMenu(key);
			break;
		case 5:
			updateGameMenu(key);
			break;
		case 6:
			updateSoundMenu(key);
			break;
		case 7:
			updateHelpMenu(key);
			break;
		case 8:
			updateAboutMenu(key);
			break;
		case 9:
			updateLeaveGameMenu(key);
			break;
		case 10:
			return;
		case 11:
			updateTitle(key);
			break;
		case 12:
			updateMessageMenu(key);
			break;
		}
		needsRepaint = true;
	}

	/**
	 * serviceRepaints makes paint finish before this returns, so callers can rely on the screen
	 * being drawn, such as the black clear in updateGameMenu.
	 */
	public void requestRepaint() {
		try {
			needsRepaint = true;
			repaint();
			serviceRepaints();
		} catch (Exception e) {
		}
	}

	/**
	 * Frees the menu panel, schedules a black clear, shows string 34 in the status line with no
	 * sprite, and switches to play. Callers then load the script and enter a scene.
	 */
	private void enterGame() {
		unloadImage(11);
		fillColor = 0;
		clearPending = true;
		GameView.loadingImage = null;
		textLocked = false;
		gameView.statusText = getString(34);
		gameView.setSprite(null);
		gameView.statusVisible = true;
		gameView.loading = true;
		state = 1;
		gameView.open();
		needsRepaint = true;
	}

	/**
	 * A pending clear is done first, even when nothing else needs drawing. The state's drawer then
	 * runs under a full-screen clip only if needsRepaint is set.
	 */
	public void paint(Graphics g) {
		try {
			if (clearPending) {
				g.setColor(fillColor);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.fillRect(0, 0, screenWidth, screenHeight);
				clearPending = false;
			}
			if (needsRepaint) {
				g.setClip(0, 0, screenWidth, screenHeight);
				switch (state) {
				case 1:
					drawGame(g);
					break;
				case 2:
					drawPauseMenu(g);
					break;
				case 3:
					drawMainMenu(g);
					break;
				case 4:
					drawExitMenu(g);
					break;
				case 5:
					drawGameMenu(g);
					break;
				case 6:
					drawSoundMenu(g);
					break;
				case 7:
					drawHelpMenu(g);
					break;
				case 8:
					drawAboutMenu(g);
					break;
				case 9:
					drawLeaveGameMenu(g);
					break;
				case 10:
					drawIntro(g);
					break;
				case 11:
					drawTitle(g);
					break;
				case 12:
					drawMessageMenu(g);
					break;
				case 13:
					drawDialog(g);
					break;
				}
				needsRepaint = false;
			}
			idleTicks += 1;
		} catch (Exception e) {
		}
	}

	/**
	 * The dialog picture is centred horizontally and sits 2 pixels above the bottom. For a 40 by
	 * 20 picture, x is (128-40-1)/2 = 43 and y is 160-20-2 = 138.
	 */
	private void drawDialog(Graphics g) {
		try {
			if (images[14] != null) {
				int x = (screenWidth - getImageWidth(14) - 1) / 2;
				int y = screenHeight - getImageHeight(14) - 2;
				int width = images[14].getWidth();
				int height = images[14].getHeight();
				switch (dialogChoice) {
				case yesChoice:
					drawSprite(g, 14, x, y);
					break;
				case noChoice:
					gameView.drawFrame(g, x - 5, width + 10, height + 5);
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the background colour, an optional hint and the centred splash, then sets
	 * backgroundDrawn so later repaints leave the screen alone.
	 */
	private void drawIntro(Graphics g) {
		if (!backgroundDrawn) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (showHint && imageIndex < 8) {
				g.setColor(0);
				g.drawString(getString(34), 10, screenHeight - 30, Graphics.TOP | Graphics.LEFT);
			}
			drawSprite(g, imageIndex,
					(screenWidth - getImageWidth(imageIndex)) / 2,
					(screenHeight - getImageHeight(imageIndex)) / 2);
			backgroundDrawn = true;
		}
	}

	/**
	 * The title picture is centred, then string 33 is centred at x 64 and y 150 in font A.
	 */
	private void drawTitle(Graphics g) {
		g.setColor(drawColor);
		int centerX = screenWidth / 2;
		int centerY = screenHeight - fontWidthsB[0][1];
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawSprite(g, 12, (screenWidth - getImageWidth(12)) / 2,
				(screenHeight - getImageHeight(12)) / 2);
		drawAlignedText(g, getString(33), centerX, centerY, 1, 1);
	}

	/**
	 * Any key leaves the title, and its picture in slot 12 is freed for good.
	 */
	private void updateTitle(int key) {
		showMainMenu(true);
		unloadImage(12);
	}

	/**
	 * Construction and boot are exempt, so an interruption during loading never pauses. Otherwise
	 * it starts the countdown that run turns into onIdleTimeout.
	 */
	void onVisibilityChange(int visibility) {
		if (state == 0) {
			return;
		}
		if (state == 10) {
			return;
		}
		timerActive = true;
		idleCounter = 0;
	}

	public void hideNotify() {
		onVisibilityChange(1);
	}

	protected void showNotify() {
		onVisibilityChange(2);
	}

	/**
	 * Pauses play from the game or dialog states, turns sound off and updates the sound menu
	 * label. The inner catch covers a sound menu that was never built.
	 */
	private void onIdleTimeout() {
		try {
			if (state == 1 || state == 13) {
				dialogChoice = noChoice;
				showPauseMenu(true);
			}
			stopMusic();
			soundEnabled = false;
			try {
				soundMenu.setText(getString(23)
						+ (soundEnabled ? getString(25) : getString(26)), 1);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		// The view is cleared and a repaint requested even if the steps above threw.
		gameView.clear();
		needsRepaint = true;
		timerActive = false;
	}

	/**
	 * Callback used by the script runner. command picks the action, arg1 and arg2 carry ids or
	 * positions, and the result is always 0. Any exception is swallowed, so a failing command
	 * simply does nothing.
	 */
	public int executeCommand(int command, int arg1, int arg2, int arg3,
			int arg4, int arg5) {
		try {
			switch (command) {
			case 0:
				// The string is refetched only when the id changes or the cache was emptied by
				// enterScene.
				if (textIndexA != arg1 || textA == null) {
					textIndexA = arg1;
					textA = getString(arg1);
				}
				gameView.setTitle(textA);
				break;
			case 1:
				if (textIndexB != arg2 || textB == null) {
					textIndexB = arg2;
					textB = getString(arg2);
				}
				gameView.setTextBox(arg1, textB, arg2);
				break;
			case 2:
				if (!textLocked) {
					gameView.addText(getString(arg1));
				}
				break;
			case 3:
				if (!textLocked) {
					gameView.showMessage(getString(arg1));
				}
				break;
			case 5:
				gameView.setRegion(arg1, arg2);
				break;
			case 6:
				gameView.setBox(arg1, arg2);
				break;
			case 7:
				if (textIndexC != arg2 || textC == null) {
					textIndexC = arg2;
					textC = getString(arg2);
				}
				gameView.addChoice(arg1, textC, arg2);
				break;
			case 8:
				gameView.hide();
				break;
			case 9:
				collectGarbage();
				enterScene(arg1);
				break;
			case 10:
				// Only script sprites at slot 15 or above are freed. Picture 3 is loaded into slot
				// 18 and remembered, so the next command 10 frees it.
				if (lastLoadedImage >= 15) {
					unloadImage(lastLoadedImage);
				}
				loadImage(15 + arg1);
				gameView.setSprite(images[15 + arg1]);
				lastLoadedImage = 15 + arg1;
				break;
			case 11:
				allocateImages(arg1);
				break;
			case 13:
				startMusic();
				break;
			case 14:
				if (textIndexD != arg1 || textD == null) {
					textIndexD = arg1;
					textD = getString(arg1);
				}
				gameView.setPrompt(textD, arg1);
				break;
			case 15:
				if (textIndexE != arg1 || textE == null) {
					textIndexE = arg1;
					textE = getString(arg1);
				}
				gameView.showLabel(textE);
				break;
			case 16:
				gameView.showAll();
				break;
			case 17:
				// The previously shown panel picture is freed before the new one loads.
				if (activeImageSlot != 0) {
					unloadImage(15 + activeImageSlot);
				}
				loadImage(15 + arg1);
				activeImageSlot = arg1;
				gameView.setPanel(images[15 + arg1]);
				break;
			case 18:
				gameView.setMark(arg1, arg2);
				break;
			case 19:
				gameView.prepare();
				break;
			case 20:
				queueText(arg1);
				break;
			case 21:
				playQueuedText();
				break;
			// Re-runs the current scene's Init entry with text suppressed, so scene state is
			// rebuilt without repeating its messages.
			case 22:
				textLocked = true;
				gameView.flush();
				scriptRunner.run("Init" + sceneId);
				textLocked = false;
				break;
			case 23:
				showMessageMenu(arg1);
				break;
			// Locks text until the next command 22 or enterGame and repaints at once.
			case 24:
				textLocked = true;
				gameView.flush();
				requestRepaint();
				break;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Creates the runner once from the script resource, later only resets it, and in both cases
	 * runs GlobalInit. Callers continuing a save call loadGame afterwards, so saved variables
	 * replace the ones GlobalInit set.
	 */
	public void loadScript() {
		try {
			ScriptRunner.listener = this;
			if (scriptRunner == null) {
				scriptRunner = new ScriptRunner("/Data/Script.sqc");
				scriptRunner.attach(this);
			} else {
				scriptRunner.reset();
			}
			scriptRunner.run("GlobalInit");
		} catch (Exception e) {
		}
	}

	/**
	 * Empties the text caches, runs the scene's Init entry with the view flushed, and saves
	 * immediately, so the save always holds the scene last entered.
	 */
	public void enterScene(int newSceneId) {
		gameView.clear();
		textE = null;
		textD = null;
		textC = null;
		textB = null;
		textA = null;
		textIndexE = 0;
		textIndexD = 0;
		textIndexC = 0;
		textIndexB = 0;
		textIndexA = 0;
		sceneId = newSceneId;
		gameView.prepare();
		gameView.flush();
		try {
			scriptRunner.run("Init" + newSceneId);
		} catch (Exception e) {
		}
		saveGame();
		gameView.clear();
		gameView.scrollPos = 0;
		needsRepaint = true;
	}

	/**
	 * Replaces the canvas with a form listing the description, the exception, the midlet version,
	 * the state, free and total memory and the platform. Memory is shown in kilobytes by shifting
	 * right by 10, so 524288 bytes appears as 512.
	 */
	void showError(Exception error, String description) {
		String text = "\n";
		String platform = System.getProperty("microedition.platform");
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		long freeKbytes = freeMem >> 10;
		long totalKbytes = totalMem >> 10;
		error.printStackTrace();
		Form form = new Form("Error!");
		Display display = Display.getDisplay(midlet);
		form.append(description + text);
		form.append("Exeption:" + text);
		form.append("\"" + error.toString() + "\"" + text);
		form.append("Thrown from:" + text);
		form.append("\"" + error.getClass() + "\"" + text);
		form.append("Reason:" + text);
		form.append("\"" + error.getMessage() + "\"" + text);
		form.append("MIDlet Info:" + text);
		form.append(midlet.version + text);
		form.append("State: " + state + text);
		form.append("Memory info:" + text);
		form.append("" + freeKbytes + text);
		form.append("" + totalKbytes + text);
		form.append("" + platform + text);
		display.setCurrent(form);
	}

	/**
	 * Slots below 10 get a zero-padded name, so 8 becomes /Resource/Res08 and 12 becomes
	 * /Resource/Res12. Any failure, including an images array not yet allocated, leaves the slot
	 * unchanged.
	 */
	public void loadImage(int index) {
		try {
			String resourceName;
			if (index < 10) {
				resourceName = "/Resource/Res0" + index;
			} else {
				resourceName = "/Resource/Res" + index;
			}
			images[index] = Image.createImage(resourceName);
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}
	}

	/**
	 * The slot is nulled before collecting, so the image can be reclaimed right away.
	 */
	public void unloadImage(int index) {
		images[index] = null;
		collectGarbage();
	}

	public void drawSprite(Graphics g, int imageIndex, int x, int y) {
		if (images[imageIndex] != null) {
			g.drawImage(images[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * A missing image measures 0, so centring code that uses these values still works.
	 */
	public int getImageWidth(int index) {
		if (images[index] != null) {
			return images[index].getWidth();
		}
		return 0;
	}

	public int getImageHeight(int index) {
		if (images[index] != null) {
			return images[index].getHeight();
		}
		return 0;
	}

	/**
	 * Every menu except soundMenu is dropped, so each show method below always rebuilds its menu.
	 * The sound menu alone survives between visits.
	 */
	private void clearMenus() {
		mainMenu = null;
		gameMenu = null;
		exitMenu = null;
		pauseMenu = null;
		leaveGameMenu = null;
		helpMenu = null;
		messageMenu = null;
		aboutMenu = null;
		collectGarbage();
	}

	/**
	 * Items get ids 1 to 5, the button 10 and the back item 11; updateMainMenu switches on these
	 * ids.
	 */
	private void showMainMenu(boolean render) {
		try {
			clearMenus();
			if (mainMenu == null) {
				mainMenu = new Menu(this, screenWidth, screenHeight);
				mainMenu.addItem(getString(0), 1, 2, 0);
				mainMenu.addItem(getString(1), 2, 2, 0);
				mainMenu.addItem(getString(2), 3, 2, 0);
				mainMenu.addItem(getString(3), 4, 2, 0);
				mainMenu.addItem(getString(4), 5, 2, 0);
				mainMenu.addButton(getString(5), 10);
				mainMenu.setBackItem(getString(4), 11);
			}
			mainMenu.setImage(getPanelImage());
			if (render) {
				state = 3;
			}
		} catch (Exception e) {
		}
	}

	public void drawMainMenu(Graphics g) {
		mainMenu.draw(g);
	}

	/**
	 * Back (id 11) and the last item (id 5) both lead to the exit prompt.
	 */
	private void updateMainMenu(int key) {
		switch (mainMenu.select(mapKey(key))) {
		case 1:
			showGameMenu(true);
			break;
		case 2:
			// returnToMenu is set after the menu is shown. It is first read on the next key, where
			// it sends back to the main menu and makes toggles act on the music at once.
			showSoundMenu(false);
			returnToMenu = true;
			break;
		case 3:
			showHelpMenu(false, true);
			break;
		case 4:
			showAboutMenu(true);
			break;
		case 5:
		case 11:
			showExitMenu(true);
			break;
		}
	}

	private void showGameMenu(boolean render) {
		try {
			clearMenus();
			if (gameMenu == null) {
				gameMenu = new Menu(this, screenWidth, screenHeight);
				gameMenu.addItem(getString(18), 1, 2, 0);
				gameMenu.addItem(getString(19), 2, 2, 0);
				gameMenu.setHeader(getString(20));
				gameMenu.addButton(getString(5), 10);
				gameMenu.setBackItem(getString(21), 11);
			}
			gameMenu.setImage(getPanelImage());
			// Restores the highlight chosen at boot or by leaving a game.
			gameMenu.selection = gameMenuSelection;
			if (render) {
				state = 5;
			}
		} catch (Exception e) {
		}
	}

	private void drawGameMenu(Graphics g) {
		gameMenu.draw(g);
	}

	/**
	 * Every key reaching this menu, navigation included, clears the screen to black and paints it
	 * before the menu handles the key.
	 */
	private void updateGameMenu(int key) {
		queueSize = 0;
		fillColor = 0;
		clearPending = true;
		requestRepaint();
		switch (gameMenu.select(mapKey(key))) {
		case 1:
			stopMusic();
			enterGame();
			loadScript();
			// A new game starts from scene 0 with the variables GlobalInit set; enterScene then
			// overwrites the old save.
			enterScene(0);
			break;
		case 2:
			stopMusic();
			enterGame();
			loadScript();
			// Continuing keeps the sound setting chosen in this session instead of the saved one,
			// and enterScene then saves it.
			boolean savedSound = soundEnabled;
			loadGame(true);
			soundEnabled = savedSound;
			enterScene(sceneId);
			break;
		case 11:
			showMainMenu(true);
			break;
		}
	}

	private void showExitMenu(boolean render) {
		try {
			clearMenus();
			if (exitMenu == null) {
				exitMenu = new Menu(this, screenWidth, screenHeight);
				exitMenu.addItem(getString(17), 1, 2, 0);
				exitMenu.addItem(getString(16), 2, 2, 0);
				exitMenu.setHeader(getString(22));
				exitMenu.addButton(getString(5), 10);
				exitMenu.setBackItem(getString(21), 11);
			}
			exitMenu.setImage(getPanelImage());
			if (render) {
				state = 4;
			}
		} catch (Exception e) {
		}
	}

	private void drawExitMenu(Graphics g) {
		exitMenu.draw(g);
	}

	private void updateExitMenu(int key) {
		switch (exitMenu.select(mapKey(key))) {
		case 1:
		case 11:
			showMainMenu(true);
			break;
		case 2:
			// The game is saved before shutdown, so the last scene and settings persist.
			saveGame();
			atMainMenu = true;
			state = 0;
			stopMusic();
			AdvMain.shutdown();
			break;
		}
	}

	/**
	 * Rebuilds the single toggle item when render is true or no menu exists yet, then refreshes
	 * its label from soundEnabled. Unlike the other show methods, it enters state 6 whatever
	 * render is.
	 */
	private void showSoundMenu(boolean render) {
		try {
			if (soundMenu == null || render) {
				clearMenus();
				if (soundMenu == null) {
					soundMenu = new Menu(this, screenWidth, screenHeight);
					soundMenu.setHeader(getString(27));
					soundMenu.addButton(getString(5), 10);
					soundMenu.setBackItem(getString(21), 11);
				} else {
					soundMenu.reset();
				}
				soundMenu.addItem(getString(23)
						+ (soundEnabled ? getString(25) : getString(26)), 1, 2,
						0);
			}
			soundMenu.setText(getString(23)
					+ (soundEnabled ? getString(25) : getString(26)), 1);
			soundMenu.setImage(getPanelImage());
			state = 6;
		} catch (Exception e) {
		}
	}

	private void drawSoundMenu(Graphics g) {
		soundMenu.draw(g);
	}

	private void updateSoundMenu(int key) {
		switch (soundMenu.select(mapKey(key))) {
		case 1:
			// Music follows a toggle at once only when the menu was opened from the main menu. In
			// a game it is left as it is.
			soundEnabled = !soundEnabled;
			showSoundMenu(true);
			if (returnToMenu) {
				if (soundEnabled) {
					restartMusic();
				} else {
					stopMusic();
				}
			}
			break;
		case 11:
			if (returnToMenu) {
				showMainMenu(true);
			} else {
				showPauseMenu(true);
			}
			break;
		}
	}

	/**
	 * Besides switching state, this forces a synchronous paint so the pause menu appears even when
	 * called from onIdleTimeout.
	 */
	public void showPauseMenu(boolean render) {
		try {
			clearMenus();
			if (pauseMenu == null) {
				pauseMenu = new Menu(this, screenWidth, screenHeight);
				pauseMenu.addItem(getString(28), 1, 2, 0);
				pauseMenu.addItem(getString(2), 2, 2, 0);
				pauseMenu.addItem(getString(1), 3, 2, 0);
				pauseMenu.addItem(getString(29), 4, 2, 0);
				pauseMenu.setHeader(getString(30));
				pauseMenu.addButton(getString(5), 10);
				pauseMenu.setBackItem(getString(28), 11);
			}
			pauseMenu.setImage(getPanelImage());
			if (render) {
				state = 2;
			}
			requestRepaint();
		} catch (Exception e) {
		}
	}

	private void drawPauseMenu(Graphics g) {
		pauseMenu.draw(g);
	}

	/**
	 * Resuming (id 1 or back) returns to play with the view scrolled to the top and the panel
	 * freed.
	 */
	private void updatePauseMenu(int key) {
		switch (pauseMenu.select(mapKey(key))) {
		case 1:
		case 11:
			gameView.clear();
			gameView.scrollPos = 0;
			state = 1;
			unloadImage(11);
			needsRepaint = true;
			clearMenus();
			break;
		case 2:
			// Help opened from here returns to the pause menu on back.
			showHelpMenu(true, true);
			returnToMenu = false;
			break;
		case 3:
			showSoundMenu(false);
			returnToMenu = false;
			break;
		case 4:
			showLeaveGameMenu(true);
			break;
		}
	}

	private void showLeaveGameMenu(boolean render) {
		try {
			clearMenus();
			if (leaveGameMenu == null) {
				leaveGameMenu = new Menu(this, screenWidth, screenHeight);
				leaveGameMenu.addItem(getString(17), 1, 2, 0);
				leaveGameMenu.addItem(getString(16), 2, 2, 0);
				leaveGameMenu.setHeader(getString(31));
				leaveGameMenu.addButton(getString(5), 10);
				leaveGameMenu.setBackItem(getString(21), 11);
			}
			leaveGameMenu.setImage(getPanelImage());
			// Leaving a game makes Continue the default next time.
			gameMenuSelection = 1;
			if (gameMenu != null) {
				gameMenu.selection = 1;
			}
			if (render) {
				state = 9;
			}
		} catch (Exception e) {
		}
	}

	private void drawLeaveGameMenu(Graphics g) {
		leaveGameMenu.draw(g);
	}

	private void updateLeaveGameMenu(int key) {
		switch (leaveGameMenu.select(mapKey(key))) {
		case 1:
		case 11:
			showPauseMenu(true);
			break;
		case 2:
			// Saves the current scene, returns to the main menu and resumes the menu music if
			// sound is on.
			saveGame();
			showMainMenu(true);
			restartMusic();
			break;
		}
	}

	/**
	 * fromPause is stored for updateHelpMenu, and only the back item (id 11) is acted on.
	 */
	private void showHelpMenu(boolean fromPause, boolean render) {
		try {
			clearMenus();
			if (helpMenu == null) {
				helpMenu = new Menu(this, screenWidth, screenHeight);
				helpMenu.addItem(getString(14), 1, 4);
				helpMenu.setBackItem(getString(21), 11);
				helpMenu.selection = 0;
			}
			helpMenu.setImage(getPanelImage());
			helpFromPause = fromPause;
			if (render) {
				state = 7;
			}
		} catch (Exception e) {
		}
	}

	private void drawHelpMenu(Graphics g) {
		helpMenu.draw(g);
	}

	private void updateHelpMenu(int key) {
		switch (helpMenu.select(mapKey(key))) {
		case 11:
			if (!helpFromPause) {
				showMainMenu(true);
			} else {
				showPauseMenu(true);
			}
			break;
		}
	}

	/**
	 * Script-triggered end screen. The script is reset and scene 0 saved before the message is
	 * shown, so Continue afterwards starts at scene 0 with GlobalInit's variables.
	 */
	private void showMessageMenu(int text) {
		try {
			clearMenus();
			try {
				scriptRunner.reset();
				scriptRunner.run("GlobalInit");
				sceneId = 0;
				gameMenuSelection = 0;
				saveGame();
			} catch (Exception e) {
			}
			if (messageMenu == null) {
				messageMenu = new Menu(this, screenWidth, screenHeight);
				messageMenu.addItem(getString(text), 1, 4);
				messageMenu.setBackItem(getString(21), 11);
			}
			messageMenu.setImage(getPanelImage());
			state = 12;
		} catch (Exception e) {
		}
	}

	private void drawMessageMenu(Graphics g) {
		messageMenu.draw(g);
	}

	private void updateMessageMenu(int key) {
		switch (messageMenu.select(mapKey(key))) {
		case 11:
			showMainMenu(true);
			restartMusic();
			break;
		}
	}

	private void showAboutMenu(boolean render) {
		try {
			clearMenus();
			if (aboutMenu == null) {
				aboutMenu = new Menu(this, screenWidth, screenHeight);
				aboutMenu.addItem(getString(15), 1, 4);
				aboutMenu.selection = 0;
				aboutMenu.setBackItem(getString(21), 11);
			}
			aboutMenu.setImage(getPanelImage());
			if (render) {
				state = 8;
			}
		} catch (Exception e) {
		}
	}

	private void drawAboutMenu(Graphics g) {
		aboutMenu.draw(g);
	}

	private void updateAboutMenu(int key) {
		switch (aboutMenu.select(mapKey(key))) {
		case 11:
			showMainMenu(true);
			break;
		}
	}

	/**
	 * Ids are appended in order. An eleventh id throws, and executeCommand swallows the exception.
	 */
	private void queueText(int text) {
		queuedTexts[queueSize] = text;
		queueSize += 1;
	}

	// Shows one of the queued texts, picked by the current time.
	private void playQueuedText() {
		// With queueSize 3 and a clock of 1234567 ms the remainder is 1, which picks the second
		// id. With an empty queue the modulo throws and nothing is shown.
		String text = getString(queuedTexts[(int) (System.currentTimeMillis() % queueSize)]);
		gameView.showMessage(text);
	}

	public void drawGame(Graphics g) {
		gameView.draw(g);
	}

	/**
	 * Back opens the pause menu. Any other recognised key goes to the view's hit test, and its
	 * result decides which script entry runs.
	 */
	public void handleAction(int key) {
		int[] hitData = null;
		int action = mapKey(key);
		if (action == 6) {
			showPauseMenu(true);
			return;
		}
		if (action != -1) {
			hitData = gameView.hitTest(action);
		}
		if (hitData != null) {
			try {
				// hitData[0] is the verb and picks the entry, named by verb plus scene, so a look
				// in scene 4 runs Look4. hitData[1] is the target id.
				switch (hitData[0]) {
				case 0:
					scriptRunner.runWith("Look" + sceneId, hitData[0],
							hitData[1]);
					break;
				case 1:
					scriptRunner.runWith("Take" + sceneId, hitData[0],
							hitData[1]);
					gameView.clear();
					needsRepaint = true;
					break;
				case 2:
					scriptRunner.runWith("Use" + sceneId, hitData[0],
							hitData[1]);
					// The item is remembered so that a following combine hit (verb 6) can pair it
					// with a target.
					useItemId = hitData[1];
					break;
				case 3:
					scriptRunner.runWith("Goto" + sceneId, hitData[0],
							hitData[1]);
					break;
				case 4:
					scriptRunner.runWith("Talk" + sceneId, hitData[0],
							hitData[1]);
					break;
				case 5:
					scriptRunner.runWith("Inv" + sceneId, hitData[0],
							hitData[1]);
					useItemId = hitData[1];
					break;
				// Verb 6 ends a two-step action: a combine check against the view's selected or
				// target id, a book lookup, or a pairing of two items.
				case 6:
					if (gameView.combineMode) {
						if (hitData[1] == gameView.selectedId) {
							scriptRunner.runWith("LookGlobal", hitData[0],
									useItemId);
							gameView.clear();
							needsRepaint = true;
						} else if (hitData[1] == gameView.useTargetId) {
							scriptRunner.runWith("Use" + sceneId, hitData[0],
									useItemId);
							gameView.clear();
							needsRepaint = true;
						}
						gameView.combineMode = false;
						break;
					} else if (gameView.bookMode) {
						scriptRunner.runWith("Book", useItemId, hitData[1]);
						gameView.clear();
						needsRepaint = true;
					} else if (useItemId < hitData[1]) {
						scriptRunner.runWith("UseWith", useItemId, hitData[1]);
						gameView.clear();
						needsRepaint = true;
					} else {
						scriptRunner.runWith("UseWith", hitData[1], useItemId);
						gameView.clear();
						needsRepaint = true;
					}
					gameView.bookMode = false;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The player is created and started only once; afterwards stopMusic and restartMusic control
	 * it.
	 */
	private void startMusic() {
		try {
			if (midiPlayer != null) {
				return;
			}
			midiPlayer = new MidiPlayer();
			midiPlayer.init();
			midiPlayer.load("/Data/midi0.dat", 0);
			MidiPlayer.play();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops through the player's static method, and only once a player exists.
	 */
	private void stopMusic() {
		try {
			if (midiPlayer != null) {
				MidiPlayer.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loops the music again only when sound is enabled and the player exists.
	 */
	private void restartMusic() {
		try {
			if (!soundEnabled) {
				return;
			}
			if (midiPlayer != null) {
				MidiPlayer.playLoop(-2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The index is always read into memory, while the string data is read only when preCache is
	 * true.
	 */
	private void loadTextResources(String dataPath, String indexPath, boolean preCache) {
		textResourcePath = dataPath;
		textIndexData = readResource(indexPath);
		if (preCache) {
			textData = readResource(dataPath);
		}
	}

	// Each index entry holds a three-byte offset; the text there ends with a newline.
	public String getString(int id) {
		int c = 0;
		int offset = 0;
		StringBuffer sb = new StringBuffer();
		try {
			// The bytes are combined big-endian and masked to undo sign extension, so 0x01, 0x02,
			// 0x03 give offset 66051.
			offset = textIndexData[3 * id] << 16 & 0xff0000 | textIndexData[1 + 3 * id] << 8 & 0xff00 | textIndexData[2 + 3 * id] & 0xff;
			if (textData != null) {
				while (true) {
					// A byte above 127 becomes a char above 0xFF here. The font code masks it back
					// to the range 0 to 255 before looking up a glyph.
					c = (char) textData[offset];
					if (c == '\n') {
						break;
					}
					sb.append((char) c);
					offset++;
				}
			} else {
				// Without cached data the resource is reopened, skipped to the offset and read
				// until the newline. This costs one stream per lookup.
				try {
					textStream = this.getClass()
							.getResourceAsStream(textResourcePath);
					textStream.skip(offset);
					while (true) {
						c = (char) textStream.read();
						if (c == '\n') {
							break;
						}
						sb.append((char) c);
					}
					textStream.close();
				} catch (IOException e) {
				}
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	public void drawText(int font, Graphics g, String text, int x, int y, int align) {
		drawAlignedText(g, text, x, y, align, font);
	}

	/**
	 * Font 0 is font B, 10 pixels tall; any other value is font A, 8 pixels tall.
	 */
	public int getFontHeight(int font) {
		if (font == 0) {
			return fontWidthsB[0][1];
		}
		return fontWidthsA[0][1];
	}

	public int measureText(String text, int font) {
		return measureString(text, font);
	}

	public StringBuffer[] wrapText(StringBuffer text, int maxWidth, int font) {
		return splitLines(text, maxWidth, font);
	}

	/**
	 * Sums glyph widths, with a fixed space width of 4 in font A (font not 0) and 8 in font B
	 * (font 0). In font A, "ab c" measures 5+5+4+5 = 19. Chars without a glyph add nothing.
	 */
	private int measureString(String text, int font) {
		try {
			int length = text.length();
			int total = 0;
			int i = 0;
			if (font != 0) {
				while (i < length) {
					if (text.charAt(i) != ' ') {
						if (fontGlyphsA[text.charAt(i) & 0xff] != null) {
							total += fontGlyphsA[text.charAt(i) & 0xff].width;
						}
					} else {
						total += 4;
					}
					i++;
				}
			} else {
				while (i < length) {
					if (text.charAt(i) != ' ') {
						if (fontGlyphsB[text.charAt(i) & 0xff] != null) {
							total += fontGlyphsB[text.charAt(i) & 0xff].width;
						}
					} else {
						total += 8;
					}
					i++;
				}
			}
			return total;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same measurement as measureString, done on a StringBuffer so wrapping need not build
	 * Strings.
	 */
	private int measureBuffer(StringBuffer sb, int font) {
		try {
			int length = sb.length();
			int total = 0;
			int i = 0;
			if (font != 0) {
				while (i < length) {
					if (sb.charAt(i) != ' ') {
						if (fontGlyphsA[sb.charAt(i) & 0xff] != null) {
							total += fontGlyphsA[sb.charAt(i) & 0xff].width;
						}
					} else {
						total += 4;
					}
					i++;
				}
			} else {
				while (i < length) {
					if (sb.charAt(i) != ' ') {
						if (fontGlyphsB[sb.charAt(i) & 0xff] != null) {
							total += fontGlyphsB[sb.charAt(i) & 0xff].width;
						}
					} else {
						total += 8;
					}
					i++;
				}
			}
			return total;
		} catch (Exception e) {
			return 0;
		}
	}

	// Builds glyph tables: row 0 holds the row count and line height, later rows the glyph widths.
	void initFonts() {
		int i = 0;
		try {
			fontGlyphsA = new GlyphMetrics[256];
			for (i = 0; i < fontWidthsA[0][0]; i++) {
				int offsetA = 0;
				for (int j = 0; j < fontWidthsA[i + 1].length; j++) {
					fontGlyphsA[fontCodesA[i][j]] = new GlyphMetrics();
					// srcX adds up the widths across a row and srcY is the row number times the
					// line height, so in font A the third glyph of the second row is cut from (10,
					// 8).
					fontGlyphsA[fontCodesA[i][j]].srcX = (byte) offsetA;
					fontGlyphsA[fontCodesA[i][j]].srcY = (byte) (i * fontWidthsA[0][1]);
					fontGlyphsA[fontCodesA[i][j]].width = (byte) fontWidthsA[i + 1][j];
					offsetA += fontWidthsA[i + 1][j];
				}
			}
			// Glyph 34 is then given the fixed source slice at x 2 with width 4 on the first row,
			// replacing its computed one.
			fontGlyphsA[34].srcX = 2;
			fontGlyphsA[34].width = 4;
			fontGlyphsA[34].srcY = 0;
		} catch (Exception e) {
		}
		try {
			fontGlyphsB = new GlyphMetrics[256];
			for (i = 0; i < fontWidthsB[0][0]; i++) {
				int offsetB = 0;
				for (int j = 0; j < fontWidthsB[i + 1].length; j++) {
					fontGlyphsB[fontCodesB[i][j]] = new GlyphMetrics();
					fontGlyphsB[fontCodesB[i][j]].srcX = (byte) offsetB;
					fontGlyphsB[fontCodesB[i][j]].srcY = (byte) (i * fontWidthsB[0][1]);
					fontGlyphsB[fontCodesB[i][j]].width = (byte) fontWidthsB[i + 1][j];
					offsetB += fontWidthsB[i + 1][j];
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies each glyph's rectangle from the sheet in slot imageIndex, advancing by its width or
	 * by spaceWidth for a space. Chars without a glyph are skipped without moving the pen.
	 */
	void drawGlyphs(Graphics g, String text, int x, int y,
			GlyphMetrics[] glyphs, int imageIndex, int charHeight, int spaceWidth) {
		try {
			int offsetX = 0;
			int length = text.length();
			for (int i = 0; i < length; i++) {
				char c = (char) (text.charAt(i) & 0xff);
				if (c != ' ') {
					if (glyphs[c] != null) {
						int srcX = glyphs[c].srcX;
						int srcY = glyphs[c].srcY;
						int srcX2 = glyphs[c].width + glyphs[c].srcX;
						int srcY2 = charHeight + glyphs[c].srcY;
						drawClippedImage(g, imageIndex, x + offsetX, y, srcX,
								srcY, srcX2, srcY2);
						offsetX += glyphs[c].width;
					}
				} else {
					offsetX += spaceWidth;
				}
			}
		} catch (Exception e) {
		}
	}

	// align 1 centres the text on x, align 3 right-aligns it.
	void drawAlignedText(Graphics g, String text, int x, int y, int align, int font) {
		try {
			int imageIndex = 0;
			int spaceWidth = 0;
			int charHeight = 0;
			// Centring subtracts half the measured width. "Hello" in font A is 25 wide, so at x 64
			// it starts at 64-12 = 52.
			if (align == 1) {
				x -= measureString(text, font) / 2;
			} else if (align == 3) {
				x -= measureString(text, font);
			}
			// Font 0 draws font B from sheet slot 1, and any other value draws font A from slot 0.
			if (font == 0) {
				charHeight = fontWidthsB[0][1];
				spaceWidth = 8;
				imageIndex = 1;
				drawGlyphs(g, text, x, y, fontGlyphsB, imageIndex, charHeight,
						spaceWidth);
			} else {
				charHeight = fontWidthsA[0][1];
				spaceWidth = 4;
				imageIndex = 0;
				drawGlyphs(g, text, x, y, fontGlyphsA, imageIndex, charHeight,
						spaceWidth);
			}
		} catch (Exception e) {
		}
	}

	// A backslash marks a forced line break; each part is wrapped separately.
	private StringBuffer[] splitLines(StringBuffer sb, int maxWidth, int font) {
		int lineCount = 0;
		int i = 0;
		// Each backslash adds one segment, so "Yes\No" gives two segments. They are wrapped
		// separately and joined, so no line ever spans a break.
		for (i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\\') {
				lineCount++;
			}
		}
		if (lineCount != 0) {
			StringBuffer[] bufs = new StringBuffer[lineCount + 1];
			StringBuffer[][] allLine = null;
			char[] token = null;
			int charIndex = 0;
			int i2 = 0;
			for (i2 = 0; i2 < lineCount + 1; i2++) {
				i = 0;
				token = new char[512];
				try {
					while (true) {
						// Reading past the end throws StringIndexOutOfBoundsException, which ends
						// the last segment.
						if ((sb.charAt(charIndex) == '\\')
								|| charIndex >= sb.length()) {
							break;
						}
						token[i] = sb.charAt(charIndex);
						charIndex++;
						i++;
					}
					token[i] = 0;
					charIndex++;
				} catch (StringIndexOutOfBoundsException ex) {
					token[i] = 0;
				}
				bufs[i2] = new StringBuffer();
				// append copies all 512 chars, zero padding included. The zeros have no glyph and
				// measure as 0.
				bufs[i2].append(token);
				token = null;
			}
			allLine = new StringBuffer[lineCount + 1][];
			int total = 0;
			for (i2 = 0; i2 < lineCount + 1; i2++) {
				allLine[i2] = wrapLine(bufs[i2], maxWidth, font);
				total += allLine[i2].length;
			}
			StringBuffer[] lines = new StringBuffer[total];
			int lineIndex = 0;
			for (i2 = 0; i2 < lineCount + 1; i2++) {
				for (i = 0; i < allLine[i2].length; i++) {
					lines[lineIndex] = allLine[i2][i];
					lineIndex++;
				}
			}
			return lines;
		}
		return wrapLine(sb, maxWidth, font);
	}

	/**
	 * Splits on single spaces, so two spaces yield an empty word, and gives every word a trailing
	 * space. It then counts the lines in one pass and fills them in a second, identical pass.
	 */
	private StringBuffer[] wrapLine(StringBuffer sb, int maxWidth, int font) {
		try {
			int wordCount = 0;
			int i = 0;
			for (i = 0; i < sb.length(); i++) {
				if (sb.charAt(i) == ' ') {
					wordCount++;
				}
			}
			StringBuffer[] words = new StringBuffer[wordCount + 1];
			i = 0;
			while (i < wordCount + 1) {
				words[i] = new StringBuffer();
				i++;
			}
			int wordIdx = 0;
			for (i = 0; i < sb.length(); i++) {
				if (sb.charAt(i) == ' ') {
					wordIdx++;
				} else {
					words[wordIdx].append(sb.charAt(i));
				}
			}
			for (i = 0; i < words.length; i++) {
				words[i].append(" ");
			}
			// A word that does not fit starts a new line and is measured again there.
			int lines = 0;
			int lineWidth = 0;
			int width = 0;
			int word = 0;
			while (word < wordCount + 1) {
				width = measureBuffer(words[word], font);
				// A word as wide as maxWidth or wider is placed anyway, which stops the loop from
				// retrying it forever. With maxWidth 20 in font A, each word of "ab cd ef"
				// measures 14 with its space, so each gets its own line.
				if (lineWidth + width > maxWidth && width < maxWidth) {
					lines++;
					lineWidth = 0;
					continue;
				}
				lineWidth += width;
				word++;
			}
			// The result lives in the static wrappedLines. If an exception occurs, the array from
			// the previous call is returned instead.
			wrappedLines = new StringBuffer[lines + 1];
			i = 0;
			while (i < lines + 1) {
				wrappedLines[i] = new StringBuffer();
				i++;
			}
			int lineIndex = 0;
			width = 0;
			lineWidth = 0;
			word = 0;
			while (word < wordCount + 1) {
				width = measureBuffer(words[word], font);
				if (lineWidth + width > maxWidth && width < maxWidth) {
					lineIndex++;
					lineWidth = 0;
					continue;
				}
				wrappedLines[lineIndex].append((Object) words[word]);
				lineWidth += width;
				word++;
			}
		} catch (Exception e) {
		}
		return wrappedLines;
	}

	/**
	 * Clips to the glyph rectangle and draws the whole sheet shifted so that the source corner
	 * lands at (x, y). A glyph at source (10, 8), 5 by 8, drawn at (20, 30) clips to (20, 30, 5,
	 * 8) and places the sheet at (10, 22). The previous clip is restored afterwards.
	 */
	private void drawClippedImage(Graphics g, int imageId, int x, int y,
			int srcX1, int srcY1, int srcX2, int srcY2) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		int clipW = srcX2 - srcX1;
		int clipH = srcY2 - srcY1;
		// Anything starting at or beyond the right edge is not drawn.
		if (x < screenWidth) {
			if (clipW > screenWidth) {
				clipW = screenWidth;
			}
			g.setClip(x, y, clipW, clipH);
			g.drawImage(images[imageId], x - srcX1, y - srcY1, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(oldX, oldY, oldW, oldH);
	}

	/**
	 * An interrupted sleep simply ends early.
	 */
	public static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The record is every script variable as an int, then the scene number and the sound flag.
	 * With 20 variables that is 20*4+4+1 = 85 bytes, and loadGame reads it back in the same order.
	 */
	public void saveGame() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		RecordStore store = null;
		try {
			for (int i = 0; i < scriptRunner.variableCount; i++) {
				dos.writeInt(scriptRunner.variables[i]);
			}
			dos.writeInt(sceneId);
			dos.writeBoolean(soundEnabled);
			saveData = bos.toByteArray();
		} catch (IOException e) {
		} finally {
			try {
				dos.close();
			} catch (IOException e2) {
			}
			bos = null;
			dos = null;
		}
		try {
			store = RecordStore.openRecordStore(saveStoreName, true);
			// The first record added to a store gets id 1, so later saves overwrite that record.
			if (store.getNumRecords() == 0) {
				store.addRecord(saveData, 0, saveData.length);
			} else {
				store.setRecord(1, saveData, 0, saveData.length);
			}
			store.closeRecordStore();
			store = null;
		} catch (RecordStoreException e3) {
		} catch (Exception e4) {
		}
		// store is still set only when an exception came after opening, so the store is closed on
		// that path as well.
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e5) {
			}
		}
		bos = null;
		dos = null;
		collectGarbage();
	}

	/**
	 * Returns true whenever saveData holds bytes, including bytes from an earlier call. A short
	 * record stops parsing at the first missing field, keeps the current values of later fields,
	 * and still returns true. With readVariables false, the variables are read past without being
	 * applied.
	 */
	private boolean loadGame(boolean readVariables) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(saveStoreName, true);
			if (recordStore.getNumRecords() != 0) {
				saveData = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException re) {
			re.printStackTrace();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if (saveData == null) {
			return false;
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(saveData);
		DataInputStream dis = new DataInputStream(bis);
		try {
			for (int i = 0; i < scriptRunner.variableCount; i++) {
				if (readVariables) {
					scriptRunner.variables[i] = dis.readInt();
				} else {
					dis.readInt();
				}
			}
			sceneId = dis.readInt();
			soundEnabled = dis.readBoolean();
			dis.close();
			dis = null;
			bis = null;
		} catch (IOException e2) {
			dis = null;
		} finally {
			dis = null;
			bis = null;
		}
		collectGarbage();
		return true;
	}

	/**
	 * Copies a resource one byte at a time and returns null on a read error. A missing resource
	 * leaves in null, and the resulting NullPointerException is not caught here.
	 */
	public byte[] readResource(String path) {
		InputStream in = this.getClass().getResourceAsStream(path);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int i = 0;
		try {
			while (true) {
				i = in.read();
				if (i == -1) {
					break;
				}
				bos.write(i);
			}
		} catch (IOException err) {
			err.printStackTrace();
			try {
				bos.close();
				bos = null;
			} catch (IOException err2) {
				err2.printStackTrace();
			}
			return null;
		}
		try {
			in.close();
			in = null;
		} catch (IOException err) {
			err.printStackTrace();
		}
		byte[] b = bos.toByteArray();
		try {
			bos.close();
			bos = null;
		} catch (IOException err) {
			err.printStackTrace();
		}
		in = null;
		bos = null;
		collectGarbage();
		return b;
	}

	/**
	 * Maps substrings of the platform property to platformId 1 to 3, and otherwise to 4. The value
	 * selects the key scheme that the direction and fire tests use.
	 */
	private int detectPlatform() {
		int platform = 0;
		if (platformName.indexOf("3660") != -1) {
			platform = 2;
		} else if (platformName.indexOf("3650") != -1) {
			platform = 1;
		} else if (platformName.indexOf("7650") != -1) {
			platform = 3;
		} else if (platformName.indexOf("") != -1) {
			platform = 4;
		}
		return platform;
	}
}
