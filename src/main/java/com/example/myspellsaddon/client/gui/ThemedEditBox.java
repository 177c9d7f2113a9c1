/*
 * A text field that paints a dark fill behind the stock EditBox drawing and then a 2-pixel border
 * whose colour shows focus, hover or idle state.
 */
package com.example.myspellsaddon.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * A text field with the same plain-colour outline treatment as our themed buttons.
 */
public class ThemedEditBox extends EditBox {
    private static final int BORDER_IDLE = 0xFF7A2020;
    private static final int BORDER_HOVER = 0xFFC23B3B;
    private static final int BORDER_FOCUSED = 0xFF3FA34D;
    private static final int FILL = 0xFF140A0C;

    public ThemedEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Nothing at all is drawn when this check returns false.
        if (!this.m_94213_()) {
            return;
        }
        int x = this.m_252754_();
        int y = this.m_252907_();
        int w = this.m_5711_();
        int h = this.m_93694_();

        // The fill goes down first and reaches 1 pixel past the bounds, so the inherited drawing
        // lands on top of it.
        graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, FILL);
        super.m_87963_(graphics, mouseX, mouseY, partialTick);

        // Focus takes priority over hover.
        int border = this.m_93696_() ? BORDER_FOCUSED : this.m_274382_() ? BORDER_HOVER : BORDER_IDLE;
        // Top, bottom, left and right strips, each 2 pixels thick and straddling the box edge by
        // one pixel on each side.
        graphics.m_280509_(x - 1, y - 1, x + w + 1, y + 1, border);
        graphics.m_280509_(x - 1, y + h - 1, x + w + 1, y + h + 1, border);
        graphics.m_280509_(x - 1, y + 1, x + 1, y + h - 1, border);
        graphics.m_280509_(x + w - 1, y + 1, x + w + 1, y + h - 1, border);
    }
}
