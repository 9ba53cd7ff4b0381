package cn.tallarel.shelldaemon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * One long-lived shell ("su" for a root shell, else "sh") that runs commands one at a time, in call
 * order. Watchers get each command's output and exit code under that command.
 */
public class ShellDaemon {
	/**
	 * Echoed with the exit code after each command to find its end; it never reaches a watcher.
	 */
	private static final String END_MARKER = "shelldaemon_end_of_command:";
	private final List<IOutputWatcher> watchers;
	private final Object commandLock = new Object();
	private final StringBuilder pending = new StringBuilder();
	private Process process;
	private Writer stdin;
	private volatile String command;
	private Integer exitCode;
	private boolean ended;

	private ShellDaemon(Builder builder) {
		watchers = builder.watchers;
		try {
			process = new ProcessBuilder(builder.rootShell ? "su" : "sh")
					.redirectErrorStream(builder.mergeErrorOutput).start();
		} catch (IOException e) {
			ended = true;
			return;
		}
		stdin = new OutputStreamWriter(process.getOutputStream());
		startReader(process.getInputStream(), new IOutputDelegate() {
			@Override
			public void output(String data) {
				onStdout(data);
			}
		});
		if (!builder.mergeErrorOutput) {
			startReader(process.getErrorStream(), new IOutputDelegate() {
				@Override
				public void output(String data) {
					for (IOutputWatcher watcher : watchers) {
						watcher.onStderr(command, data);
					}
				}
			});
		}
		Thread waiter = new Thread() {
			@Override
			public void run() {
				try {
					process.waitFor();
				} catch (InterruptedException e) {
				}
				synchronized (ShellDaemon.this) {
					ended = true;
					ShellDaemon.this.notifyAll();
				}
			}
		};
		waiter.setDaemon(true);
		waiter.start();
	}

	private static void startReader(InputStream stream, IOutputDelegate delegate) {
		OutputReader reader = new OutputReader(new BufferedReader(new InputStreamReader(stream)), delegate);
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Runs the command in a new shell and blocks until it ends. A shell that can't be started
	 * gives -1.
	 */
	public static int executeForExitCode(boolean root, String command) {
		ShellDaemon shell = new Builder().setRootShell(root).setMergeErrorOutput(true).build();
		int code = shell.execute(command);
		if (shell.stdin != null) {
			try {
				shell.stdin.close();
			} catch (IOException e) {
			}
		}
		return code;
	}

	/**
	 * Runs the command and returns its exit code once it has finished; -1 when the shell is gone.
	 */
	public int execute(String command) {
		synchronized (commandLock) {
			for (IOutputWatcher watcher : watchers) {
				watcher.onCommand(command, command);
			}
			int code = run(command);
			for (IOutputWatcher watcher : watchers) {
				watcher.onFinish(command, code);
			}
			return code;
		}
	}

	private synchronized int run(String command) {
		this.command = command;
		exitCode = null;
		try {
			if (ended) {
				return -1;
			}
			stdin.write(command + "\necho " + END_MARKER + "$?\n");
			stdin.flush();
			while (exitCode == null && !ended) {
				wait();
			}
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
		// A command that ends the shell leaves no marker: the shell's own exit code stands for it.
		return exitCode != null ? exitCode : process.exitValue();
	}

	/**
	 * Passes on whole lines only, so that a marker split across reads is still found.
	 */
	private synchronized void onStdout(String data) {
		pending.append(data);
		StringBuilder output = new StringBuilder();
		int end;
		while ((end = pending.indexOf("\n")) >= 0) {
			String line = pending.substring(0, end + 1);
			pending.delete(0, end + 1);
			int marker = line.indexOf(END_MARKER);
			if (marker < 0) {
				output.append(line);
			} else {
				// Output whose last line had no line break stands before the marker.
				output.append(line, 0, marker);
				exitCode = Integer.valueOf(line.substring(marker + END_MARKER.length()).trim());
			}
		}
		if (output.length() > 0) {
			for (IOutputWatcher watcher : watchers) {
				watcher.onStdout(command, output.toString());
			}
		}
		notifyAll();
	}

	public static class Builder {
		private boolean rootShell;
		private boolean mergeErrorOutput;
		private final List<IOutputWatcher> watchers = new ArrayList<>();

		public Builder setRootShell(boolean rootShell) {
			this.rootShell = rootShell;
			return this;
		}

		public Builder setMergeErrorOutput(boolean mergeErrorOutput) {
			this.mergeErrorOutput = mergeErrorOutput;
			return this;
		}

		public Builder addWatcher(IOutputWatcher watcher) {
			watchers.add(watcher);
			return this;
		}

		public ShellDaemon build() {
			return new ShellDaemon(this);
		}
	}
}
