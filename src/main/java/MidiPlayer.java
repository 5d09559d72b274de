import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the game's music, a MIDI resource, through MMAPI.
public class MidiPlayer {
	static Player player;

	// Frees the player that an earlier MidiPlayer left.
	public void init() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// Readies the tune at path; slot is the tune's number (the game has one, 0).
	public void load(String path, int slot) throws Exception {
		player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
		player.realize();
		player.prefetch();
		player.setLoopCount(-1);
	}

	public static void play() throws Exception {
		player.start();
	}

	public static void stop() throws Exception {
		player.stop();
	}

	// Plays the tune again from its start; a negative count loops it without end.
	public static void playLoop(int count) throws Exception {
		player.stop();
		player.setMediaTime(0);
		player.setLoopCount(count < 0 ? -1 : count);
		player.start();
	}
}
