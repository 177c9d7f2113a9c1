// Part of the stand-in server: the host's own console commands (cast, tick, summon, give, ...).
package standin.server;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HostCommands {
    /** A console command of the host: gets the words after its name, returns what it prints. */
    @FunctionalInterface
    public interface Handler {
        String run(StandInServer server, List<String> args) throws Exception;
    }

    private record Entry(String usage, Handler handler) {
    }

    private static final Map<String, Entry> COMMANDS = new TreeMap<>();

    private HostCommands() {
    }

    public static void register(String name, String usage, Handler handler) {
        COMMANDS.put(name, new Entry(usage, handler));
    }

    static Handler find(String name) {
        Entry e = COMMANDS.get(name);
        return e == null ? null : e.handler;
    }

    static String help() {
        StringBuilder sb = new StringBuilder("Host commands:\n");
        COMMANDS.forEach((name, e) -> sb.append("  ").append(name).append(e.usage.isEmpty() ? "" : " " + e.usage).append('\n'));
        sb.append("Any other line runs as a game command (e.g. spelllibrary pending).");
        return sb.toString();
    }
}
