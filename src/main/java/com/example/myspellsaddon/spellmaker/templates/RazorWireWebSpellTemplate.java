/*
 * Builds a web of wires from a hub lifted above a ground point picked within cast range, then
 * damages living things touching the wires for a set time. cast fixes the hub and fans strands
 * around it. It clips each strand against blocks to find where it ends and spawns one prop at the
 * hub and one per strand. It then hands the hub, the strand ends, the props and a per-target cut
 * map to tick. tick runs on each scheduled server tick: it redraws the wires every fifth tick,
 * cuts each target at most once per cooldown and reschedules itself until time runs out or the
 * caster dies, then removes the props.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RazorWireWebSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "razor_wire_web"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Razor Wire Web"; }

    /**
     * The template's own parameters come first, followed by the shared damage-over-time, one
     * particle-slot and spell-only groups; the list is built as an ArrayList so those groups can
     * be appended.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:tripwire_hook", "Hub / Anchor Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Wire Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 24.0F, "Cast Range"),
            ParamDef.intParam("strands", 8, "Strands"),
            ParamDef.floatParam("strandLength", 9.0F, "Max Strand Length"),
            ParamDef.floatParam("hubHeight", 1.2F, "Hub Height"),
            ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
            ParamDef.floatParam("damage", 3.0F, "Cut Damage"),
            ParamDef.intParam("cutCooldown", 12, "Ticks Between Cuts (per target)")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The hub sits at least 0.3 blocks above the chosen ground point, even when hubHeight is
        // zero or negative.
        Vec3 hub = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 24.0F))
            .m_82520_(0, Math.max(0.3F, values.getFloat("hubHeight", 1.2F)), 0);
        // Strands are clamped to 3..16, duration to at least 20 ticks and strand length to at
        // least 2 blocks, so bad inputs still produce a web.
        int strands = Math.max(3, Math.min(16, values.getInt("strands", 8)));
        int durationTicks = Math.max(20, values.getInt("durationTicks", 200));
        double length = Math.max(2.0F, values.getFloat("strandLength", 9.0F));

        List<SpellVisualProp> props = new ArrayList<>();
        List<Vec3> points = new ArrayList<>();
        props.add(SpellVisualProp.spawn(level, hub, values, "mainVisual", "minecraft:tripwire_hook", durationTicks + 5));

        // A random starting angle in [0, π) rotates the whole fan, so repeated casts do not line
        // up the same way.
        double phase = level.f_46441_.m_188500_() * Math.PI;
        for (int i = 0; i < strands; i++) {
            double angle = phase + (Math.PI * 2.0 * i / strands);
            // Tilt repeats every three strands: i % 3 of 0, 1, 2 gives a vertical part of -0.35,
            // 0, +0.35 before normalizing, so 8 strands run down, level, up, down, level, up,
            // down, level.
            double rise = ((i % 3) - 1) * 0.35;
            Vec3 direction = new Vec3(Math.cos(angle), rise, Math.sin(angle)).m_82541_();
            Vec3 end = hub.m_82549_(direction.m_82490_(length));
            BlockHitResult block = level.m_45547_(new ClipContext(hub, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // A strand that meets a block stops at the hit point, otherwise it runs its full
            // length; points keeps one end per strand in strand order.
            Vec3 hit = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
            points.add(hit);
            SpellVisualProp prop = SpellVisualProp.spawn(level, hub, values, "mainVisual", "minecraft:tripwire_hook", durationTicks + 5);
            props.add(prop);
            // The strand's prop is carried from hub to end during the travel effect and set at the
            // end on arrival, facing along the strand.
            SpellFx.travel(level, null, hub, hit, 4,
                (point, t) -> prop.place(point, direction),
                point -> prop.place(point, direction));
        }
        SpellMakerUtil.playSoundId(level, hub, "minecraft:block.tripwire.attach", 1.5F, 0.8F);
        // Maps each target's UUID to the web tick of its last cut; every tick call of this one
        // cast shares it.
        Map<UUID, Integer> lastCutTicks = new HashMap<>();
        // The first tick runs 5 ticks after the cast, which the extra 5 ticks of prop lifetime
        // cover.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, hub, points, props, lastCutTicks, 0, durationTicks), 5);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 hub, List<Vec3> points,
                      List<SpellVisualProp> props, Map<UUID, Integer> lastCutTicks, int tick, int maxTick) {
        // The loop ends once tick passes maxTick, so ticks 0..maxTick all run, or as soon as the
        // caster dies; it removes every prop and schedules nothing more.
        if (tick > maxTick || !caster.m_6084_()) {
            props.forEach(SpellVisualProp::m_146870_);
            SpellMakerUtil.playSoundId(level, hub, "minecraft:block.tripwire.detach", 1.2F, 0.8F);
            return;
        }
        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // Parameters are read again on every tick; the cooldown is held to at least 1 tick.
        int cutCooldown = Math.max(1, values.getInt("cutCooldown", 12));
        for (Vec3 point : points) {
            // Wires are redrawn every fifth tick with about 1.5 particles per block and at least
            // 4; a 9-block wire gets 13.
            if (tick % 5 == 0) SpellMakerUtil.spawnParticleLine(level, particle, hub, point, (int) Math.max(4.0, hub.m_82554_(point) * 1.5));
            for (LivingEntity target : SpellFx.line(level, caster, hub, point, 0.35)) {
                // A target never cut defaults to -1000, so its first cut always passes. With
                // cutCooldown 12, a target cut at tick 10 is skipped through tick 21 and can be
                // cut again at tick 22. A target lying on two wires in the same tick is cut only
                // by the first.
                if (lastCutTicks.getOrDefault(target.m_20148_(), -1_000) > tick - cutCooldown) continue;
                lastCutTicks.put(target.m_20148_(), tick);
                // Zeroing the hurt-immunity timer lets this cut land even if the target was hit
                // moments before.
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damage", 3.0F), school, values);
                // Each cut also applies a 30-tick effect at amplifier 2, credited to the caster.
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 2), caster);
                SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(), values, particle);
                SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.sheep.shear", 1.0F, 1.4F);
            }
        }
        // Reschedules the next step one tick later, passing on the same lists and map.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, hub, points, props, lastCutTicks, tick + 1, maxTick), 1);
    }
}
