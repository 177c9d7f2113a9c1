package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BeamFx;
import com.example.myspellsaddon.spellmaker.BeamTemplates;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.PrefixedParamValues;
import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellCastContext;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellSounds;
import com.example.myspellsaddon.spellmaker.VisualTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hybrid — a spell composed of other templates. Each active component is an
 * instance of another template with its own prefixed params; {@code cast}
 * runs every component in list order, each after its own optional delay.
 */
public class HybridSpellTemplate implements SpellMakerTemplate {

    /**
     * The spell's {@code school} param, or {@link #DEFAULT_SCHOOL} when it is
     * unset or blank.
     */
    public static String getSchool(ParamValues values) {
        // A missing key and a blank stored value both fall back to the first school id, so callers
        // never see an empty school.
        String s = values.getRaw("school", DEFAULT_SCHOOL);
        return s.isBlank() ? DEFAULT_SCHOOL : s;
    }

    @Override public String id() { return "hybrid"; }
    @Override public String displayName() { return "Hybrid"; }
    // The shared school param. Read the user's choice via getSchool(values).
    public static final String SCHOOL_KEY = "school";
    /**
     * Tied to the order of SchoolIds.ALL; reordering that array changes the school every hybrid
     * with no explicit choice is cast with.
     */
    public static final String DEFAULT_SCHOOL = SchoolIds.ALL[0];

    // Component-list format: each active component is its own INSTANCE id
    // ("<templateId>#<seq>"), because the same template can be added twice and
    // every instance carries its own delay and param values. Instance values
    // live under "<instanceId>__paramKey" on this same spell.
    public static final String ACTIVE_COMPONENTS_KEY = "activeComponents";
    /** Monotonic counter so re-adding after a removal can't reuse a prefix id. */
    private static final String NEXT_INSTANCE_SEQ_KEY = "nextInstanceSeq";

    /** Each component's fire-delay (ticks) before it runs its effect. */
    public static final String DELAY_TICKS_KEY = "delayTicks";
    /** Optional sound played when a component's cast starts. */
    public static final String CAST_SOUND_KEY = "castSound";
    /** How many EXTRA cast-sound slots beyond the base casting sound one component has (0..9). */
    public static final String EXTRA_CAST_SOUND_COUNT_KEY = "extraCastSoundCount";
    public static final int MAX_EXTRA_CAST_SOUNDS = 9;

    @Override
    public List<ParamDef> params() {
        // The hybrid declares no params of its own; its components' params come
        // from componentParams.
        return List.of();
    }

    /** The active component instance ids in list order. */
    public static List<String> activeComponentIds(ParamValues values) {
        // Stored as one comma-joined string, so a template id containing a comma would split into
        // two bogus instance ids.
        String s = values.getString(ACTIVE_COMPONENTS_KEY, "");
        if (s.isBlank()) return List.of();
        List<String> out = new ArrayList<>();
        // Blank pieces are dropped, so stray commas such as "a,,b" or a trailing comma yield only
        // the real ids.
        for (String id : s.split(",")) if (!id.isBlank()) out.add(id);
        return out;
    }

    /** Instance id -> base template id ("ember_bolt#2" -> "ember_bolt"). */
    public static String templateIdOf(String instanceId) {
        // Uses the last '#', so a template id that itself contains '#' still maps back correctly;
        // an id with no '#' is returned unchanged.
        int hash = instanceId.lastIndexOf('#');
        return hash < 0 ? instanceId : instanceId.substring(0, hash);
    }

    /** Append a fresh instance of the given template; returns its instance id. */
    public static String addComponent(ParamValues values, String templateId) {
        // The counter is bumped before the list is updated and is never decremented, so after
        // adding #0 and #1 and removing #1, the next add is #2 and never inherits stale "#1__"
        // values.
        int seq = values.getInt(NEXT_INSTANCE_SEQ_KEY, 0);
        String instanceId = templateId + "#" + seq;
        values.setRaw(NEXT_INSTANCE_SEQ_KEY, String.valueOf(seq + 1));
        // Copied into a mutable list because activeComponentIds may return the immutable List.of()
        // when empty.
        List<String> ids = new ArrayList<>(activeComponentIds(values));
        ids.add(instanceId);
        values.setRaw(ACTIVE_COMPONENTS_KEY, String.join(",", ids));
        // Seed the new instance's prefixed params with their defaults.
        SpellMakerTemplates.get(templateId).ifPresent(t -> {
            for (ParamDef p : t.params()) {
                values.setRaw(instanceId + "__" + p.key(), p.defaultValue());
            }
        });
        return instanceId;
    }

    /** Remove an instance from the active list (its prefixed params become inert). */
    public static void removeComponent(ParamValues values, String instanceId) {
        List<String> ids = new ArrayList<>(activeComponentIds(values));
        // Removes only the first matching id, and the prefixed values stay stored; unique sequence
        // numbers keep them from ever being read again.
        ids.remove(instanceId);
        values.setRaw(ACTIVE_COMPONENTS_KEY, String.join(",", ids));
    }

    private static String extraCastSoundCountKey(String instanceId) {
        return instanceId + "__" + EXTRA_CAST_SOUND_COUNT_KEY;
    }

    /** Appends one extra cast-sound slot for the given instance. */
    public static void addCastSoundSlot(ParamValues values, String instanceId) {
        String key = extraCastSoundCountKey(instanceId);
        // Clamped to 0..9; adding at the cap rewrites 9 rather than failing.
        int next = Math.min(values.getInt(key, 0) + 1, MAX_EXTRA_CAST_SOUNDS);
        values.setRaw(key, String.valueOf(next));
    }

    /** Removes the last extra cast-sound slot for the given instance. */
    public static void removeCastSoundSlot(ParamValues values, String instanceId) {
        String key = extraCastSoundCountKey(instanceId);
        // Never goes below 0, so removing with no extra slots is a no-op that still writes "0".
        int next = Math.max(values.getInt(key, 0) - 1, 0);
        values.setRaw(key, String.valueOf(next));
    }

    private static String castSoundKey(int slot) {
        // Slot 1 keeps the plain "castSound" key and later slots append their number, e.g. slot 3
        // gives "castSound3"; these keys must match playCastSounds.
        return slot <= 1 ? CAST_SOUND_KEY : CAST_SOUND_KEY + slot;
    }

    private static List<ParamDef> castSoundSlotParams(String instanceId, int slot, String title) {
        String soundKey = instanceId + "__" + castSoundKey(slot);
        // Only the first slot is marked optional; later slots exist only because the user appended
        // them.
        String slotLabel = title + ": Cast Sound" + (slot <= 1 ? "" : " " + slot);
        return List.of(
                ParamDef.soundParam(soundKey, "",
                        slotLabel + (slot <= 1 ? " (optional)" : "")),
                ParamDef.floatParam(soundKey + "Volume", 1f, slotLabel + " Volume"),
                ParamDef.floatParam(soundKey + "Pitch", 1f, slotLabel + " Pitch"),
                ParamDef.intParam(soundKey + "DelayTicks", 0, slotLabel + " Delay (ticks)"));
    }

    /** Appends one extra slot to the given instance's hit/kill cue (SpellSounds). */
    public static void addHookSoundSlot(ParamValues values, String instanceId, String baseKey) {
        String count = SpellSounds.extraCountKey(baseKey);
        String key = instanceId + "__" + count;
        // Same 0..9 clamp as the cast-sound slots; the count key comes from SpellSounds so that it
        // matches what hookSlotParams reads.
        int next = Math.min(values.getInt(key, 0) + 1, SpellSounds.MAX_EXTRA_HOOK_SOUNDS);
        values.setRaw(key, String.valueOf(next));
    }

    /** Removes the last extra slot from the given instance's hit/kill cue. */
    public static void removeHookSoundSlot(ParamValues values, String instanceId, String baseKey) {
        String count = SpellSounds.extraCountKey(baseKey);
        String key = instanceId + "__" + count;
        int next = Math.max(values.getInt(key, 0) - 1, 0);
        values.setRaw(key, String.valueOf(next));
    }

    /** The instance's extra-particle count param key (up to 9). */
    private static String extraParticleCountKey(String instanceId) {
        return instanceId + "__extraParticleCount";
    }

    /**
     * Whether the instance's template declares a {@code particle} param of
     * particle type, so it may layer extra particles.
     */
    public static boolean hasPrimaryParticle(String instanceId) {
        // Requires both the exact key "particle" and the PARTICLE type; a particle param under
        // another key does not enable extra slots.
        return SpellMakerTemplates.get(templateIdOf(instanceId))
                .map(t -> t.params().stream().anyMatch(
                        p -> p.type() == ParamType.PARTICLE && p.key().equals("particle")))
                .orElse(false);
    }

    /** Appends one extra {@code <id>__particle<N>} slot (up to 9). */
    public static void addParticleSlot(ParamValues values, String instanceId) {
        String key = extraParticleCountKey(instanceId);
        int next = Math.min(values.getInt(key, 0) + 1, 9);
        values.setRaw(key, String.valueOf(next));
    }

    /** Removes the last extra particle slot, if any. */
    public static void removeParticleSlot(ParamValues values, String instanceId) {
        String key = extraParticleCountKey(instanceId);
        int next = Math.max(values.getInt(key, 0) - 1, 0);
        values.setRaw(key, String.valueOf(next));
    }

    /** The instance's extra-step count param key (up to 18). */
    private static String extraStepCountKey(String instanceId) {
        return instanceId + "__extraStepCount";
    }

    /** Whether the instance's template declares a step pattern. */
    public static boolean hasStepPattern(String instanceId) {
        return SpellMakerTemplates.get(templateIdOf(instanceId))
                .map(t -> t.params().stream().anyMatch(p -> p.key().equals("step1Angle")))
                .orElse(false);
    }

    /** Appends one more step to the instance's pattern (up to 18). */
    public static void addStepSlot(ParamValues values, String instanceId) {
        String key = extraStepCountKey(instanceId);
        // Steps, like outcomes, cap at 18 extras rather than 9.
        int next = Math.min(values.getInt(key, 0) + 1, 18);
        values.setRaw(key, String.valueOf(next));
    }

    /** The instance's extra-outcome count param key (up to 18). */
    private static String extraOutcomeCountKey(String instanceId) {
        return instanceId + "__extraOutcomeCount";
    }

    /** Whether the instance's template declares roulette outcomes. */
    public static boolean hasRouletteOutcomes(String instanceId) {
        return SpellMakerTemplates.get(templateIdOf(instanceId))
                .map(t -> t.params().stream().anyMatch(p -> p.key().equals("outcome1Effect")))
                .orElse(false);
    }

    /** Appends one more outcome to the instance's roulette pool (up to 18). */
    public static void addOutcomeSlot(ParamValues values, String instanceId) {
        String key = extraOutcomeCountKey(instanceId);
        int next = Math.min(values.getInt(key, 0) + 1, 18);
        values.setRaw(key, String.valueOf(next));
    }

    /** Removes the instance's last extra outcome, if any. */
    public static void removeOutcomeSlot(ParamValues values, String instanceId) {
        String key = extraOutcomeCountKey(instanceId);
        int next = Math.max(values.getInt(key, 0) - 1, 0);
        values.setRaw(key, String.valueOf(next));
    }

    /** The instance's extra-on-hit-effect count param key (up to 9). */
    private static String extraOnHitEffectCountKey(String instanceId) {
        return instanceId + "__extraOnHitEffectCount";
    }

    /** Whether the instance's template declares an on-hit effect. */
    public static boolean hasOnHitEffect(String instanceId) {
        return SpellMakerTemplates.get(templateIdOf(instanceId))
                .map(t -> t.params().stream().anyMatch(p -> p.key().equals("applyOnHitEffect")))
                .orElse(false);
    }

    /** Appends one more on-hit effect to the instance's apply-list (up to 9 extras). */
    public static void addOnHitEffectSlot(ParamValues values, String instanceId) {
        String key = extraOnHitEffectCountKey(instanceId);
        int next = Math.min(values.getInt(key, 0) + 1, 9);
        values.setRaw(key, String.valueOf(next));
    }

    /** Removes the instance's last extra on-hit effect, if any. */
    public static void removeOnHitEffectSlot(ParamValues values, String instanceId) {
        String key = extraOnHitEffectCountKey(instanceId);
        int next = Math.max(values.getInt(key, 0) - 1, 0);
        values.setRaw(key, String.valueOf(next));
    }

    /**
     * The editable params of one component instance, prefixed by the instance
     * id and labelled with the template name.
     */
    public static List<ParamDef> componentParams(String instanceId, ParamValues values) {
        String baseId = templateIdOf(instanceId);
        Optional<SpellMakerTemplate> opt = SpellMakerTemplates.get(baseId);
        if (opt.isEmpty()) return List.of();
        SpellMakerTemplate t = opt.get();
        List<ParamDef> out = new ArrayList<>();
        // Per-component fire delay (ticks) before this effect runs.
        out.add(ParamDef.intParam(instanceId + "__" + DELAY_TICKS_KEY, 0,
                t.displayName() + ": Delay (ticks, 20 = 1s)"));
        // Optional sound played as this component starts casting. The first slot
        // is the base cue; the editor can append more slots.
        int castSoundSlots = Math.min(MAX_EXTRA_CAST_SOUNDS, values.getInt(extraCastSoundCountKey(instanceId), 0));
        // One base slot plus the extras, e.g. a count of 2 lists slots 1, 2 and 3.
        for (int i = 1; i <= 1 + castSoundSlots; i++) {
            out.addAll(castSoundSlotParams(instanceId, i, t.displayName()));
        }
        // Hit/kill cues, with the shared appendable-slot mechanism (SpellSounds).
        for (String cueKey : List.of("hitSound", "killSound")) {
            int cueExtra = Math.min(SpellSounds.MAX_EXTRA_HOOK_SOUNDS,
                    values.getInt(instanceId + "__" + SpellSounds.extraCountKey(cueKey), 0));
            for (int i = 1; i <= 1 + cueExtra; i++) {
                for (ParamDef d : SpellSounds.hookSlotParams(cueKey, i)) {
                    out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                            d.defaultValue(), t.displayName() + ": " + d.label()));
                }
            }
        }
        // Built-in sound params of this template.
        for (ParamDef d : SpellSounds.builtinParams(baseId)) {
            out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                    d.defaultValue(), t.displayName() + ": " + d.label()));
        }
        for (ParamDef d : t.params()) {
            out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                    d.defaultValue(), t.displayName() + ": " + d.label()));
            // Entity params grow pitch/yaw/roll rotation controls.
            if (d.type() == ParamType.ENTITY) {
                for (String axis : new String[]{"Pitch", "Yaw", "Roll"}) {
                    out.add(ParamDef.floatParam(
                            instanceId + "__" + d.key() + "Rot" + axis, 0f,
                            t.displayName() + ": " + d.label() + " " + axis + " (deg)"));
                }
            }
            // Non-beam item params grow scale, model and VisualTransform params.
            if (d.type() == ParamType.ITEM && !d.key().startsWith("beam")) {
                out.add(ParamDef.floatParam(
                        instanceId + "__" + d.key() + "Scale", 1f,
                        t.displayName() + ": " + d.label() + " Scale"));
                out.add(ParamDef.modelParam(
                        instanceId + "__" + d.key() + "Model", "",
                        t.displayName() + ": " + d.label() + " Model"));
                for (ParamDef vp : VisualTransform.params(d.key(), d.label())) {
                    out.add(new ParamDef(instanceId + "__" + vp.key(), vp.type(),
                            vp.defaultValue(), t.displayName() + ": " + vp.label()));
                }
            }
        }
        // Line-drawing templates get Beam FX params, unless the template
        // already declares its own beamStyle.
        if (BeamTemplates.drawsLines(baseId)
                && t.params().stream().noneMatch(p -> p.key().equals("beamStyle"))) {
            for (ParamDef d : BeamFx.params()) {
                out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                        d.defaultValue(), t.displayName() + ": " + d.label()));
            }
        }
        // A particle that needs its own settings grows them too; the
        // "particle" param takes precedence over the others.
        String settingsParticle = null;
        // Reads the instance's current value, so the settings listed follow what the user has
        // picked. The first particle that needs settings wins unless a param keyed "particle" also
        // needs them.
        for (ParamDef d : t.params()) {
            if (d.type() != ParamType.PARTICLE) continue;
            String cur = values.getRaw(instanceId + "__" + d.key(), d.defaultValue());
            if (SpellMakerUtil.particleNeedsSettings(cur)
                    && (settingsParticle == null || d.key().equals("particle"))) {
                settingsParticle = cur;
            }
        }
        if (settingsParticle != null) {
            // Settings use an empty slot suffix, so they belong to the base particle, while extra
            // slots pass their number.
            for (ParamDef d : SpellMakerUtil.particleSettingParams("", settingsParticle)) {
                out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                        d.defaultValue(), t.displayName() + ": " + d.label()));
            }
        }
        // Extra particle slots from 2 on, each with its own settings if needed.
        if (hasPrimaryParticle(instanceId)) {
            // Unlike the cast-sound count, these counts are not re-clamped on read; they rely on
            // the add methods' caps.
            int extra = values.getInt(extraParticleCountKey(instanceId), 0);
            // Extra slots start at 2 because slot 1 is the template's own "particle" param.
            for (int i = 2; i <= 1 + extra; i++) {
                for (ParamDef d : SpellMakerUtil.particleSlotParams(i, "minecraft:crit")) {
                    out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                            d.defaultValue(), t.displayName() + ": " + d.label()));
                }
                // The default must match the one passed to particleSlotParams, or an unset slot
                // would be judged by a different particle.
                String cur = values.getRaw(instanceId + "__particle" + i, "minecraft:crit");
                if (SpellMakerUtil.particleNeedsSettings(cur)) {
                    for (ParamDef d : SpellMakerUtil.particleSettingParams(String.valueOf(i), cur)) {
                        out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                                d.defaultValue(), t.displayName() + ": " + d.label()));
                    }
                }
            }
        }
        // Step-pattern templates grow appendable per-step slots.
        if (hasStepPattern(instanceId)) {
            int extra = values.getInt(extraStepCountKey(instanceId), 0);
            for (int i = 2; i <= 1 + extra; i++) {
                for (ParamDef d : SpellMakerUtil.stepSlotParams(i, 0f, 3f)) {
                    out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                            d.defaultValue(), t.displayName() + ": " + d.label()));
                }
            }
        }
        // Roulette templates list each extra outcome at slot i >= 2; the base
        // outcome stays the template's own params.
        if (hasRouletteOutcomes(instanceId)) {
            int extraOut = values.getInt(extraOutcomeCountKey(instanceId), 0);
            for (int i = 2; i <= 1 + extraOut; i++) {
                for (ParamDef d : SpellMakerUtil.outcomeSlotParams(i, "minecraft:poison")) {
                    out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                            d.defaultValue(), t.displayName() + ": " + d.label()));
                }
            }
        }
        // Extra on-hit effect slots from 2 on, after the base effect params.
        if (hasOnHitEffect(instanceId)) {
            int extraHit = values.getInt(extraOnHitEffectCountKey(instanceId), 0);
            for (int i = 2; i <= 1 + extraHit; i++) {
                for (ParamDef d : SpellMakerUtil.onHitEffectSlotParams(i)) {
                    out.add(new ParamDef(instanceId + "__" + d.key(), d.type(),
                            d.defaultValue(), t.displayName() + ": " + d.label()));
                }
            }
        }
        return out;
    }

    /** Templates selectable as a component (all but hybrid itself). */
    public static List<SpellMakerTemplate> availableComponents() {
        List<SpellMakerTemplate> out = new ArrayList<>(SpellMakerTemplates.all());
        // Excluded by id, so a hybrid can never contain a hybrid, which would otherwise recurse
        // during cast.
        out.removeIf(t -> t.id().equals("hybrid"));
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // Apply every active component in list order, each seeing its own
        // prefixed params on a prefixed view. A per-component fire delay
        // (ticks) defers its whole effect. With no components the hybrid does
        // nothing.
        for (String instanceId : activeComponentIds(values)) {
            Optional<SpellMakerTemplate> opt = SpellMakerTemplates.get(templateIdOf(instanceId));
            if (opt.isEmpty()) continue;
            SpellMakerTemplate t = opt.get();
            // Bind the caster to the component's prefixed values before casting.
            PrefixedParamValues component = new PrefixedParamValues(values, instanceId);
            // The delay is read from the hybrid-level prefixed key, not through the prefixed view.
            int delay = values.getInt(instanceId + "__" + DELAY_TICKS_KEY, 0);
            Runnable fire = () -> {
                playCastSounds(level, caster, values, instanceId);
                // The caster is bound right before the cast, so delayed components bind at fire
                // time rather than at schedule time.
                SpellCastContext.bindCaster(component, caster.m_20148_());
                SpellCastContext.run(component, () -> t.cast(level, caster, component));
            };
            // A zero or negative delay fires inline within this cast; anything else is handed to
            // the scheduler.
            if (delay <= 0) fire.run();
            else DelayedTaskScheduler.schedule(fire, delay);
        }
    }

    /** Plays the base cast sound plus any appendable cast-sound slots for one hybrid component. */
    private static void playCastSounds(ServerLevel level, LivingEntity caster, ParamValues values, String instanceId) {
        int extraCount = Math.min(MAX_EXTRA_CAST_SOUNDS, values.getInt(extraCastSoundCountKey(instanceId), 0));
        for (int slot = 1; slot <= 1 + extraCount; slot++) {
            String soundKey = instanceId + "__" + castSoundKey(slot);
            String soundId = values.getString(soundKey, "");
            if (soundId.isBlank()) continue;
            // Volume is floored at 0 and pitch clamped to 0.1..2; a negative delay counts as
            // immediate.
            float volume = Math.max(0f, values.getFloat(soundKey + "Volume", 1f));
            float pitch = Math.max(0.1f, Math.min(2f, values.getFloat(soundKey + "Pitch", 1f)));
            int delayTicks = Math.max(0, values.getInt(soundKey + "DelayTicks", 0));
            if (delayTicks <= 0) {
                playCastSound(level, caster, soundId, volume, pitch);
            } else {
                DelayedTaskScheduler.schedule(() -> playCastSound(level, caster, soundId, volume, pitch), delayTicks);
            }
        }
    }

    private static void playCastSound(ServerLevel level, LivingEntity caster, String soundId, float volume, float pitch) {
        // Checked again at play time because delayed sounds may fire after the caster has died.
        if (soundId == null || soundId.isBlank() || !caster.m_6084_()) return;
        var loc = ResourceLocation.m_135820_(soundId);
        // An id that fails to parse or is not registered plays nothing rather than throwing.
        SoundEvent se = loc == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(loc);
        if (se != null) {
            level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), se,
                    SoundSource.PLAYERS, volume, pitch);
        }
    }
}
