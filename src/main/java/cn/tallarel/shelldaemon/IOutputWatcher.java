/*
 * Callbacks for a command's stdout, stderr, command text and exit code.
 */
package cn.tallarel.shelldaemon;

public interface IOutputWatcher {
	
	void onStdout(String command, String data);
	
	void onStderr(String command, String data);

	void onCommand(String command, String data);

	void onFinish(String command, int code);
}
