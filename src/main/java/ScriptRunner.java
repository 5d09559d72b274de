import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Runs the game's script (Data/Script.sqc): plain text, one instruction a line.
 *   variables N      how many variables the script keeps (and a save holds)
 *   @Name            starts the section Name
 *   C A B ...        listener command C with its numbers
 *   set V N          variable V becomes N
 *   if X = N K       when X is not N, skip the next K lines (! in place of = tests "is not");
 *                    X is vI (variable I), a or b (the two numbers runWith passes)
 * Blank lines and lines that start with # are passed over.
 */
public class ScriptRunner {
	public static Listener listener;
	public int[] variables;
	public int variableCount;
	private Hashtable sections = new Hashtable();

	private static final int SET = -1;
	private static final int IF = -2;

	public ScriptRunner(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path);
		Vector section = null;
		StringBuffer line = new StringBuffer();
		int c;
		do {
			c = in.read();
			if (c != -1 && c != '\n') {
				if (c != '\r') {
					line.append((char) c);
				}
				continue;
			}
			String text = line.toString().trim();
			line.setLength(0);
			if (text.length() == 0 || text.charAt(0) == '#') {
				continue;
			}
			if (text.charAt(0) == '@') {
				section = new Vector();
				sections.put(text.substring(1), section);
			} else if (text.startsWith("variables ")) {
				variableCount = Integer.parseInt(text.substring(10).trim());
				variables = new int[variableCount];
			} else {
				section.addElement(parse(text));
			}
		} while (c != -1);
		in.close();
	}

	private static int[] parse(String text) {
		int[] op = new int[6];
		int count = 0;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			start = end + 1;
			if (word.length() == 0) {
				continue;
			}
			if (word.equals("set")) {
				op[count] = SET;
			} else if (word.equals("if")) {
				op[count] = IF;
			} else if (word.equals("a")) {
				op[count] = -1;
			} else if (word.equals("b")) {
				op[count] = -2;
			} else if (word.equals("=")) {
				op[count] = 0;
			} else if (word.equals("!")) {
				op[count] = 1;
			} else if (word.charAt(0) == 'v') {
				op[count] = Integer.parseInt(word.substring(1));
			} else {
				op[count] = Integer.parseInt(word);
			}
			count++;
		}
		return op;
	}

	public void attach(Listener commandListener) {
		listener = commandListener;
	}

	public void reset() {
		for (int i = 0; i < variableCount; i++) {
			variables[i] = 0;
		}
	}

	public void run(String name) {
		runWith(name, 0, 0);
	}

	// A section that the script lacks runs nothing. Each run keeps its own place and numbers,
	// so a section that a command starts from inside another leaves the outer one whole.
	public void runWith(String name, int a, int b) {
		Vector section = (Vector) sections.get(name);
		if (section == null) {
			return;
		}
		for (int line = 0; line < section.size(); line++) {
			int[] op = (int[]) section.elementAt(line);
			if (op[0] == SET) {
				variables[op[1]] = op[2];
			} else if (op[0] == IF) {
				int value = op[1] == -1 ? a : op[1] == -2 ? b : variables[op[1]];
				if ((value == op[3]) == (op[2] == 1)) {
					line += op[4];
				}
			} else {
				listener.executeCommand(op[0], op[1], op[2], op[3], op[4], op[5]);
			}
		}
	}
}
