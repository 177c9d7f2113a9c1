/*
 * On a server player's login, reads every .json file in the locked folder under the server's
 * directory, parses each into a template id, custom name and params, and for each file finds at
 * most one matching crafted scroll in the inventory. That scroll's spell data is overwritten with
 * the file's template and params unless LockedSpellUtil reports the override flag on it. Files
 * that fail to parse are logged and skipped, and the other files are still applied.
 */
package com.example.myspellsaddon.spellmaker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Applies "locked" spell files (config/cc spells lib/locked/*.json): on player login, the first
 * crafted scroll whose custom name matches a file's customName is re-stamped with that file's
 * template and params, unless the stack carries a creative override ({@link LockedSpellUtil}).
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LockedSpellEnforcer {
    private LockedSpellEnforcer() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; any other entity returns at once.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        File lockedDir = new File(player.f_8924_.m_6237_(), "config/cc spells lib/locked");
        // The extension test ignores case, so "Fire.JSON" is accepted; listFiles gives null when
        // the folder is missing, and the next line treats that like an empty folder.
        File[] files = lockedDir.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json"));
        if (files == null || files.length == 0) return;
        // listFiles gives no order, so if two files share a customName they hit the same stack and
        // the one processed last wins.
        for (File file : files) {
            LockedSpell locked = readLockedSpellFile(file);
            // A blank name could never match a named scroll, so such files are skipped.
            if (locked == null || locked.customName().isBlank()) continue;
            ItemStack found = findMatchingStack(player, locked.customName());
            if (found == null || LockedSpellUtil.hasCreativeOverride(found)) continue;
            CraftedSpellData.write(found, locked.templateId(), new ParamValues(locked.params()));
        }
    }

    /** Searches the main inventory, then the offhand. */
    private static ItemStack findMatchingStack(ServerPlayer player, String customName) {
        // The first matching stack is returned; further stacks with the same name are left as they
        // are, and null means no match.
        for (var stack : player.m_150109_().f_35974_) {
            if (matches(stack, customName)) return stack;
        }
        for (var stack : player.m_150109_().f_35976_) {
            if (matches(stack, customName)) return stack;
        }
        return null;
    }

    /**
     * All four checks must hold, and the name comparison is exact and case-sensitive, so
     * "Fireball" does not match "fireball".
     */
    private static boolean matches(ItemStack stack, String customName) {
        return stack.m_41720_() == SpellMakerTemplates.scrollItem()
                && CraftedSpellData.hasData(stack)
                && stack.m_41788_()
                && stack.m_41786_().getString().equals(customName);
    }

    private record LockedSpell(String templateId, String customName, Map<String, String> params) {}

    /**
     * Returns null for a non-object root, a missing or blank template, or any exception such as a
     * malformed file. A params entry that is an object or array makes getAsString throw, so the
     * whole file is dropped, not just that entry.
     */
    private static LockedSpell readLockedSpellFile(File file) {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) return null;
            JsonObject data = root.getAsJsonObject();
            String templateId = data.has("template") ? data.get("template").getAsString() : "";
            if (templateId.isBlank()) return null;
            String customName = data.has("customName") ? data.get("customName").getAsString() : "";
            Map<String, String> params = new HashMap<>();
            if (data.has("params") && data.get("params").isJsonObject()) {
                for (var entry : data.getAsJsonObject("params").entrySet()) {
                    params.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            return new LockedSpell(templateId, customName, params);
        } catch (Exception e) {
            LoggerFactory.getLogger("myspellsaddon")
                    .warn("[LockedSpellEnforcer] Failed to read {}: {}", file.getName(), e.toString());
            return null;
        }
    }
}
