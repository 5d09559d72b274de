// What ScriptRunner hands each command line of the script to (GameCanvas).
public interface Listener {
	int executeCommand(int command, int arg1, int arg2, int arg3, int arg4, int arg5);
}
