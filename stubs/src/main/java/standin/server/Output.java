// Part of the stand-in server: where chat and command output go while a console line runs.
package standin.server;

import java.io.PrintStream;

public final class Output {
    private static final StringBuilder captured = new StringBuilder();
    private static PrintStream echo;

    private Output() {
    }

    public static synchronized void println(String line) {
        captured.append(line).append('\n');
        if (echo != null) echo.println(line);
    }

    /** What was printed since the last call. */
    public static synchronized String drain() {
        String s = captured.toString();
        captured.setLength(0);
        return s;
    }
}
