// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A one-line text field: typed characters replace the selection at the cursor, as long as the
 * result passes the filter and fits the maximum length; every change goes to the responder.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean editable = true;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() {
        return value;
    }

    public String getValue() {
        return m_94155_();
    }

    /** Sets the whole text (cut to the maximum length) if the filter accepts it. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        highlightPos = cursorPos;
        changed();
    }

    public void setValue(String text) {
        m_94144_(text);
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
    }

    public void setMaxLength(int length) {
        m_94199_(length);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setResponder(Consumer<String> responder) {
        m_94151_(responder);
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setFilter(Predicate<String> filter) {
        m_94153_(filter);
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void setHint(Component hint) {
        m_257771_(hint);
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public boolean m_94213_() {
        return f_93624_;
    }

    /** Selects the whole text, so the next typed text replaces it. */
    public void selectAll() {
        highlightPos = 0;
        cursorPos = value.length();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Puts text in place of the selection at the cursor. */
    public void m_94164_(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        String insert = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = start + insert.length();
        highlightPos = cursorPos;
        changed();
    }

    private boolean canConsumeInput() {
        return m_94213_() && m_93696_() && editable;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // Unlike the real field, '§' is accepted here.
        if (!canConsumeInput() || c < ' ' || c == 127) return false;
        m_94164_(Character.toString(c));
        return true;
    }

    /** Backspace deletes the selection or the character before the cursor; Ctrl+A selects all. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        if (keyCode == 65 && (modifiers & 2) != 0) {
            selectAll();
            return true;
        }
        if (keyCode == 259) {
            if (cursorPos == highlightPos && cursorPos > 0) highlightPos = cursorPos - 1;
            m_94164_("");
            return true;
        }
        // Delete, Home, End and arrow keys do nothing here; the real field handles them.
        return false;
    }

    @Override
    protected void m_5716_(double mouseX, double mouseY) {
        // The cursor goes to the end; the real field puts it at the clicked character.
        cursorPos = value.length();
        highlightPos = cursorPos;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean hit = m_93680_(mouseX, mouseY) && button == 0;
        if (hit) m_5716_(mouseX, mouseY);
        return hit;
    }

    /** The field: a frame, then its text, or the hint while empty and unfocused. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!m_94213_()) return;
        int x = m_252754_();
        int y = m_252907_();
        graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        // No cursor, selection or scrolling is drawn here, unlike the real field.
        String shown = font.m_92834_(value, f_93618_ - 8);
        if (!value.isEmpty()) {
            graphics.m_280488_(font, shown, x + 4, y + (f_93619_ - 8) / 2, editable ? 0xE0E0E0 : 0x707070);
        } else if (hint != null && !m_93696_()) {
            graphics.m_280488_(font, hint.getString(), x + 4, y + (f_93619_ - 8) / 2, 0x808080);
        }
    }
}
