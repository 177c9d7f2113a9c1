package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Centralized helpers for the Spell Maker sound system.
 *
 * <ul>
 *   <li>{@link #playBuiltin} for a spell's own default sounds — honors the per-id
 *       {@code sfx_<key>} params plus the global mute and volume.</li>
 *   <li>{@link #playRaw} plays a sound id directly, with no param lookup.</li>
 *   <li>{@link #onDamage} plays the on-hit / on-kill sound slots.</li>
 * </ul>
 *
 * <h3>On hit / On kill hooks</h3>
 * <ul>
 *   <li>{@link #HIT} / {@link #KILL} — primary {@code hitSound} / {@code killSound}.</li>
 *   <li>{@code extraHitSoundCount} / {@code extraKillSoundCount} — how many additional
 *       numbered slots ({@code hitSound2}, {@code hitSound3}, …) are used, up to
 *       {@link #MAX_EXTRA_HOOK_SOUNDS}.</li>
 * </ul>
 * Each slot has its own volume, pitch and delay.
 *
 * <p>Each built-in id ({@code "domain:path"}) maps to a sound param
 * {@code "sfx_<key>"} whose default is the original id — swap in another id or clear
 * it to silence that sound.
 */
public final class SpellSounds {

    private SpellSounds() {}

    /** Mute every built-in sound at once. */
    public static final String MUTE_BUILTIN_KEY = "builtinSoundsMute";
    /** Global volume multiplier for all built-in sounds. Default 1.0. */
    public static final String BUILTIN_VOLUME_KEY = "builtinSoundsVolume";
    /**
     * Prefix of the per-id built-in sound param. The rest of the key is the id
     * reduced to {@code a–z0–9_}.
     */
    public static final String BUILTIN_PREFIX = "sfx_";

    public static String builtinKey(String sfxId) {
        // Every run of characters outside a-z0-9 collapses to one underscore;
        // "minecraft:entity.blaze.shoot" gives "sfx_minecraft_entity_blaze_shoot". Upper-case
        // letters are replaced as well, and two ids that differ only in punctuation map to the
        // same key.
        return BUILTIN_PREFIX + sfxId.replaceAll("[^a-z0-9]+", "_");
    }

    /** The built-in sounds of a category (see {@link BuiltinSoundCatalog#SOUNDS}). */
    public static List<String> builtinSounds(String category) {
        return BuiltinSoundCatalog.SOUNDS.getOrDefault(category, List.of());
    }

    /**
     * The built-in sound params for a category: a mute flag, a global volume, and one
     * sound picker + volume / pitch / delay per built-in. The sound default is the
     * built-in id; clearing it silences that sound.
     *
     * <p>Returns an empty list when the category has no built-ins.
     */
    public static List<ParamDef> builtinParams(String category) {
        List<String> sounds = builtinSounds(category);
        List<ParamDef> defs = new ArrayList<>();
        // An empty list means no mute or volume params either, so categories without built-ins get
        // no sound section.
        if (sounds.isEmpty()) return defs;
        defs.add(ParamDef.boolParam(MUTE_BUILTIN_KEY, false, "Mute All Built-in Sounds"));
        defs.add(ParamDef.floatParam(BUILTIN_VOLUME_KEY, 1.0f, "Built-in Sounds Volume x"));
        for (String sound : sounds) {
            String key = builtinKey(sound);
            String label = "Built-in \"" + shortName(sound) + "\"";
            // The default is the built-in id itself, so an untouched param plays the original
            // sound and only a cleared one is silent.
            defs.add(ParamDef.soundParam(key, sound, label + " (clear = silent)"));
            defs.add(ParamDef.floatParam(key + "Volume", 1.0f, label + " Volume x"));
            defs.add(ParamDef.floatParam(key + "Pitch", 1.0f, label + " Pitch x"));
            defs.add(ParamDef.intParam(key + "DelayTicks", 0, label + " Delay (ticks)"));
        }
        return defs;
    }

    private static String shortName(String sound) {
        // With no colon, indexOf returns -1 and the whole id is kept.
        String path = sound.substring(sound.indexOf(':') + 1);
        // Long paths keep their last 28 characters, since the end of the path names the sound most
        // precisely.
        return path.length() > 28 ? path.substring(path.length() - 28) : path;
    }

    /** Cap on additional sound slots per side (slot 1 is the primary). */
    public static final int MAX_EXTRA_HOOK_SOUNDS = 9;

    /** Slot-key prefixes for the on-hit / on-kill slots — slot 1 keeps the bare name. */
    public static final String HIT = "hitSound";
    public static final String KILL = "killSound";

    /** Param key holding how many extra sound slots are used. */
    public static String extraCountKey(String base) {
        // "hitSound" becomes "extraHitSoundCount"; base must be non-empty, or charAt(0) throws.
        return "extra" + Character.toUpperCase(base.charAt(0)) + base.substring(1) + "Count";
    }

    /** Per-slot param key: slot 1 is the bare {@code base} name, later slots append the index. */
    public static String hookKey(String base, int index) {
        // Index 0 or below also maps to the bare name, the same key as slot 1.
        return index <= 1 ? base : base + index;
    }

    /** The four params (sound / volume / pitch / delay) of one on-hit or on-kill slot. */
    public static List<ParamDef> hookSlotParams(String base, int index) {
        String k = hookKey(base, index);
        String name = ("hitSound".equals(base) ? "On Hit Sound" : "On Kill Sound") + (index <= 1 ? "" : " " + index);
        return List.of(
            ParamDef.soundParam(k, "", name + (index <= 1 ? " (optional)" : "")),
            ParamDef.floatParam(k + "Volume", 1.0f, name + " Volume"),
            ParamDef.floatParam(k + "Pitch", 1.0f, name + " Pitch"),
            ParamDef.intParam(k + "DelayTicks", 0, name + " Delay (ticks)")
        );
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Generic playback helpers
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Play a sound by its {@code "domain:path"} id. Null, blank or unknown ids and
     * non-positive volume are a silent no-op.
     *
     * @param volume base volume (1.0 = vanilla)
     * @param pitch  base pitch (1.0 = unmodified)
     */
    public static void playRaw(ServerLevel level, Vec3 pos, String id,
                                float volume, float pitch) {
        if (id == null || id.isBlank() || volume <= 0f) return;
        // An id that fails to parse comes back null and is silent, as is a well-formed id missing
        // from the sound registry.
        ResourceLocation r = ResourceLocation.m_135820_(id);
        if (r == null) return;
        SoundEvent evt = ForgeRegistries.SOUND_EVENTS.getValue(r);
        if (evt == null) return;
        level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
            evt, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Play a spell's own default sound, honoring the current cast's built-in
     * overrides (mute / swap / volume / pitch / delay). Without a cast context the
     * sound plays unchanged.
     */
    public static void playBuiltin(ServerLevel level, Vec3 pos, String fallbackId,
                                float volume, float pitch) {
        ParamValues selected = SpellCastContext.current();
        // A null fallbackId also takes this path, where playRaw treats it as a silent no-op.
        if (selected == null || fallbackId == null) {
            playRaw(level, pos, fallbackId, volume, pitch);
            return;
        }
        if (selected.getBoolean(MUTE_BUILTIN_KEY, false)) return;
        // The override param defaults to the built-in id, so a cast that never set it plays the
        // original sound.
        String override = selected.getString(builtinKey(fallbackId), fallbackId);
        if (override.isBlank()) return; // cleared = silent (mute this one sound)
        // Negative volume multipliers are floored at 0, which playRaw then treats as silent.
        float globalGain = Math.max(0f, selected.getFloat(BUILTIN_VOLUME_KEY, 1.0f));
        float per = Math.max(0f, selected.getFloat(builtinKey(fallbackId) + "Volume", 1.0f));
        float gain = volume * globalGain * per;
        // The pitch multiplier is applied to the caller's pitch and the result clamped to 0.1..2.
        float finalPitch = Math.max(0.1f, Math.min(2f, pitch * selected.getFloat(builtinKey(fallbackId) + "Pitch", 1f)));
        int delay = Math.max(0, selected.getInt(builtinKey(fallbackId) + "DelayTicks", 0));
        if (delay <= 0) {
            playRaw(level, pos, override, gain, finalPitch);
        } else {
            // The gain, pitch and override are worked out now, so a delayed sound keeps the
            // settings in force at the moment of the hit.
            DelayedTaskScheduler.schedule(() -> playRaw(level, pos, override, gain, finalPitch), delay);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  On hit / On kill hooks
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Last game tick each side fired per cast, so multiple hits within one tick play
     * the sounds only once. Weakly keyed.
     */
    private static final java.util.Map<ParamValues, Long> LAST_HIT_TICK = new java.util.WeakHashMap<>();
    private static final java.util.Map<ParamValues, Long> LAST_KILL_TICK = new java.util.WeakHashMap<>();

    /** "On hit" + "On kill" hook entry: plays the hit slots, and the kill slots when the target died. */
    public static void onDamage(ServerLevel level, LivingEntity target, ParamValues selected) {
        if (selected == null) return;
        long tick = level.m_46467_();
        Vec3 pos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        // put returns the previous tick, so the slots play only when this cast hasn't already
        // fired its hit sounds this tick.
        if (hasAny(selected, HIT) && !Long.valueOf(tick).equals(LAST_HIT_TICK.put(selected, tick))) {
            playSlots(level, pos, selected, HIT);
        }
        // The kill sound is checked apart from the hit sound, so one damage call that kills plays
        // both sides, each at most once per tick.
        if (!target.m_6084_() && hasAny(selected, KILL)
                && !Long.valueOf(tick).equals(LAST_KILL_TICK.put(selected, tick))) {
            playSlots(level, pos, selected, KILL);
        }
    }

    /** True when the side has at least one configured sound in the primary or any used extra slot. */
    private static boolean hasAny(ParamValues selected, String base) {
        // Slot 1 always counts; the extra count is capped at 9, giving at most 10 slots. A
        // negative count leaves only slot 1.
        int revealed = 1 + Math.min(MAX_EXTRA_HOOK_SOUNDS, selected.getInt(extraCountKey(base), 0));
        for (int slot = 1; slot <= revealed; slot++) {
            if (!selected.getString(hookKey(base, slot), "").isBlank()) return true;
        }
        return false;
    }

    /** Play every used slot ({@code base}, then {@code base2..}), each with its own volume, pitch and delay. */
    private static void playSlots(ServerLevel level, Vec3 pos, ParamValues selected, String base) {
        // Uses the same slot range as hasAny, so any slot that made hasAny true is played here.
        int revealed = 1 + Math.min(MAX_EXTRA_HOOK_SOUNDS, selected.getInt(extraCountKey(base), 0));
        for (int slot = 1; slot <= revealed; slot++) {
            String slotKey = hookKey(base, slot);
            String id = selected.getString(slotKey, "");
            if (id.isBlank()) continue;
            float vol = Math.max(0f, selected.getFloat(slotKey + "Volume", 1.0f));
            // The slot pitch is used as-is with no base pitch, clamped to 0.1..2.
            float pitch = Math.max(0.1f, Math.min(2f, selected.getFloat(slotKey + "Pitch", 1f)));
            int delay = Math.max(0, selected.getInt(slotKey + "DelayTicks", 0));
            if (delay <= 0) {
                playRaw(level, pos, id, vol, pitch);
            } else {
                DelayedTaskScheduler.schedule(() -> playRaw(level, pos, id, vol, pitch), delay);
            }
        }
    }
}
