// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;

/**
 * The game font, measured plainly: a character is 6 pixels wide (with its spacing), the narrow
 * ones less, as in the default font; a line is 9 pixels tall.
 */
public class Font {
    public final int f_92710_ = 9;

    private static int charWidth(char c) {
        return switch (c) {
            case 'i', '.', ',', ':', ';', '!', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 't', 'I', ' ', '[', ']', '(', ')', '{', '}', '"' -> 4;
            case 'f', 'k', '<', '>', '*' -> 5;
            default -> 6;
        };
    }

    /**
     * Counts § formatting codes as drawn characters; the real font skips them and measures each
     * glyph.
     */
    public int m_92895_(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) w += charWidth(text.charAt(i));
        return w;
    }

    public int width(String text) {
        return m_92895_(text);
    }

    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    public int width(Component text) {
        return m_92852_(text);
    }

    /** The longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** Splits the text into lines that fit the width, breaking at spaces and newlines where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (m_92895_(rest) > maxWidth) {
                int perLine = Math.max(1, m_92834_(rest, maxWidth).length());
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) cut = perLine;
                lines.add(FormattedCharSequence.m_13714_(rest.substring(0, cut), text.getStyle()));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.m_13714_(rest, text.getStyle()));
        }
        return lines;
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return m_92923_(text, maxWidth);
    }
}
