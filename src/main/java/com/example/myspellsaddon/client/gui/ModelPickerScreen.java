/*
 * Supplies ThemedPickerScreen with model ids in sections: first an empty id for no model followed
 * by every ModelCatalog entry, then one section per entity namespace. ModelDiscovery.ensureScanned
 * runs before the inherited m_7856_, and the chosen value goes straight to onPick.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.client.ModelDiscovery;
import com.example.myspellsaddon.spellmaker.ModelCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** picker screen asking for a model id: none, a catalogued default/GeckoLib model, or an entity model */
public class ModelPickerScreen extends ThemedPickerScreen<String> {

    private final Consumer<String> onPick;

    public ModelPickerScreen(Screen parent, Consumer<String> onPick) {
        super(parent, Component.m_237113_("Pick Model"));
        this.onPick = onPick;
    }

    @Override
    protected void m_7856_() {
        ModelDiscovery.ensureScanned();
        super.m_7856_();
    }

    @Override
    protected List<Section<String>> buildSections() {
        List<Entry<String>> custom = new ArrayList<>();
        for (ModelCatalog.ModelEntry e : ModelCatalog.all()) {
            custom.add(new Entry<>(e.id(), e.displayName(), e.id()));
        }
        // Custom models sort by label; None is added after the sort so it stays first.
        custom.sort((x, y) -> x.label().compareTo(y.label()));

        List<Entry<String>> primary = new ArrayList<>();
        // The empty string is the value chosen for no model.
        primary.add(new Entry<>("", "None (use item icon)", "none - render the plain item icon"));
        primary.addAll(custom);

        List<Section<String>> out = new ArrayList<>();
        out.add(new Section<>("Default & GeckoLib Models", primary));

        // TreeMap orders the entity sections by namespace, after the default section.
        Map<String, List<Entry<String>>> byNs = new TreeMap<>();
        for (ResourceLocation type : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            byNs.computeIfAbsent(type.m_135827_(), n -> new ArrayList<>())
                    .add(new Entry<>(ModelCatalog.entityModelId(type), type.m_135815_(),
                            type + " (entity model)"));
        }
        byNs.forEach((ns, list) -> {
            list.sort((x, y) -> x.label().compareTo(y.label()));
            out.add(new Section<>("Entity Models: " + ns, list));
        });
        return out;
    }

    @Override
    protected void onPicked(String value) {
        onPick.accept(value);
    }
}
