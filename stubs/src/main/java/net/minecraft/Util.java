// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft;

import standin.server.Output;

import java.io.File;

public class Util {
    /** The operating system the game runs on. */
    public static final class OS {
        /** Opens the file or folder in the system's file browser; the stand-in has none and prints its path. */
        public void m_137644_(File file) {
            Output.println("Open: " + file.getAbsolutePath());
        }
    }

    private static final OS PLATFORM = new OS();

    public static OS m_137581_() {
        return PLATFORM;
    }
}
