/*
 * Lists every key of the given Forge registry for ThemedPickerScreen, one section per namespace in
 * alphabetical order with entries sorted by path, and hands the chosen key to onPick. Each entry
 * shows its path as the label and carries the full id as its text.
 */
package com.example.myspellsaddon.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

/** Generic screen for picking any ResourceLocation from a Forge registry. Groups by namespace. */
public class RegistryPickerScreen extends ThemedPickerScreen<ResourceLocation> {

    private final IForgeRegistry<?> registry;
    private final Consumer<ResourceLocation> onPick;

    public RegistryPickerScreen(Screen parent, Component title, IForgeRegistry<?> registry,
                                Consumer<ResourceLocation> onPick) {
        super(parent, title);
        this.registry = registry;
        this.onPick = onPick;
    }

    @Override
    protected List<Section<ResourceLocation>> buildSections() {
        // TreeMap keeps the namespace sections in sorted order, so minecraft comes before any
        // namespace that sorts after it.
        Map<String, List<Entry<ResourceLocation>>> byNs = new TreeMap<>();
        for (ResourceLocation rl : registry.getKeys()) {
            byNs.computeIfAbsent(rl.m_135827_(), n -> new ArrayList<>())
                    .add(new Entry<>(rl, rl.m_135815_(), rl.toString()));
        }
        List<Section<ResourceLocation>> out = new ArrayList<>();
        byNs.forEach((ns, list) -> {
            // The label is the path, so entries within a namespace follow String.compareTo order,
            // which is case-sensitive.
            list.sort((a, b) -> a.label().compareTo(b.label()));
            out.add(new Section<>(ns, list));
        });
        return out;
    }

    @Override
    protected void onPicked(ResourceLocation value) {
        onPick.accept(value);
    }
}
