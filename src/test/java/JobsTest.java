/*
 * Plays the game through Phone as a player does, one test for each feature, and checks the outcome
 * in the game's own fields: the canvas's state number, the scene id, script variables, the game
 * view's choices and message, and the music player's state. Each test builds its own Phone, so
 * every game begins with fresh static state, and stop shuts the host down afterwards. pick and
 * reachCellar build the key runs most tests share; choice ids and text numbers are those the
 * game's script and text file use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

// One test for each thing the game offers a player, each on a game started by the host.
public class JobsTest {
	/**
	 * The value of MMAPI's Player.STARTED, compared with what getState answers for the music
	 * player.
	 */
	static final int STARTED = 400;
	Phone phone;

	/**
	 * Runs after each test, passed or failed, so no host outlives its test.
	 */
	@After
	public void stop() throws Exception {
		if (phone != null) {
			phone.stop();
		}
	}

	Phone start() throws Exception {
		phone = new Phone();
		return phone;
	}

	int menuSelection(String menu) throws Exception {
		// menu names a static Menu field of GameCanvas, such as mainMenu or gameMenu.
		return (Integer) Phone.get(Phone.get(phone.type("GameCanvas"), menu), "selection");
	}

	int playerState() throws Exception {
		return (Integer) Phone.call(Phone.get(phone.type("MidiPlayer"), "player"), "getState");
	}

	boolean soundEnabled() throws Exception {
		return (Boolean) Phone.get(phone.type("GameCanvas"), "soundEnabled");
	}

	String message() throws Exception {
		return (String) Phone.get(phone.view(), "message");
	}

	List<Integer> choiceIds() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object choice : (Vector<?>) Phone.get(phone.view(), "choices")) {
			// A choice is {kind, id}; only the id is kept.
			ids.add(((int[]) choice)[1]);
		}
		return ids;
	}

	// Moves the highlight to the choice with that id, as a player does, and fires.
	void pick(int id) throws Exception {
		int index = choiceIds().indexOf(id);
		assertTrue("no choice " + id, index >= 0);
		// hitTest scrolls rather than moving the highlight while it stands out of sight, so
		// reaching a choice may take more presses than the index difference; 40 bounds the walk.
		for (int i = 0; i < 40 && (Integer) Phone.get(phone.view(), "selection") != index; i++) {
			phone.key((Integer) Phone.get(phone.view(), "selection") < index ? Phone.DOWN : Phone.UP);
		}
		phone.key(Phone.FIRE);
	}

	// Takes the lamp, lights it with a match and goes down to the cellar.
	void reachCellar() throws Exception {
		phone.newGame();
		pick(40);
		// The first fire dismisses the message the lamp choice leaves.
		phone.key(Phone.FIRE);
		pick(46);
		pick(50);
		pick(45);
		phone.key(Phone.FIRE);
		pick(41);
	}

	int sceneId() throws Exception {
		return (Integer) Phone.get(phone.canvas(), "sceneId");
	}

	@Test
	public void startShowsSplashesThenTitle() throws Exception {
		final List<Integer> shown = new ArrayList<Integer>();
		// watch runs from Phone's constructor while it polls the start, so shown is filled before
		// the constructor returns; an index counts once its image is loaded.
		phone = new Phone() {
			@Override
			void watch() throws Exception {
				Object[] images = (Object[]) get(type("GameCanvas"), "images");
				int index = (Integer) get(canvas(), "imageIndex");
				if (!shown.contains(index) && images != null && images[index] != null) {
					shown.add(index);
				}
			}
		};
		// The splashes appear in this order before the title, whose image is 12.
		assertEquals("[8, 9, 10]", shown.toString());
		Object[] images = (Object[]) Phone.get(phone.type("GameCanvas"), "images");
		assertNotNull(images[12]);
		assertEquals("Press a key", phone.text(33));
	}

	@Test
	public void mainMenuMovesPicksAndAsksOnBack() throws Exception {
		start().key(Phone.FIRE);
		// Fire on the title (state 11) opens the main menu, state 3.
		assertEquals(3, phone.state());
		phone.key(Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(1, menuSelection("mainMenu"));
		// Back on the main menu asks first (state 4); fire on the question returns to 3, and fire
		// on the menu then opens state 5, the step newGame passes through.
		phone.key(Phone.RIGHT_SOFTKEY);
		assertEquals(4, phone.state());
		phone.key(Phone.FIRE);
		assertEquals(3, phone.state());
		phone.key(Phone.FIRE);
		assertEquals(5, phone.state());
	}

	@Test
	public void newGameStartsSceneZeroAndStopsMusic() throws Exception {
		start();
		// The title plays the music and starting a game stops it.
		assertEquals(STARTED, playerState());
		phone.newGame();
		assertEquals(1, phone.state());
		assertEquals(0, sceneId());
		assertEquals(phone.text(35), Phone.get(phone.view(), "sceneTitle"));
		assertTrue(choiceIds().contains(40));
		assertTrue(playerState() != STARTED);
	}

	@Test
	public void choicesRunTheirScripts() throws Exception {
		start().newGame();
		pick(39);
		assertEquals(phone.text(56), message());
		// A message takes the next key and goes.
		phone.key(Phone.FIRE);
		assertNull(message());
		pick(41);
		assertEquals(phone.text(58), message());
		phone.key(Phone.FIRE);
		pick(40);
		// Taking the lamp sets variable 0, removes choice 40 and offers 46.
		assertEquals(1, phone.variable(0));
		assertFalse(choiceIds().contains(40));
		assertTrue(choiceIds().contains(46));
		phone.key(Phone.FIRE);
		pick(42);
		// The scene's texts become text 81 alone, and a message shows over them.
		assertTrue(Phone.get(phone.view(), "texts").toString().equals(phone.text(81)));
		assertTrue(message().startsWith("The cat"));
	}

	@Test
	public void itemsAreLookedAtUsedCombinedAndLookedUp() throws Exception {
		start().newGame();
		pick(44);
		// An item opens a list that shows from its top.
		assertEquals(0, Phone.get(phone.view(), "scrollPos"));
		pick(52);
		assertEquals(phone.text(69), message());
		phone.key(Phone.FIRE);
		pick(45);
		pick(48);
		assertEquals(phone.text(64), message());
		phone.key(Phone.FIRE);
		pick(45);
		pick(49);
		assertEquals(phone.text(68), message());
		phone.key(Phone.FIRE);
		pick(40);
		phone.key(Phone.FIRE);
		pick(46);
		pick(50);
		pick(45);
		assertEquals(phone.text(67), message());
		// Lighting the lamp gives text 67 and moves variable 0 to 2, as reachCellar needs.
		assertEquals(2, phone.variable(0));
	}

	@Test
	public void continueResumesTheSavedSceneAfterARestart() throws Exception {
		// The file store writes under user.home, so a temporary home gives this test an empty
		// store and keeps its save from others.
		File home = Files.createTempDirectory("home").toFile();
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			phone = new Phone("--rms", "file");
			// With no save, the game menu starts on its first line.
			assertEquals(0, (int) (Integer) Phone.get(phone.type("GameCanvas"), "gameMenuSelection"));
			reachCellar();
			assertEquals(1, sceneId());
			phone.stop();
			phone = new Phone("--rms", "file");
			phone.key(Phone.FIRE, Phone.FIRE);
			// After the restart the game menu offers continue, its second line, as the highlighted
			// one.
			assertEquals(1, menuSelection("gameMenu"));
			phone.key(Phone.FIRE);
			assertEquals(1, phone.state());
			assertEquals(1, sceneId());
			assertEquals(2, phone.variable(0));
			assertEquals(phone.text(36), Phone.get(phone.view(), "sceneTitle"));
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	public void pauseMenuResumesAndReturnsToTheMainMenu() throws Exception {
		start().newGame();
		phone.key(Phone.RIGHT_SOFTKEY);
		assertEquals(2, phone.state());
		phone.key(Phone.FIRE);
		assertEquals(1, phone.state());
		// From the pause menu the fourth line leads to state 9, and fire there returns to the
		// pause menu.
		phone.key(Phone.RIGHT_SOFTKEY, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(9, phone.state());
		phone.key(Phone.FIRE);
		assertEquals(2, phone.state());
		// A further line picked from the pause menu ends the game and returns to the main menu.
		phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(3, phone.state());
	}

	@Test
	public void aGameLeftFromAnItemMenuContinuesWithItsTexts() throws Exception {
		start().newGame();
		pick(45);
		phone.key(Phone.RIGHT_SOFTKEY, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		// Continuing restores the scene's texts, text 37, not those of the item list open when the
		// game was left.
		phone.key(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(phone.text(37), Phone.get(phone.view(), "texts").toString());
	}

	@Test
	public void soundMenuTogglesTheMusic() throws Exception {
		start().key(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertEquals(6, phone.state());
		phone.key(Phone.FIRE);
		// Fire toggles the music off and then on again, and the player follows each time.
		assertFalse(soundEnabled());
		assertTrue(playerState() != STARTED);
		phone.key(Phone.FIRE);
		assertTrue(soundEnabled());
		assertEquals(STARTED, playerState());
		phone.key(Phone.RIGHT_SOFTKEY);
		assertEquals(3, phone.state());
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		start().key(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(7, phone.state());
		Object help = Phone.get(phone.type("GameCanvas"), "helpMenu");
		// The help text is wrapped into more lines than a screen's worth, so a down key scrolls it
		// by one.
		assertTrue(((Object[]) Phone.get(help, "lines")).length > 5);
		phone.key(Phone.DOWN);
		assertEquals(1, Phone.get(help, "scroll"));
		phone.key(Phone.RIGHT_SOFTKEY, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(8, phone.state());
		phone.key(Phone.RIGHT_SOFTKEY);
		assertEquals(3, phone.state());
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		start().key(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(4, phone.state());
		phone.key(Phone.FIRE);
		assertEquals(3, phone.state());
		// Answering the exit question's first line keeps the game and writes nothing; the second
		// line saves, then clears AdvMain.app.
		assertNull(Phone.get(phone.type("GameCanvas"), "saveData"));
		phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertNull(Phone.get(phone.type("AdvMain"), "app"));
		assertNotNull(Phone.get(phone.type("GameCanvas"), "saveData"));
	}

	@Test
	public void theEndResetsTheGameAndReturnsToTheMenu() throws Exception {
		start();
		reachCellar();
		pick(72);
		phone.key(Phone.FIRE);
		pick(47);
		pick(49);
		// The ending screen is state 12; reaching it already zeroes the variables and returns to
		// scene 0.
		assertEquals(12, phone.state());
		assertEquals(0, phone.variable(0));
		assertEquals(0, sceneId());
		phone.key(Phone.RIGHT_SOFTKEY);
		assertEquals(3, phone.state());
		// Back from the ending restarts the music with the main menu.
		assertEquals(STARTED, playerState());
	}

	@Test
	public void hidingTheGamePausesItAndSilencesIt() throws Exception {
		start().newGame();
		Object app = Phone.get(phone.type("AdvMain"), "app");
		Phone.call(app, "pauseApp");
		// pauseApp may switch the state on another thread, so the test polls for up to about 2.5
		// seconds.
		for (int i = 0; i < 50 && phone.state() != 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(2, phone.state());
		assertFalse(soundEnabled());
		Phone.call(app, "startApp");
		Object display = Phone.get(app, "display");
		// startApp puts the canvas back on the display.
		assertTrue(Phone.call(display, "getCurrent") == phone.canvas());
	}
}
