// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client;

/** A named key binding: presses are counted until the game consumes them. */
public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String name() {
        return name;
    }

    /** One press of the key, as the keyboard handler records it. */
    public void click() {
        clickCount++;
    }

    /** True once for each press not yet consumed. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
