/*
 * Grants starter spells once per player: on a server-side login, the player is checked against and
 * then added to StarterSpellRecord before anything is given. Each .json file in the starter folder
 * is then parsed into a StarterSpell and handed to ScrollCrafting.craftAndGive for one scroll. Bad
 * files and failed crafts are logged and skipped, and the remaining files are still processed.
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
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Grants the config starter spells (JSON files dropped into
 * {@code config/cc spells lib/starter}) to a player exactly ONCE on their first join. JSON format:
 * <pre>{@code { "template": "fireball", "customName": "Pebble Creator", "params": { "power": "25" } } }</pre>
 * "customName" and "params" are optional.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StarterSpellGiver {

    private StarterSpellGiver() {
    }

    private record StarterSpell(String templateId, String customName, Map<String, String> params) {
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances go on, so any other player object returns before the record
        // is read or written.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (StarterSpellRecord.hasReceived(player)) {
            return; // already granted on a previous join
        }
        // The player is marked before any file is read, so a login with no starter files or only
        // failing files still counts as received, and files added later are not given to that
        // player.
        StarterSpellRecord.markReceived(player);

        File dir = new File(player.f_8924_.m_6237_(), "config/cc spells lib/starter");
        // The suffix check is case-insensitive, so "Fire.JSON" matches. listFiles returns null
        // when the folder does not exist, and the null check below covers that.
        File[] starterFiles = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".json"));
        if (starterFiles == null || starterFiles.length == 0) {
            return;
        }
        // Each readable file yields exactly one scroll (count 1). File order follows listFiles,
        // which gives no guaranteed order.
        for (File file : starterFiles) {
            StarterSpell spell = readStarterSpellFile(file);
            if (spell == null) continue;
            var scroll = ScrollCrafting.craftAndGive(player, spell.templateId(), spell.params(),
                    spell.customName(), 1);
            if (scroll == null) {
                org.slf4j.LoggerFactory.getLogger("myspellsaddon")
                        .warn("[StarterSpellGiver] Skipped {} for {} — template '{}' not found or no scroll item registered",
                                file.getName(), player.m_36316_().getName(), spell.templateId());
            }
        }
    }

    /** Reads {@code template}/{@code customName}/{@code params} from one starter JSON file; null on missing template or any error. */
    private static StarterSpell readStarterSpellFile(File file) {
        // The reader is closed by try-with-resources. Malformed JSON and wrong value types are all
        // caught below.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonObject obj = parsed.getAsJsonObject();
            // A missing or blank template returns null. A template that is an object or array
            // makes getAsString throw, which lands in the catch.
            String templateId = obj.has("template") ? obj.get("template").getAsString() : "";
            if (templateId.isBlank()) {
                return null;
            }
            // A missing customName becomes an empty string, not null.
            String customName = obj.has("customName") ? obj.get("customName").getAsString() : "";
            Map<String, String> params = new HashMap<>();
            // A params value that is not an object is ignored. Numeric values are stored as text,
            // so 25 becomes "25", while nested objects or arrays throw and skip the whole file.
            if (obj.has("params") && obj.get("params").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("params").entrySet()) {
                    params.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return new StarterSpell(templateId, customName, params);
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger("myspellsaddon").warn("[StarterSpellGiver] Failed to read {}: {}",
                    file.getName(), e.toString());
            return null;
        }
    }
}
