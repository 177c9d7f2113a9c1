// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

/** The client's sound player: records the sounds it would play, in order. */
public class SoundManager {
    private final List<String> played = new ArrayList<>();

    public void play(String soundId) {
        // Only records; plays nothing.
        played.add(soundId);
    }

    public List<String> played() {
        return played;
    }
}
