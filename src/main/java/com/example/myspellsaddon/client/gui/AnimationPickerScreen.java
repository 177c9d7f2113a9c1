/*
 * Lists every animation id from SpellAnimationIds as one alphabetical section of a themed picker,
 * then hands the chosen id to the callback supplied by the opening screen.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellAnimationIds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picker for cast animation IDs drawn from
 * {@link SpellAnimationIds}. Single "Animations" section sorted
 * alphabetically by display name.
 */
public class AnimationPickerScreen extends ThemedPickerScreen<String> {

    private final Consumer<String> onPick;

    public AnimationPickerScreen(Screen parent, Consumer<String> onPick) {
        super(parent, Component.m_237113_("Pick Cast Animation"));
        this.onPick = onPick;
    }

    @Override
    protected List<Section<String>> buildSections() {
        List<Entry<String>> all = new ArrayList<>();
        for (String id : SpellAnimationIds.ALL) {
            // The label is the display name, so the sort below orders entries by what the player
            // reads, not by raw id.
            all.add(new Entry<>(id, SpellAnimationIds.displayName(id), id));
        }
        // List.sort is stable, so entries with equal labels keep their order from ALL.
        all.sort(Comparator.comparing(Entry::label));
        return List.of(new Section<>("Animations", all));
    }

    @Override
    protected void onPicked(String animationId) {
        // The callback receives the id rather than its display name.
        onPick.accept(animationId);
    }
}
