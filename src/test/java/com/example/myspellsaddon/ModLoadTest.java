package com.example.myspellsaddon;

import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod loads through its main class in the stand-in server, and a console line runs end to end. */
class ModLoadTest {

    @Test
    void modLoadsThroughItsMainClass() throws Exception {
        StandInServer server = StandInServer.start(Path.of("test-run"));
        assertEquals(1, server.loader().mods().size());
        assertTrue(server.loader().mods().get(0) instanceof MySpellsAddon);
    }

    @Test
    void consoleLineRunsEndToEnd() throws Exception {
        StandInServer server = StandInServer.start(Path.of("test-run"));
        long before = server.ticks();
        String out = server.run("tick 3");
        assertEquals(before + 3, server.ticks());
        assertTrue(out.startsWith("Ticked 3"), out);
    }
}
