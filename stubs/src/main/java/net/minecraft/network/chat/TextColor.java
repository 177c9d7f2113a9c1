// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.network.chat;

public final class TextColor {
    private final int value;

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb);
    }

    public static TextColor fromRgb(int rgb) {
        return m_131266_(rgb);
    }

    public int getValue() {
        return value;
    }
}
