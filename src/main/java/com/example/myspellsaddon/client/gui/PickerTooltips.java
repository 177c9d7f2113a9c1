/*
 * Builds one multi-line tooltip from a template: name and category, then a grey description when
 * not blank, the warning line when given, dark aqua tags when there are any, and a dark grey
 * favorites hint whose wording follows favorite. Each extra line is an appended sibling that
 * begins with a newline.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellTags;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * tooltip for a spell-maker picker row: name + category, the description, an optional
 * extra line, the tags and the favorites hint - on one component for {@link ThemedButton}
 */
final class PickerTooltips {

    private PickerTooltips() {
    }

    static Component of(SpellMakerTemplate template, String warning, boolean favorite) {
        MutableComponent tip = Component.m_237113_(template.displayName() + " - " + template.category().displayName());
        String description = template.description();
        if (!description.isBlank()) {
            tip.m_7220_(Component.m_237113_("\n" + description).m_130940_(ChatFormatting.GRAY));
        }
        // A null warning skips the line; FamilyPickerScreen passes null.
        if (warning != null) {
            tip.m_7220_(Component.m_237113_("\n" + warning));
        }
        Set<String> tags = SpellTags.of(template);
        if (!tags.isEmpty()) {
            tip.m_7220_(Component.m_237113_("\nTags: " + String.join(", ", tags))
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
        // Always the last line, and the only one that is never skipped.
        tip.m_7220_(Component.m_237113_("\n" + (favorite
                        ? "Right-click to remove from Favorites"
                        : "Right-click to add to Favorites"))
                .m_130940_(ChatFormatting.DARK_GRAY));
        return tip;
    }
}
