/*
 * Collects an optional description for a spell and sends it with the name, template id and params
 * as a LibrarySubmitPacket, then returns to the parent screen. The constructor defaults a blank
 * name and copies params into its own HashMap, so later changes to the caller's map don't alter
 * what is sent. Submit and Cancel both end in the same close method, which switches back to
 * parent.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.network.LibrarySubmitPacket;
import com.example.myspellsaddon.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A modal for one extra step before a spell reaches the library: an optional description.
 * Submitting sends the spell to the server, where an admin has to approve it.
 */
public class SubmitSpellScreen extends Screen {
    private static final int PANEL_WIDTH = 300;
    private static final int PANEL_HEIGHT = 96;

    private final Screen parent;
    private final String name;
    private final String templateId;
    private final Map<String, String> params;

    private EditBox description;

    public SubmitSpellScreen(Screen parent, String name, String templateId, Map<String, String> params) {
        super(Component.m_237113_("Submit to Spell Library"));
        this.parent = parent;
        // A null or blank name becomes "Unnamed Spell", which is both sent and shown in the notice
        // line.
        this.name = name == null || name.isBlank() ? "Unnamed Spell" : name;
        this.templateId = templateId;
        this.params = new HashMap<>(params);
    }

    private int left() { return (this.f_96543_ - PANEL_WIDTH) / 2; }
    private int top() { return (this.f_96544_ - PANEL_HEIGHT) / 2; }

    @Override
    protected void m_7856_() {
        int left = left();
        int top = top();
        // Placed below the title at top+5 and the notice at top+20.
        description = new ThemedEditBox(f_96547_, left + 7, top + 41, PANEL_WIDTH - 14, 12,
            Component.m_237113_("Description"));
        // Caps the description at 256 characters.
        description.m_94199_(256);
        description.m_257771_(Component.m_237113_("What does it do? (optional)")
            .m_130938_(s -> s.m_178520_(0x808080)));
        m_142416_(description);
        m_264313_(description);

        // Two buttons with 6-pixel margins and gap: (300 - 18) / 2 = 141 each, so 6 + 141 + 6 +
        // 141 + 6 fills the 300-pixel panel.
        int buttonWidth = (PANEL_WIDTH - 18) / 2;
        int buttonY = top + PANEL_HEIGHT - 22;
        m_142416_(ThemedButton.themed(Component.m_237113_("Submit for Approval"), button -> submit())
            .style(ThemedButton.Style.PRIMARY)
            .bounds(left + 6, buttonY, buttonWidth, 14)
            .build());
        m_142416_(ThemedButton.themed(Component.m_237113_("Cancel"), button -> m_7379_())
            .style(ThemedButton.Style.DANGER)
            .bounds(left + 6 + buttonWidth + 6, buttonY, buttonWidth, 14)
            .build());
    }

    private void submit() {
        // The description is read at click time, so an empty box sends an empty string.
        ModNetwork.CHANNEL.sendToServer(
            new LibrarySubmitPacket(name, description.m_94155_(), templateId, params));
        // Submitting also closes, so the player lands back on the parent screen.
        m_7379_();
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        m_280273_(graphics);
        int left = left();
        int top = top();
        ThemedPickerScreen.drawPanel(graphics, left, top, PANEL_WIDTH, PANEL_HEIGHT);
        graphics.m_280653_(f_96547_, f_96539_, left + PANEL_WIDTH / 2, top + 5, 0xFFFFFF);
        // Shows the (possibly defaulted) name centred under the title.
        graphics.m_280137_(f_96547_,
            "\"" + name + "\" will wait for an admin to approve it.",
            left + PANEL_WIDTH / 2, top + 20, 0xFF9AA4AF);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
