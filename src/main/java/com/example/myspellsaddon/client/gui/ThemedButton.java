/*
 * A Button subclass that paints itself with one of four colour palettes instead of the stock
 * texture, greys out when inactive, and clips labels that are too wide. Buttons are made through
 * the Builder, which holds the bounds, style, tooltip and an optional right-click action until
 * build(). Left clicks go through the inherited Button handling; the mouse-click override adds the
 * right-click path.
 */
package com.example.myspellsaddon.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * A button for this addon's screens, drawn in plain colours rather than the stock grey
 * widget. It stays a {@link Button} underneath, so vanilla keeps owning clicks, hover, focus,
 * narration and tooltips - only the look is ours.
 */
public class ThemedButton extends Button {
    public enum Style { DEFAULT, PRIMARY, DANGER, ACCENT }

    /**
     * Each style has an idle border, a hover border and an inner fill colour, all with full alpha.
     */
    private record Palette(int borderIdle, int borderHover, int fill) {}

    private static final Palette DEFAULT = new Palette(0xFF7A2020, 0xFFC23B3B, 0xFF241012);
    private static final Palette PRIMARY = new Palette(0xFF3FA34D, 0xFF56C767, 0xFF1F3D25);
    private static final Palette DANGER = new Palette(0xFFB33A3A, 0xFFE04F4F, 0xFF3D1F1F);
    private static final Palette ACCENT = new Palette(0xFF4FA8E0, 0xFF7EC4F2, 0xFF1F3242);
    private static final int BORDER_DISABLED = 0xFF5A5A5A;
    private static final int FILL_DISABLED = 0xFF2A2C2E;

    private final Style style;
    private Runnable onRightClick;

    private ThemedButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, Style style) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.style = style;
    }

    /**
     * Style.DEFAULT falls to the default branch and maps to the DEFAULT palette.
     */
    private Palette palette() {
        return switch (style) {
            case PRIMARY -> PRIMARY;
            case DANGER -> DANGER;
            case ACCENT -> ACCENT;
            default -> DEFAULT;
        };
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A right click (button 1) is handled only when a right-click action is set, the button's
        // two state flags are true and the pointer is inside; otherwise the click goes to the
        // normal Button handling.
        if (button == 1 && onRightClick != null && this.f_93623_ && this.f_93624_ && m_93680_(mouseX, mouseY)) {
            m_7435_(Minecraft.m_91087_().m_91106_());
            onRightClick.run();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.m_252754_();
        int y = this.m_252907_();
        int w = this.m_5711_();
        int h = this.m_93694_();
        Palette palette = palette();
        // Inactive buttons get the grey border regardless of hover; active ones switch to the
        // hover border while hovered.
        int border = !this.f_93623_ ? BORDER_DISABLED
            : m_198029_() ? palette.borderHover() : palette.borderIdle();
        int fill = this.f_93623_ ? palette.fill() : FILL_DISABLED;

        // The fill is drawn 2 pixels inside the border rectangle, which leaves a 2-pixel frame.
        graphics.m_280509_(x, y, x + w, y + h, border);
        graphics.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, fill);

        int textColor = this.f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        Font font = Minecraft.m_91087_().f_91062_;
        // Text is centred using an 8-pixel glyph height; for a 14-pixel button it starts 3 pixels
        // below the top.
        graphics.m_280653_(font, fitText(font, m_6035_(), w), x + w / 2, y + (h - 8) / 2, textColor);
    }

    /** Clips a label that doesn't fit instead of letting it run past the button's edges. */
    private static Component fitText(Font font, Component message, int width) {
        // Keeps 3 pixels of padding per side. Example: a 70-wide button allows 64 pixels, and a
        // longer label is cut to 64 minus the width of "..." before "..." is appended.
        int allowed = Math.max(0, width - 6);
        if (font.m_92852_(message) <= allowed) {
            return message;
        }
        String clipped = font.m_92834_(message.getString(), Math.max(0, allowed - font.m_92895_("...")));
        return Component.m_237113_(clipped + "...");
    }

    /**
     * Starts building a button. Call {@code bounds(...)}, optionally {@code style(...)},
     * {@code tooltip(...)} and {@code onRightClick(...)}, then {@code build()}.
     */
    public static Builder themed(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        /**
         * Without a bounds call, the button is built at 0,0 with the 150 by 20 defaults; without
         * style, it uses DEFAULT.
         */
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private Style style = Style.DEFAULT;
        private Tooltip tooltip;
        private Runnable onRightClick;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder style(Style style) {
            this.style = style;
            return this;
        }

        public Builder tooltip(Component tooltipText) {
            this.tooltip = Tooltip.m_257550_(tooltipText);
            return this;
        }

        /** Right click is invisible to vanilla, so this button has to catch it itself. */
        public Builder onRightClick(Runnable action) {
            this.onRightClick = action;
            return this;
        }

        public ThemedButton build() {
            ThemedButton button = new ThemedButton(x, y, width, height, message, onPress, style);
            // Set after construction because the private constructor takes no right-click action.
            button.onRightClick = onRightClick;
            if (tooltip != null) {
                button.m_257544_(tooltip);
            }
            return button;
        }
    }
}
