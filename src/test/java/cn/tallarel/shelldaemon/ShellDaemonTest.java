/*
 * Runs ShellDaemon and its OutputReader through whole command runs. A recorder watcher appends one
 * "command kind data" string per callback. The resulting list shows both the order of events and
 * which command each piece of output was filed under. stdout events are ordered with their
 * command's finish, but stderr events are not. For that reason, stderr is checked by polling.
 */
package cn.tallarel.shelldaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShellDaemonTest {
    /**
     * Synchronized because watchers are called from the daemon's reader threads while the test
     * thread reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final IOutputWatcher recorder = new IOutputWatcher() {
        @Override
        public void onStdout(String command, String data) {
            events.add(command + " stdout " + data);
        }

        @Override
        public void onStderr(String command, String data) {
            events.add(command + " stderr " + data);
        }

        @Override
        public void onCommand(String command, String data) {
            events.add(command + " command " + data);
        }

        @Override
        public void onFinish(String command, int code) {
            events.add(command + " finish " + code);
        }
    };

    @Test
    public void commandsRunInOrderAndReportUnderTheirOwnName() throws InterruptedException {
        ShellDaemon shell = new ShellDaemon.Builder().setRootShell(true).setMergeErrorOutput(false)
                .addWatcher(recorder).build();
        shell.execute("cat /sys/class/power_supply/battery/temp");
        // printf leaves no line break, so "partial" arrives on the marker's line. The daemon cuts
        // it off before the marker and reports it alone. (exit 3) sets $? to 3.
        shell.execute("printf partial; (exit 3)");
        assertEquals(Arrays.asList(
                "cat /sys/class/power_supply/battery/temp command cat /sys/class/power_supply/battery/temp",
                "cat /sys/class/power_supply/battery/temp stdout 325\n",
                "cat /sys/class/power_supply/battery/temp finish 0",
                "printf partial; (exit 3) command printf partial; (exit 3)",
                "printf partial; (exit 3) stdout partial",
                "printf partial; (exit 3) finish 3"), events);

        // stderr has its own stream, which may come in after the command has finished
        shell.execute("echo oops >&2");
        // stderr has no end marker, so the test polls for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (!events.contains("echo oops >&2 stderr oops\n")) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void executeForExitCodeGivesTheCommandsCode() {
        assertEquals(0, ShellDaemon.executeForExitCode(true, "ls /data/data/"));
        // Any nonzero code passes, since ls picks its own failure code.
        assertNotEquals(0, ShellDaemon.executeForExitCode(true, "ls /data/missing/"));
        // a command that ends the shell leaves the shell's own exit code
        assertEquals(4, ShellDaemon.executeForExitCode(false, "exit 4"));
    }

    @Test
    public void readerStopsAtTheEndOfItsStream() throws InterruptedException {
        // The input has no trailing line break, so the reader must still deliver "last" when the
        // stream ends and then stop.
        OutputReader reader = new OutputReader(new BufferedReader(new StringReader("last")), events::add);
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertEquals(Arrays.asList("last"), events);
    }
}
