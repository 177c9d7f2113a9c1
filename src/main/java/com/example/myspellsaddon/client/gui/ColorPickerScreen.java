/*
 * A modal HSV colour picker: the user sets a colour from a saturation/value square, a hue strip, a
 * hex field or a 4-by-3 swatch grid, and sees new and old previews side by side. Hue, saturation
 * and value live in three floats. Every input writes those floats, and rgb() packs them back into
 * RGB for drawing, for the hex text and for Done. Done hands that RGB to onPick and then passes
 * parent to the client; Cancel passes parent without calling onPick. Layout origins are computed
 * in the widget setup method, so they must be set before any input handling or drawing.
 */
package com.example.myspellsaddon.client.gui;

import java.awt.Color;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A quick color picker: a saturation/value box, a hue strip, a hex field
 * (type {@code #RRGGBB}), quick-pick swatches, and a new-vs-old preview.
 */
public class ColorPickerScreen extends Screen {
    private static final int SQUARE = 150;
    private static final int HUE_WIDTH = 14;
    private static final int GAP = 8;
    private static final int PANEL_PAD = 10;

    /**
     * Quick-pick colours as 0xRRGGBB; index i sits in column i % 4 and row i / 4 of the grid.
     */
    private static final int[] SWATCHES = {
            0xFFFFFF, 0xFF3030, 0xFF9020, 0xFFE040,
            0x50E050, 0x30E0C0, 0x40A0FF, 0x3050FF,
            0xA050FF, 0xFF50C0, 0x808080, 0x101010
    };

    private final Screen parent;
    private final IntConsumer onPick;
    /**
     * Masked to 24 bits so an alpha byte in the caller's value cannot leak into the Old preview or
     * the comparison with new picks.
     */
    private final int original;

    // HSV working state — stored explicitly so hue survives a black/grey pick.
    private float hue;
    private float sat;
    private float val;

    /** 0 = none, 1 = square drag, 2 = hue drag. */
    private int dragging;
    private EditBox hexBox;
    /**
     * Raised while syncHex writes the field, so any responder call caused by that write returns
     * before re-parsing the text.
     */
    private boolean updatingHex;

    /**
     * Top-left of the saturation/value square; every hit test and draw call is offset from here.
     */
    private int left;
    private int top;

    /**
     * Hue starts at 0, so a grey or black initial colour opens with a red hue.
     */
    public ColorPickerScreen(Screen parent, Component title, int initialRgb, IntConsumer onPick) {
        super(title);
        this.parent = parent;
        this.onPick = onPick;
        this.original = initialRgb & 0xFFFFFF;
        setRgb(this.original);
    }

    private int panelWidth() {
        // 10*2 + 150 + 8 + 14 + 8 + 70 = 270 pixels.
        return PANEL_PAD * 2 + SQUARE + GAP + HUE_WIDTH + GAP + 70;
    }

    private int panelHeight() {
        // 10*2 + 18 title + 150 + 8 + 14 + 8 + 20 = 238 pixels.
        return PANEL_PAD * 2 + 18 + SQUARE + GAP + HUE_WIDTH + GAP + 20;
    }

    @Override
    protected void m_7856_() {
        // Centres the panel, then steps inside its padding and, vertically, below the 18-pixel
        // title row.
        left = (this.f_96543_ - panelWidth()) / 2 + PANEL_PAD;
        top = (this.f_96544_ - panelHeight()) / 2 + PANEL_PAD + 18;

        int infoX = left + SQUARE + GAP + HUE_WIDTH + GAP;
        hexBox = new ThemedEditBox(this.f_96547_, infoX, top + 58, 70, 16, Component.m_237113_("Hex"));
        hexBox.m_94199_(7);
        // Accepts an optional leading # and up to six hex digits, so partial input such as "#3f"
        // can be typed.
        hexBox.m_94153_(s -> s.matches("#?[0-9a-fA-F]{0,6}"));
        hexBox.m_94151_(s -> {
            if (updatingHex) return;
            String hex = s.startsWith("#") ? s.substring(1) : s;
            // Only a complete six-digit value is applied; shorter text leaves the colour
            // unchanged.
            if (hex.length() == 6) {
                try {
                    setRgb(Integer.parseInt(hex, 16));
                } catch (NumberFormatException ignored) {
                }
            }
        });
        this.m_142416_(hexBox);
        syncHex();

        // Buttons share the row just under the current-colour strip, two 73-pixel buttons with a
        // 4-pixel gap.
        int btnY = top + SQUARE + GAP + HUE_WIDTH + GAP;
        int btnW = 73;
        this.m_142416_(ThemedButton.themed(Component.m_237113_("Done"), b -> {
                    onPick.accept(rgb());
                    this.f_96541_.m_91152_(parent);
                }).style(ThemedButton.Style.PRIMARY).bounds(left, btnY, btnW, 20).build());
        this.m_142416_(ThemedButton.themed(Component.m_237113_("Cancel"), b -> m_7379_())
                .bounds(left + btnW + 4, btnY, btnW, 20).build());
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    private int rgb() {
        return Mth.m_14169_(hue, sat, val) & 0xFFFFFF;
    }

    private void setRgb(int rgb) {
        // Splits 0xRRGGBB into bytes; for example 0x40A0FF gives r=64, g=160, b=255.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        float[] hsv = Color.RGBtoHSB(r, g, b, null);
        // For grey or black, saturation or value is 0 and the computed hue is meaningless, so the
        // previous hue is kept; picking 0x808080 then dragging saturation up restores the old hue.
        if (hsv[1] > 0 && hsv[2] > 0) {
            hue = hsv[0]; // keep last hue on achromatic picks
        }
        sat = hsv[1];
        val = hsv[2];
    }

    private void syncHex() {
        // Returns when the field has not been created yet.
        if (hexBox == null) return;
        updatingHex = true;
        hexBox.m_94144_(String.format(Locale.ROOT, "#%06X", rgb()));
        updatingHex = false;
    }

    private boolean inSquare(double x, double y) {
        return x >= left && x < left + SQUARE && y >= top && y < top + SQUARE;
    }

    private boolean inHue(double x, double y) {
        int hx = left + SQUARE + GAP;
        return x >= hx && x < hx + HUE_WIDTH && y >= top && y < top + SQUARE;
    }

    private void dragTo(double x, double y) {
        if (dragging == 1) {
            // Maps pixel offsets 0..149 to 0..1; with x = left + 149 saturation is 1, and y = top
            // gives value 1.
            sat = (float) Mth.m_14008_((x - left) / (SQUARE - 1), 0.0, 1.0);
            val = (float) Mth.m_14008_(1.0 - (y - top) / (SQUARE - 1), 0.0, 1.0);
            syncHex();
        } else if (dragging == 2) {
            // Capped just below 1 so dragging to the bottom of the strip keeps the hue and its
            // marker at the bottom instead of jumping to 0 at the top.
            hue = (float) Mth.m_14008_((y - top) / (SQUARE - 1), 0.0, 0.9999);
            syncHex();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the primary button starts a drag or picks a swatch; others go to the default
        // handling.
        if (button == 0) {
            if (inSquare(mouseX, mouseY)) {
                dragging = 1;
                dragTo(mouseX, mouseY);
                return true;
            }
            if (inHue(mouseX, mouseY)) {
                dragging = 2;
                dragTo(mouseX, mouseY);
                return true;
            }
            int infoX = left + SQUARE + GAP + HUE_WIDTH + GAP;
            for (int i = 0; i < SWATCHES.length; i++) {
                // Same grid as the drawing code: for i = 5, sx = infoX + 18 and sy = top + 100, a
                // 16-pixel cell on an 18-pixel pitch.
                int sx = infoX + (i % 4) * 18;
                int sy = top + 82 + (i / 4) * 18;
                if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) {
                    setRgb(SWATCHES[i]);
                    syncHex();
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Once a drag starts in one region it follows the pointer anywhere, and dragTo clamps the
        // result.
        if (dragging != 0) {
            dragTo(mouseX, mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends a drag.
        dragging = 0;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        // The panel origin undoes the padding and title offsets added to left and top.
        int panelX = left - PANEL_PAD, panelY = top - PANEL_PAD - 18;
        g.m_280509_(panelX, panelY, panelX + panelWidth(), panelY + panelHeight(), 0xF0101418);
        g.m_280637_(panelX, panelY, panelWidth(), panelHeight(), 0xFF454B52);
        g.m_280430_(this.f_96547_, this.f_96539_, left, top - 14, 0xFFFFFFFF);

        // Saturation/value square: saturation across x, value down y.
        for (int sx = 0; sx < SQUARE; sx++) {
            int col = 0xFF000000 | Mth.m_14169_(hue, sx / (float) (SQUARE - 1), 1f);
            g.m_280024_(left + sx, top, left + sx + 1, top + SQUARE, col, 0xFF000000);
        }
        // Cursor ring.
        int scx = left + Math.round(sat * (SQUARE - 1));
        // The ring marks the current saturation/value using the same 0..149 scale as dragTo.
        int scy = top + Math.round((1f - val) * (SQUARE - 1));
        // Black on bright colours, white on dark ones, so the ring stays visible.
        g.m_280637_(scx - 3, scy - 3, 7, 7, val > 0.5f ? 0xFF000000 : 0xFFFFFFFF);

        // Hue strip.
        int hx = left + SQUARE + GAP;
        for (int hy = 0; hy < SQUARE; hy++) {
            // Hue steps by 1/150 per row, from 0 at the top to 149/150 at the bottom.
            int col = 0xFF000000 | Mth.m_14169_(hy / (float) SQUARE, 1f, 1f);
            g.m_280509_(hx, top + hy, hx + HUE_WIDTH, top + hy + 1, col);
        }
        int hyc = top + Math.round(hue * (SQUARE - 1));
        g.m_280637_(hx - 2, hyc - 2, HUE_WIDTH + 4, 5, 0xFFFFFFFF);

        // Preview + swatches to the right.
        int infoX = hx + HUE_WIDTH + GAP;
        g.m_280488_(this.f_96547_, "New", infoX, top, 0xFF9AA4AF);
        // The New preview redraws from the working HSV every frame, so it tracks drags and hex
        // typing at once.
        g.m_280509_(infoX + 30, top, infoX + 70, top + 22, 0xFF000000 | rgb());
        g.m_280488_(this.f_96547_, "Old", infoX, top + 28, 0xFF9AA4AF);
        g.m_280509_(infoX + 30, top + 26, infoX + 70, top + 48, 0xFF000000 | original);
        g.m_280637_(infoX + 30, top, 40, 48, 0xFF454B52);
        for (int i = 0; i < SWATCHES.length; i++) {
            int sx = infoX + (i % 4) * 18;
            int sy = top + 82 + (i / 4) * 18;
            g.m_280509_(sx, sy, sx + 16, sy + 16, 0xFF000000 | SWATCHES[i]);
            g.m_280637_(sx, sy, 16, 16, 0xFF454B52);
        }

        // Current colour strip under the square and hue strip.
        g.m_280509_(left, top + SQUARE + GAP, left + SQUARE + GAP + HUE_WIDTH, top + SQUARE + GAP + HUE_WIDTH, 0xFF000000 | rgb());

        // Called last so the hex field and buttons draw over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
