// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector4f;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws on the screen. The stand-in draws nothing: it records each call (what, where, in which
 * colour) with its position moved by the current pose, in order.
 */
public class GuiGraphics {
    /** One recorded draw call; text is null for plain fills. */
    public record Draw(String kind, String text, int x, int y, int x2, int y2, int color) {
        @Override
        public String toString() {
            return kind + (text != null ? " \"" + text + "\"" : "") + " at " + x + "," + y
                    + (kind.startsWith("fill") || kind.equals("outline") ? " to " + x2 + "," + y2 : "")
                    + String.format(" #%08X", color);
        }
    }

    private final PoseStack pose = new PoseStack();
    private final List<Draw> draws = new ArrayList<>();

    /** Everything drawn so far, in order. */
    public List<Draw> draws() {
        return draws;
    }

    /** The texts drawn so far, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Draw d : draws) if (d.text() != null) out.add(d.text());
        return out;
    }

    /** The GUI's size (a 1920 by 1080 window at GUI scale 2): its width, then its height. */
    public int m_280182_() {
        return 960;
    }

    public int m_280206_() {
        return 540;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    private void record(String kind, String text, int x, int y, int x2, int y2, int color) {
        Vector4f a = pose.m_85850_().m_252922_().transform(new Vector4f(x, y, 0, 1));
        Vector4f b = pose.m_85850_().m_252922_().transform(new Vector4f(x2, y2, 0, 1));
        draws.add(new Draw(kind, text, Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y), color));
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        record("fill", null, Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    /** A one-pixel frame around the box. */
    public void m_280637_(int x, int y, int width, int height, int color) {
        record("outline", null, x, y, x + width, y + height, color);
    }

    public void m_280024_(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        // The bottom colour is dropped; the real call blends from the top colour to the bottom
        // one.
        record("fillGradient", null, x1, y1, x2, y2, colorTop);
    }

    /** Draws a string; returns the x just past its end. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // Null text returns x here; the real method returns 0.
        if (text == null) return x;
        record("text", text, x, y, x + font.m_92895_(text), y + font.f_92710_, color);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text, x, y, color, shadow);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return m_280488_(font, text, x, y, color);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280056_(font, text.text(), x, y, color, true);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        m_280137_(font, text, centerX, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        m_280653_(font, text, centerX, y, color);
    }

    /** An item's 16 by 16 icon. */
    public void m_280480_(ItemStack stack, int x, int y) {
        record("item", String.valueOf(stack), x, y, x + 16, y + 16, 0xFFFFFFFF);
    }
}
