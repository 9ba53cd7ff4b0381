package cn.tallarel.shelldaemon;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Thread that forwards chunks from one reader to the delegate until cancelled.
 */
class OutputReader extends Thread {
	public static int BUFFER_SIZE = 9182;
	private IOutputDelegate outputDelegate = null;
	private BufferedReader bufferedReader = null;
	private volatile boolean isRunning = false;
	private char[] buffer = new char[OutputReader.BUFFER_SIZE];
	public OutputReader(BufferedReader bufferedReader, IOutputDelegate outputDelegate) {
		this.outputDelegate = outputDelegate;
		this.bufferedReader = bufferedReader;
		isRunning = true;
	}
	public void close() {
		try {
			bufferedReader.close();
		} catch (IOException e) {
		}
	}
	@Override
	public void run() {
		super.run();
		while(isRunning) {
			try {
				// Blocks until data arrives. A chunk holds at most BUFFER_SIZE chars and may end
				// mid-line.
				int readSize = bufferedReader.read(buffer);
				// End of stream (-1) ends the loop; empty reads are skipped, so the delegate never
				// gets an empty string.
				if (readSize > 0) {
					outputDelegate.output(new String(buffer, 0, readSize));
				} else if (readSize < 0) {
					isRunning = false;
				}
			} catch (IOException e) {
				// A closed or broken stream fails on every read.
				isRunning = false;
			}
		}
	}
	/**
	 * Only clears the flag. A thread blocked in read keeps waiting until read returns.
	 */
	public void cancel() {
		synchronized (this) {
			isRunning = false;
			notifyAll();
		}		
	}
	
}
