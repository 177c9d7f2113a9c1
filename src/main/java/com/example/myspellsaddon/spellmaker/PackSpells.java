/*
 * Reads pack spell JSON files from the config folder and turns each into a display scroll that
 * carries a marker and level tag. On player ticks, marked stacks in a server player's inventory go
 * through convert. It builds a key from the spell config and checks the player's saved slot map
 * for a spell id whose stored params still match, or else claims a new pool slot and records it.
 * The display stack is then replaced by the bound scroll. Failures leave the display stack in
 * place, so it is retried on a later check.
 */
package com.example.myspellsaddon.spellmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

/**
 * Pack spells: JSON spell definitions (template + params) in config/cc spells tab, offered as
 * marked display scrolls and swapped for bound scrolls once they sit in a player's inventory.
 * The pool slot claimed for each spell config is remembered in the player's persistent data.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PackSpells {
    /**
     * MARKER flags display stacks; LEVEL holds the scroll level that convert reads back; SLOTS_TAG
     * names the persistent compound that maps a config key to a claimed spell id.
     */
    private static final String MARKER = "MySpellsPackSpell";
    private static final String LEVEL = "MySpellsPackLevel";
    private static final String SLOTS_TAG = "myspellsaddon_pack_slots";
    /**
     * The cap applies after sorting, so only the first 500 lower-cased names are read.
     */
    private static final int MAX_FILES = 500;

    private PackSpells() {}

    /**
     * The folder is created on each call; if that fails the path is still returned, and the
     * listing in readAll then fails and yields no spells.
     */
    public static Path folder() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("cc spells tab");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
            // a missing folder just yields no pack spells
        }
        return dir;
    }
    private record PackSpell(String templateId, String name, int level, Map<String, String> params) {}

    /**
     * Sorting by lower-cased file name gives a stable display order; unreadable files add nothing
     * to the list.
     */
    private static List<PackSpell> readAll() {
        List<PackSpell> result = new ArrayList<>();
        try (var stream = Files.list(folder())) {
            stream.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .limit(MAX_FILES)
                    .forEach(path -> {
                        PackSpell spell = read(path);
                        if (spell != null) result.add(spell);
                    });
        } catch (IOException ignored) {
            return result;
        }
        return result;
    }

    /**
     * Returns null when the template id is blank or unknown to SpellMakerTemplates, or when any
     * exception occurs, such as a non-numeric level.
     */
    private static PackSpell read(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) return null;
            JsonObject data = element.getAsJsonObject();
            String templateId = data.has("template") ? data.get("template").getAsString() : "";
            if (templateId.isBlank() || SpellMakerTemplates.get(templateId).isEmpty()) return null;
            String name = data.has("customName") ? data.get("customName").getAsString() : "";
            if (name.isBlank()) { // fall back to the file name
                String file = path.getFileName().toString();
                // Drops the five-character extension from the name, so "Fire Bolt.json" becomes
                // "Fire Bolt".
                name = file.substring(0, file.length() - ".json".length());
            }
            int level = data.has("level") ? data.get("level").getAsInt() : 1;
            Map<String, String> params = new LinkedHashMap<>();
            if (data.has("params") && data.get("params").isJsonObject()) {
                for (var entry : data.getAsJsonObject("params").entrySet()) {
                    // Object and array values are skipped one by one here, and a LinkedHashMap
                    // keeps the JSON order of the params.
                    if (entry.getValue().isJsonPrimitive()) params.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            // Level is clamped to 1..5: 0 becomes 1, 9 becomes 5, and a missing level stays 1.
            return new PackSpell(templateId, name, Math.max(1, Math.min(5, level)), params);
        } catch (Exception e) {
            LoggerFactory.getLogger("myspellsaddon")
                    .warn("[PackSpells] Couldn't read {}: {}", path.getFileName(), e.toString());
            return null;
        }
    }

    /**
     * The display entries: one scroll per readable pack spell, carrying the template's base pool
     * spell at the configured level, the spell data, custom name and lore, and the pack marker.
     * Spells that fail to build are logged and skipped.
     */
    public static List<ItemStack> displayStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        Item scroll = SpellMakerTemplates.scrollItem();
        // Without a scroll item nothing can be built, so the list stays empty.
        if (scroll == null) return stacks;
        for (PackSpell spell : readAll()) {
            try {
                SpellMakerTemplate template = SpellMakerTemplates.get(spell.templateId()).orElse(null);
                // The scroll's spell comes from the pool key that ScrollCrafting derives from the
                // template and params; a spell without one is skipped without logging.
                AbstractSpell poolTemplate = template == null ? null
                        : ScrollCrafting.spellById(ScrollCrafting.basePoolKey(template, spell.params()));
                if (poolTemplate == null) continue;
                ItemStack stack = new ItemStack(scroll);
                ISpellContainer.createScrollContainer(poolTemplate, spell.level(), stack);
                // The params are copied, so the stack's data does not share a map with the parsed
                // PackSpell.
                CraftedSpellData.write(stack, spell.templateId(), new ParamValues(new LinkedHashMap<>(spell.params())));
                stack.m_41714_(Component.m_237113_(spell.name()));
                CompoundTag tag = stack.m_41784_();
                tag.m_128379_(MARKER, true);
                // The level is stored in its own tag because convert reads it from there.
                tag.m_128405_(LEVEL, spell.level());
                ListTag lore = new ListTag();
                lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("Custom pack spell").m_130940_(ChatFormatting.DARK_AQUA))));
                stack.m_41698_("display").m_128365_("Lore", lore);
                stacks.add(stack);
            } catch (Throwable e) {
                LoggerFactory.getLogger("myspellsaddon")
                        .warn("[PackSpells] Skipped '{}': {}", spell.name(), e.toString());
            }
        }
        return stacks;
    }

    public static boolean isPackDisplayStack(ItemStack stack) {
        // Stacks without a tag are never display stacks; a missing marker reads as false.
        return stack.m_41782_() && stack.m_41783_().m_128471_(MARKER);
    }

    /** Every 10 ticks, swaps pack display stacks in the inventory for bound scrolls. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at the END phase and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (player.f_19797_ % 10 != 0) return;
        var inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_() || !isPackDisplayStack(stack)) continue;
            ItemStack converted = convert(player, stack);
            // A null result, from an unknown template or no free pool slot, leaves the stack so
            // the next check tries again.
            if (converted == null) continue; // leave the display entry untouched
            // The bound scroll keeps the display stack's count, so a stack of 3 becomes 3 bound
            // scrolls.
            converted.m_41764_(stack.m_41613_());
            inv.m_6836_(i, converted);
        }
    }

    /** Binds a scroll for this spell config, reusing the player's saved pool slot while it still matches. */
    private static ItemStack convert(ServerPlayer player, ItemStack display) {
        String templateId = CraftedSpellData.readTemplateId(display);
        SpellMakerTemplate template = SpellMakerTemplates.get(templateId).orElse(null);
        if (template == null) return null;
        Map<String, String> params = new LinkedHashMap<>(CraftedSpellData.readValues(display).asMap());
        String customName = display.m_41788_() ? display.m_41786_().getString() : "";
        // A display stack without the level tag binds at level 1.
        int level = display.m_41783_().m_128441_(LEVEL) ? display.m_41783_().m_128451_(LEVEL) : 1;
        // Identity of this spell config: template + value map + custom name (not scroll level).
        String key = Integer.toHexString((templateId + "|" + customName + "|" + new TreeMap<>(params)).hashCode());
        CompoundTag slots = player.getPersistentData().m_128469_(SLOTS_TAG);
        AbstractSpell scrollSpell = null;
        if (slots.m_128441_(key)) {
            String saved = slots.m_128461_(key);
            // Only reuse the saved spell if its stored params still match this config.
            var stored = CraftedSpellStore.find(player, saved, templateId);
            // Reuse needs the stored params to equal this config's params exactly; otherwise a new
            // slot is claimed and the key is repointed to it.
            if (stored.isPresent() && stored.get().asMap().equals(params)) {
                scrollSpell = ScrollCrafting.spellById(saved);
            }
        }
        if (scrollSpell == null) {
            scrollSpell = ScrollCrafting.claimPoolSlot(player, template, params);
            if (scrollSpell == null) return null; // no slot available: leave display entry untouched
            // The new spell id is recorded under the key, and the compound is put back into the
            // player's persistent data.
            slots.m_128359_(key, scrollSpell.getSpellId());
            player.getPersistentData().m_128365_(SLOTS_TAG, slots);
        }
        return ScrollCrafting.bindScroll(player, templateId, scrollSpell, params, customName, level, "", "", false);
    }
}
