/*
 * Checks the parts the jobs rest on, one rule a test. One Phone serves the whole class, and its
 * canvas and view are driven by reflection, while ScriptRunner and Listener come from the test's
 * own class path and run a small test script, so the game's static listener stays untouched.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the jobs rest on: the script runner, texts, keys, saves and the game screen's keys.
public class RulesTest {
	static Phone phone;
	static Object canvas;

	@BeforeClass
	public static void start() throws Exception {
		phone = new Phone();
		canvas = phone.canvas();
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}

	@Test
	public void scriptRunsSectionsTestsAndNestedRuns() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// The test's ScriptRunner, loaded outside Phone, reads rules.sqc, a script of its own.
		final ScriptRunner runner = new ScriptRunner("/rules.sqc");
		runner.attach(new Listener() {
			public int executeCommand(int command, int a, int b, int c, int d, int e) {
				calls.add(command + " " + a);
				if (command == 4) {
					// A command that starts another section from inside a run, as the game's
					// commands do.
					runner.run("Inner");
				}
				return 0;
			}
		});
		assertEquals(2, runner.variableCount);
		runner.runWith("Outer", 7, 8);
		// The outer run carries on after the nested Inner run returns; 1 7 shows only while a is
		// 7, so with a 0 in the second run it drops out.
		assertEquals("[1 10, 4 0, 1 20, 1 7, 1 12]", calls.toString());
		assertArrayEquals(new int[] { 5, 6 }, runner.variables);
		calls.clear();
		runner.runWith("Outer", 0, 9);
		assertEquals("[1 10, 4 0, 1 20, 1 12]", calls.toString());
		calls.clear();
		// A section the script lacks runs nothing.
		runner.run("Look9");
		assertEquals(0, calls.size());
		runner.reset();
		assertArrayEquals(new int[] { 0, 0 }, runner.variables);
	}

	@Test
	public void everyTextIsFoundByItsNumber() throws Exception {
		InputStream in = getClass().getResourceAsStream("/Data/Text.dat");
		// Text.dat holds one text a line, and getString must answer line i for number i.
		String[] texts = new String(in.readAllBytes(), "ISO-8859-1").split("\n");
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], Phone.call(canvas, "getString", i));
		}
		Class<?> game = phone.type("GameCanvas");
		Object index = Phone.get(game, "textIndexData"), data = Phone.get(game, "textData");
		byte[] far = new byte[0x10010];
		System.arraycopy("far\n".getBytes("ISO-8859-1"), 0, far, 0x10005, 4);
		// An index entry's three bytes are an offset high byte first: 1, 0, 5 gives 65536 + 5 =
		// 0x10005, where far begins, and the text ends at its newline.
		Phone.set(game, "textIndexData", new byte[] { 1, 0, 5 });
		Phone.set(game, "textData", far);
		try {
			assertEquals("a text 64 KB into the file", "far", Phone.call(canvas, "getString", 0));
		} finally {
			Phone.set(game, "textIndexData", index);
			Phone.set(game, "textData", data);
		}
	}

	static List<String> wrap(String text, int width) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (StringBuffer line : (StringBuffer[]) Phone.call(canvas, "wrapText", new StringBuffer(text), width, 1)) {
			// NUL characters are dropped so the lines compare as plain text.
			lines.add(line.toString().replace("\0", ""));
		}
		return lines;
	}

	@Test
	public void textIsMeasuredByGlyphsAndWrappedAtWidthAndBackslash() throws Exception {
		// Widths add per glyph in order: in font 1 a 5, b 5, space 4, c 5 make 19.
		assertEquals(5 + 5 + 4 + 5, Phone.call(canvas, "measureText", "ab c", 1));
		assertEquals(7 + 7 + 8 + 7, Phone.call(canvas, "measureText", "ab c", 0));
		assertEquals("[aaaa bbbb , cccc ]", wrap("aaaa bbbb cccc", 50).toString());
		// A word wider than the line, here 12 glyphs of 5 on 30, stays whole on a line of its own.
		assertEquals("[aaaaaaaaaaaa , b ]", wrap("aaaaaaaaaaaa b", 30).toString());
		// A backslash forces a break, which is why addText joins texts with one.
		assertEquals("[ab , cd , ef ]", wrap("ab\\cd ef", 25).toString());
	}

	@Test
	public void keysMapToActions() throws Exception {
		// Codes -1 to -4 give actions 1 to 4; -5 and 90 fire (0); 91 and 48, the 0 key, give 6,
		// back to Menu.select; 35, the # key, gives -1.
		int[][] keys = { { -1, 1 }, { -2, 2 }, { -3, 3 }, { -4, 4 }, { -5, 0 }, { 90, 0 }, { 91, 6 }, { 48, 6 }, { 35, -1 } };
		for (int[] key : keys) {
			assertEquals("key " + key[0], key[1], Phone.call(canvas, "mapKey", key[0]));
		}
	}

	@Test
	public void saveKeepsVariablesSceneAndSound() throws Exception {
		Class<?> game = phone.type("GameCanvas");
		int[] variables = (int[]) Phone.get(phone.script(), "variables");
		variables[0] = 3;
		variables[1] = 4;
		Phone.set(canvas, "sceneId", 1);
		Phone.set(game, "soundEnabled", false);
		Phone.call(canvas, "saveGame");
		variables[0] = 0;
		variables[1] = 0;
		Phone.set(canvas, "sceneId", 0);
		Phone.set(game, "soundEnabled", true);
		// loadGame(false) restores only the scene and the sound switch; the variables come back
		// only with loadGame(true).
		Phone.call(canvas, "loadGame", false);
		assertArrayEquals(new int[] { 0, 0 }, variables);
		assertEquals(1, Phone.get(canvas, "sceneId"));
		assertEquals(false, Phone.get(game, "soundEnabled"));
		Phone.call(canvas, "loadGame", true);
		assertArrayEquals(new int[] { 3, 4 }, variables);
	}

	@Test
	public void gameScreenKeysScrollToTheChoicesAndMoveThem() throws Exception {
		Object view = phone.view();
		Phone.call(view, "open");
		// Sixty words wrap into more lines than the body shows, so the choices start out of sight.
		Phone.call(view, "addText", "word ".repeat(60));
		Phone.call(view, "addChoice", 0, "Look", 40);
		Phone.call(view, "addChoice", 3, "Go", 41);
		int rows = (Integer) Phone.call(view, "bodyRows");
		int first = (Integer) Phone.call(view, "firstChoiceLine");
		for (int i = 0; i < first - rows + 1; i++) {
			// While the first choice stays out of sight, each down key scrolls by one and the
			// highlight stays on choice 0, until that choice reaches the bottom row at first -
			// rows + 1.
			assertNull(Phone.call(view, "hitTest", 2));
			assertEquals(0, Phone.get(view, "selection"));
		}
		assertEquals(first - rows + 1, Phone.get(view, "scrollPos"));
		Phone.call(view, "hitTest", 2);
		// Now the highlight is in sight and moves to choice 1, whose line first + 1 falls off the
		// bottom, so scrollPos follows to first - rows + 2.
		assertEquals(1, Phone.get(view, "selection"));
		assertEquals(first - rows + 2, Phone.get(view, "scrollPos"));
		Phone.call(view, "hitTest", 1);
		Phone.call(view, "hitTest", 1);
		assertEquals(0, Phone.get(view, "selection"));
		// The first up moves the highlight back to 0; the second, with nothing above it, scrolls
		// up by one.
		assertEquals(first - rows + 1, Phone.get(view, "scrollPos"));
		assertArrayEquals(new int[] { 0, 40 }, (int[]) Phone.call(view, "hitTest", 0));
		Phone.call(view, "showMessage", "Hello");
		assertNull(Phone.call(view, "hitTest", 0));
		assertNull(Phone.get(view, "message"));
	}
}
