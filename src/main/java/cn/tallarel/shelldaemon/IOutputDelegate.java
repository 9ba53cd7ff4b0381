/*
 * Callback that receives one chunk of output text per call.
 */
package cn.tallarel.shelldaemon;

public interface IOutputDelegate {
	void output(String data);
}
