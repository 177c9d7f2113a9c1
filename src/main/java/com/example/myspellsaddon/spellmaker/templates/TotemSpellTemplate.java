/*
 * Casting puts a mob body at a ground point within the placement range and then runs the aura
 * through tick, which schedules itself again one tick later through DelayedTaskScheduler. Each run
 * draws a particle ring every fifth tick. Every pulse interval, pulse applies the chosen mob
 * effect to living entities in the radius, skipping the totem and, unless allowed, the caster's
 * allies. No fields hold state: the totem, centre, elapsed count and lifetime travel in each
 * scheduled closure. The chain ends, and the totem is handed to EntitySpellUtil.remove, when the
 * lifetime is spent or the totem's own end check fires.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Totem — plants a frozen mob (no AI, invulnerable, silent) at the aimed ground point; every pulse
 * it applies the chosen effect to everything within its radius, until its lifetime ends.
 */
public class TotemSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "totem";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Totem";
    }

    @Override
    public List<ParamDef> params() {
        // The defaults here match the fallbacks passed to the getters in cast, tick and pulse, so
        // a missing value behaves like an untouched one. The list is mutable so that the shared
        // particle-slot and spell-only groups can be appended.
        List<ParamDef> params = new ArrayList<>(List.of(
                new ParamDef("totemEntity", ParamType.ENTITY, "minecraft:zombie", "Totem Mob"),
                ParamDef.particleParam("particle", "minecraft:witch", "Aura Particle"),
                ParamDef.mobEffectParam("effect", "minecraft:slowness", "Effect"),
                ParamDef.intParam("amplifier", 0, "Effect Strength (0 = level I)"),
                ParamDef.intParam("effectDurationTicks", 60, "Effect Duration (ticks)"),
                ParamDef.floatParam("range", 20f, "Placement Range"),
                ParamDef.floatParam("radius", 6f, "Effect Radius"),
                ParamDef.intParam("durationTicks", 300, "Totem Lifetime (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 20, "Ticks Between Pulses"),
                ParamDef.boolParam("affectAllies", false, "Also Affect You and Your Allies")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:witch"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound-spell override applies, it replaces the whole totem and nothing is placed.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The lifetime is clamped to at least 1. For example, -5 becomes 1: tick 0 draws and
        // pulses, and tick 1 ends the effect.
        int lifetime = Math.max(1, v.getInt("durationTicks", 300));
        Vec3 spot = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 20f));
        // Facing back toward the caster.
        Vec3 facing = caster.m_20182_().m_82546_(spot);
        // The totem may be null. tick only runs the end check on a non-null totem, and the
        // identity test in pulse never matches null.
        Entity totem = EntitySpellUtil.puppet(level, v.getResourceLocation("totemEntity", "minecraft:zombie"), spot, facing);
        // An unknown or rejected mob type still leaves the aura working, just without a body.
        SpellMakerUtil.playSoundId(level, spot, "minecraft:block.respawn_anchor.charge", 1.0f, 0.8f);
        // Starting at elapsed 0 fires the first ring and the first pulse at once, because 0
        // divides evenly by any interval.
        tick(level, caster, v, totem, spot, 0, lifetime);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, Entity totem, Vec3 center,
                      int elapsed, int lifetime) {
        // This is checked before any drawing, so the final tick only cleans up. With a lifetime of
        // 300, the last active tick is elapsed 299.
        if (elapsed >= lifetime || (totem != null && totem.m_213877_())) {
            EntitySpellUtil.remove(totem);
            return;
        }
        // Params are read again on every tick. The radius floors at 0.5 so the ring and the search
        // area never collapse to nothing.
        float radius = Math.max(0.5f, v.getFloat("radius", 6f));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:witch"));
        // A ring is drawn every fifth tick, at elapsed 0, 5, 10 and so on, which gives 60 rings
        // over 300 ticks. A particle that fails to resolve skips the ring but not the pulse.
        if (particle != null && elapsed % 5 == 0) {
            SpellMakerUtil.spawnParticleRing(level, particle, center.m_82520_(0, 0.1, 0), radius, 24);
        }
        // The interval floors at 1 to avoid a modulo by zero. With 20, pulses land on elapsed 0,
        // 20, 40 and so on, giving 15 pulses over 300 ticks.
        if (elapsed % Math.max(1, v.getInt("pulseIntervalTicks", 20)) == 0) pulse(level, caster, v, totem, center, radius);
        // Each tick schedules exactly one successor, so the chain stops only through the early
        // return at the top.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, totem, center, elapsed + 1, lifetime), 1);
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues v, Entity totem, Vec3 center, float radius) {
        MobEffect effect = SpellMakerUtil.resolveMobEffect(v.getResourceLocation("effect", "minecraft:slowness"));
        // An effect that cannot be resolved turns the pulse into a no-op, while the ring keeps
        // drawing.
        if (effect == null) return;
        int duration = Math.max(1, v.getInt("effectDurationTicks", 60));
        // A negative amplifier is raised to 0, which is level I; the duration above floors at 1
        // tick.
        int amplifier = Math.max(0, v.getInt("amplifier", 0));
        boolean affectAllies = v.getBoolean("affectAllies", false);
        // gatherInRadius is given no excluded entity; the totem itself and, unless allowed, the
        // caster's side are filtered here.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, center, radius, null)) {
            if (e == totem) continue;
            if (!affectAllies && DrawnSpellUtil.isAlly(caster, e)) continue;
            // A new instance is built per target on each pulse. With the defaults, a 60-tick
            // effect is applied again every 20 ticks while the target stays in range.
            e.m_7292_(new MobEffectInstance(effect, duration, amplifier));
        }
    }
}
