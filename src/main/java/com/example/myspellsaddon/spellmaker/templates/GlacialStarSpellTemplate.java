/*
 * Casting picks a point from DrawnSpellUtil.enemyFeetPoint and builds a star of straight spikes
 * that all start at that point, with directions taken from a Fibonacci lattice and randomly
 * perturbed. For each spike, cast() draws particles along it, lines it with frozen falling-block
 * props and damages and freezes the living entities that gatherAlongLine returns for it. The props
 * and each spike's base and tip are captured by a task scheduled holdTicks later. That task runs
 * shatter(), which removes the props and hits entities along the same lines a second time with a
 * wider thickness.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Erupts a star of ice spikes around the target point that damage and freeze
 * anyone in their path, holds it briefly, then shatters it for a second hit.
 */
public class GlacialStarSpellTemplate implements SpellMakerTemplate {
    /**
     * cast() clamps spikeCount to 2..24, so 30 becomes 24 and 0 becomes 2.
     */
    private static final int MAX_SPIKES = 24;

    @Override public String id() { return "glacial_star"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Glacial Star"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Spike Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Spike Particle"),
                ParamDef.particleParam("shatterParticle", "minecraft:item_snowball", "Shatter Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.mobEffectParam("freezeEffect", "myspellsaddon:frozen", "Freeze Effect"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range"),
                ParamDef.intParam("spikeCount", 12, "Number of Spikes (capped at 24)"),
                ParamDef.floatParam("spikeLength", 4f, "Spike Length"),
                ParamDef.floatParam("jitter", 0.35f, "Direction Jitter (0 = tidy star, 1 = chaos)"),
                ParamDef.floatParam("spikeThickness", 0.6f, "Spike Collision Thickness"),
                ParamDef.floatParam("eruptDamage", 8f, "Damage as a Spike Erupts"),
                ParamDef.intParam("freezeTicks", 40, "Freeze Duration on Eruption Hit"),
                ParamDef.intParam("holdTicks", 30, "How Long the Star Holds Before Shattering"),
                ParamDef.floatParam("shatterDamage", 6f, "Shard-Spray Damage on Shatter"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters are appended after the template's own, so this
        // template's entries always come first in the list.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the bound-spell override reports true, the cast ends here and no spikes, props or
        // damage are produced.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // The result, after m_82520_(0, 1.0, 0), is the shared base of every spike and the
        // starting point of every prop line.
        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 18f)).m_82520_(0, 1.0, 0);
        int count = Math.min(MAX_SPIKES, Math.max(2, values.getInt("spikeCount", 12)));
        float length = values.getFloat("spikeLength", 4f);
        float jitter = values.getFloat("jitter", 0.35f);
        float thickness = values.getFloat("spikeThickness", 0.6f);
        float eruptDamage = values.getFloat("eruptDamage", 8f);
        // Freeze duration is floored at 1, so a configured 0 or negative still yields a 1-tick
        // effect.
        int freezeTicks = Math.max(1, values.getInt("freezeTicks", 40));
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions spikeParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"));
        MobEffect freezeEffect = SpellMakerUtil.resolveMobEffect(values.getResourceLocation("freezeEffect", "myspellsaddon:frozen"));
        var blockVisual = Block.m_49814_(SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:packed_ice")));
        // If the item resolves to Blocks.f_50016_, the props use Blocks.f_50354_ instead.
        if (blockVisual == Blocks.f_50016_) blockVisual = Blocks.f_50354_;

        // Kept for the shatter phase.
        List<FallingBlockEntity> segments = new ArrayList<>();
        // Every entry reuses the same origin as its base; shatter() reads index 0 as base and
        // index 1 as tip.
        List<Vec3[]> spikeData = new ArrayList<>(); // each entry = {base, tip}
        // Shared across all spikes, so an entity crossed by several spikes takes eruption damage
        // and the freeze only once per cast.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < count; i++) {
            // Each component of the lattice direction gets (r - 0.5) * 2 * jitter added before
            // m_82541_, so jitter scales the random spread and jitter 0 keeps the exact lattice
            // direction.
            Vec3 dir = fibSphere(i, count)
                    .m_82520_((level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                              (level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                              (level.f_46441_.m_188500_() - 0.5) * 2 * jitter)
                    .m_82541_();
            // The tip is origin plus the direction scaled by spikeLength.
            Vec3 tip = origin.m_82549_(dir.m_82490_(length));
            spikeData.add(new Vec3[]{origin, tip});
            if (spikeParticle != null) {
                // Particle count is four per unit of length with a floor of 6: length 4 gives 16
                // and length 1 gives 6.
                SpellMakerUtil.spawnParticleLine(level, spikeParticle, origin, tip, Math.max(6, (int) (length * 4)));
            }
            // Spawn the ice block visuals along the spike, hanging still.
            int steps = Math.max(1, (int) length);
            // The loop starts at s = 1, so no prop sits at the origin and the last one lands on
            // the tip: length 4 places props at 1, 2, 3 and 4, while length 2.5 gives two props,
            // at 1.25 and 2.5.
            for (int s = 1; s <= steps; s++) {
                Vec3 p = origin.m_82549_(dir.m_82490_(length * ((float) s / steps)));
                // Every prop returned here is kept in segments so the scheduled shatter task can
                // remove it.
                segments.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_),
                        blockVisual.m_49966_()));
            }
            // Immediate damage check along this spike's own line.
            for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, origin, tip, caster, thickness)) {
                // hit.add is false for an entity an earlier spike already struck, which skips both
                // its damage and its freeze.
                if (hit.add(e)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, e, eruptDamage, school, values);
                    // The freeze is skipped when the effect id did not resolve, and it is applied
                    // at amplifier 0.
                    if (freezeEffect != null) e.m_7292_(new MobEffectInstance(freezeEffect, freezeTicks, 0, false, true));
                }
            }
        }

        // The hold is floored at 1 tick.
        int hold = Math.max(1, values.getInt("holdTicks", 30));
        // The lambda captures segments and spikeData, and this scheduled shatter() is where the
        // props are removed.
        DelayedTaskScheduler.schedule(() -> shatter(level, caster, values, segments, spikeData), hold);
    }

    private void shatter(ServerLevel level, LivingEntity caster, ParamValues values,
                         List<FallingBlockEntity> segments, List<Vec3[]> spikeData) {
        // Props are removed before the caster check, so the star vanishes even when
        // caster.m_6084_() is false and the shatter damage is skipped.
        segments.forEach(Entity::m_146870_);
        if (!caster.m_6084_()) return;
        float thickness = values.getFloat("spikeThickness", 0.6f);
        float shatterDamage = values.getFloat("shatterDamage", 6f);
        String school = values.getString("school", "irons_spellbooks:ice");
        ParticleOptions shatterParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("shatterParticle", "minecraft:item_snowball"));
        // This is a fresh set, so an entity hit at eruption can be hit again here, once per
        // shatter.
        Set<LivingEntity> hit = new HashSet<>();
        for (Vec3[] s : spikeData) {
            if (shatterParticle != null) {
                // Each spike gets a fixed 8 shatter particles whatever its length.
                SpellMakerUtil.spawnParticleLine(level, shatterParticle, s[0], s[1], 8);
            }
            // The line thickness is widened by 0.4, so the default 0.6 becomes 1.0 and the shatter
            // reaches slightly past the eruption lines.
            for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, s[0], s[1], caster, thickness + 0.4f)) {
                if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, shatterDamage, school, values);
            }
        }
    }

    /**
     * Evenly distributes {@code count} unit vectors over a sphere using the
     * Fibonacci lattice.
     */
    private static Vec3 fibSphere(int i, int count) {
        // y steps evenly from 1 down to -1 over the indices; count 3 gives 1, 0 and -1, and count
        // 1 gives 0.
        double y = count <= 1 ? 0 : 1.0 - (2.0 * i) / (count - 1.0);
        // Math.max keeps rounding from producing a negative square-root argument, and at y = ±1
        // the radius is 0, so the first and last points are the poles.
        double radius = Math.sqrt(Math.max(0, 1.0 - y * y));
        // The angle advances by the golden angle, π(3 − √5) ≈ 2.4 radians, per index, which
        // spreads neighbouring indices around the sphere.
        double theta = Math.PI * i * (3.0 - Math.sqrt(5.0));
        return new Vec3(Math.cos(theta) * radius, y, Math.sin(theta) * radius).m_82541_();
    }
}
