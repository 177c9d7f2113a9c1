// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen: a title, a size, and widgets that are drawn in order and get the mouse clicks, key
 * presses and typed characters (typing goes to the focused widget).
 * Each host method is declared under both of the names the mod uses; the one the client calls
 * passes on to the other, which does the work, so an override of either takes part.
 */
public abstract class Screen {
    protected final Component f_96539_;
    protected final Component title;
    public Minecraft f_96541_;
    public Minecraft minecraft;
    public int f_96543_;
    public int width;
    public int f_96544_;
    public int height;
    protected Font f_96547_;
    protected Font font;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
        this.title = title;
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** Opens on the client at the given size: (re)builds the widgets through init. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.minecraft = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.font = minecraft.f_91062_;
        this.f_96543_ = width;
        this.width = width;
        this.f_96544_ = height;
        this.height = height;
        m_232761_();
    }

    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    protected void m_7856_() {
        init();
    }

    protected void init() {
    }

    /** The widgets, in the order they were added. */
    public List<AbstractWidget> m_6702_() {
        return children;
    }

    public List<AbstractWidget> children() {
        return m_6702_();
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        return m_142416_(widget);
    }

    protected void m_169411_(AbstractWidget widget) {
        children.remove(widget);
        if (focused == widget) m_7522_(null);
    }

    protected void removeWidget(AbstractWidget widget) {
        m_169411_(widget);
    }

    protected void m_169413_() {
        children.clear();
        focused = null;
    }

    protected void clearWidgets() {
        m_169413_();
    }

    public GuiEventListener m_7222_() {
        return focused;
    }

    public GuiEventListener getFocused() {
        return m_7222_();
    }

    public void m_7522_(GuiEventListener widget) {
        if (focused != null) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    public void setFocused(GuiEventListener widget) {
        m_7522_(widget);
    }

    protected void m_264313_(GuiEventListener widget) {
        m_7522_(widget);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws the widgets, in order. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : new ArrayList<>(children)) w.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) {
        renderBackground(graphics);
    }

    /** Darkens the world behind the screen. */
    public void renderBackground(GuiGraphics graphics) {
        // Always the gradient here; with no level loaded the real screen draws the dirt
        // background.
        graphics.m_280024_(0, 0, f_96543_, f_96544_, 0xC0101010, 0xD0101010);
    }

    public void m_7379_() {
        onClose();
    }

    /** Closes the screen. */
    public void onClose() {
        f_96541_.m_91152_(null);
    }

    /** Called when the client replaces or closes this screen. */
    public void m_7861_() {
    }

    public boolean m_7043_() {
        return isPauseScreen();
    }

    public boolean isPauseScreen() {
        return true;
    }

    /** A click goes to the first widget that takes it, which then gets the focus. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : new ArrayList<>(children)) {
            if (w.m_6375_(mouseX, mouseY, button)) {
                if (children.contains(w)) m_7522_(w);
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return mouseScrolled(mouseX, mouseY, delta);
    }

    /** Scrolling goes to the widget under the mouse. */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        for (AbstractWidget w : new ArrayList<>(children)) {
            if (w.m_5953_(mouseX, mouseY) && w.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here; the real screen asks shouldCloseOnEsc first and also moves
        // focus with Tab.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_5534_(char c, int modifiers) {
        return focused != null && focused.m_5534_(c, modifiers);
    }

    /** Once per client tick while open. */
    public void m_86600_() {
    }
}
