/*
 * Casts a staggered volley of beams at one spot. cast picks an aim point and the nearest living
 * target once, then schedules one spawnBlaster task per blaster, each stagger ticks after the
 * previous one. Each spawnBlaster picks a random point on a ring above the target and starts its
 * own one-tick chargeTick chain, which draws a skull and a preview line. When charging ends, fire
 * damages entities along the beam and draws it. Every stage returns early once caster.m_6084_() is
 * false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Charges up a ring of blaster skulls around the target, then fires a beam from each one sequentially. */
public class GasterBlasterSpellTemplate implements SpellMakerTemplate {

    /**
     * Clamp ceiling for blasterCount in cast; also put into the parameter label so the shown limit
     * matches the clamp.
     */
    private static final int MAX_BLASTERS = 12;

    @Override public String id() { return "gaster_blasters"; }
    @Override public TemplateCategory category() { return TemplateCategory.BOSS; }
    @Override public String displayName() { return "Gaster Blasters"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the addAll calls below would
        // throw on it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.particleParam("skullParticle", "minecraft:soul_fire_flame", "Blaster Skull Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24f, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 6f, "Radius Around the Aimed Point to Find the Target"),
                ParamDef.intParam("blasterCount", 4, "Blasters (capped at " + MAX_BLASTERS + ")"),
                ParamDef.floatParam("ringRadius", 6f, "Blaster Distance From the Target"),
                ParamDef.floatParam("blasterHeight", 2f, "Blaster Height Above the Target"),
                ParamDef.intParam("staggerTicks", 6, "Ticks Between Each Blaster Appearing"),
                ParamDef.intParam("chargeTicks", 20, "Charge Time Before Firing (ticks)"),
                ParamDef.floatParam("beamLength", 18f, "Beam Length"),
                ParamDef.floatParam("beamWidth", 1f, "Beam Hit Width"),
                ParamDef.floatParam("damage", 8f, "Beam Damage")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override reports true, it has handled the cast and nothing below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 24f));
        // target can be null when nothing living is within searchRadius of aim; spawnBlaster then
        // centres on aim instead.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, aim, v.getFloat("searchRadius", 6f), caster);

        // Clamped to 1..MAX_BLASTERS: 0 gives 1 blaster, 20 gives 12.
        int count = Math.min(MAX_BLASTERS, Math.max(1, v.getInt("blasterCount", 4)));
        // A negative stagger becomes 0, so every blaster is then scheduled with delay 0.
        int stagger = Math.max(0, v.getInt("staggerTicks", 6));

        for (int i = 0; i < count; i++) {
            // With the defaults of 4 blasters and 6 stagger, blasters appear at ticks 0, 6, 12 and
            // 18.
            int delay = i * stagger;
            DelayedTaskScheduler.schedule(() -> spawnBlaster(level, caster, v, target, aim), delay);
        }
    }

    private void spawnBlaster(ServerLevel level, LivingEntity caster, ParamValues v,
                              LivingEntity target, Vec3 aim) {
        // Re-checked here because up to (count-1)*stagger ticks may pass between cast and this
        // task.
        if (!caster.m_6084_()) return;

        // The centre is worked out when each blaster spawns, not at cast time. It uses half the
        // target's m_20206_() above its m_20182_(), or aim raised by 1 when there is no usable
        // target.
        Vec3 center = target != null && target.m_6084_()
                ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                : aim.m_82520_(0, 1, 0);

        // Each blaster gets its own random angle. With angle 0 and ring 6, the offset is +6 on x,
        // 0 on z and blasterHeight on y.
        double angle = level.f_46441_.m_188500_() * Math.PI * 2;
        float ring = v.getFloat("ringRadius", 6f);
        Vec3 blasterPos = center.m_82520_(Math.cos(angle) * ring, v.getFloat("blasterHeight", 2f),
                Math.sin(angle) * ring);

        SpellMakerUtil.playSoundId(level, blasterPos, "minecraft:entity.warden.sonic_charge", 0.8f, 1.3f);
        // chargeTicks is at least 1. The first chargeTick runs right away with ticked 0.
        chargeTick(level, caster, v, blasterPos, center, 0, Math.max(1, v.getInt("chargeTicks", 20)));
    }

    private void chargeTick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 blasterPos,
                            Vec3 center, int ticked, int chargeTicks) {
        // With chargeTicks 20, calls run with ticked 0..20 one tick apart, and the call with
        // ticked 20 fires. That is 20 ticks after spawn.
        if (!caster.m_6084_()) return;

        // blasterPos and center are fixed when the blaster spawns, so the beam direction does not
        // follow later target movement.
        Vec3 toTarget = center.m_82546_(blasterPos).m_82541_();

        if (ticked >= chargeTicks) {
            fire(level, caster, v, blasterPos, toTarget);
            return;
        }

        ParticleOptions skull = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("skullParticle", "minecraft:soul_fire_flame"));
        // Visuals come only on even ticks: 20 charge ticks give 10 bursts. A null skull particle
        // skips the visuals but the charge still counts up.
        if (skull != null && (ticked % 2) == 0) {
            SpellParticles.send(level, skull, blasterPos.f_82479_, blasterPos.f_82480_, blasterPos.f_82481_,
                    6, 0.35, 0.35, 0.35, 0);
            Vec3 previewEnd = blasterPos.m_82549_(toTarget.m_82490_(v.getFloat("beamLength", 18f)));
            SpellMakerUtil.spawnParticleLine(level, skull, blasterPos, previewEnd, 10);
        }

        // Each step schedules the next one tick later. This recursion is the only thing that moves
        // the charge toward fire.
        DelayedTaskScheduler.schedule(() -> chargeTick(level, caster, v, blasterPos, center, ticked + 1, chargeTicks), 1);
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 blasterPos, Vec3 dir) {
        Vec3 beamEnd = blasterPos.m_82549_(dir.m_82490_(v.getFloat("beamLength", 18f)));
        String school = v.getString("school", "irons_spellbooks:ender");
        float damage = v.getFloat("damage", 8f);

        // Each entity returned for the beam line and width takes damage once from this blaster.
        // Separate blasters hit again on their own.
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, blasterPos, beamEnd, caster,
                v.getFloat("beamWidth", 1f))) {
            hit.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, v);
        }

        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:end_rod"));
        // Particle count is 4 per unit of the blasterPos-to-beamEnd span given by m_82554_: a span
        // of 18 gives 72.
        SpellMakerUtil.spawnParticleLine(level, beamParticle, blasterPos, beamEnd,
                (int) (blasterPos.m_82554_(beamEnd) * 4));
        if (beamParticle != null) {
            SpellMakerUtil.sendParticleBurst(level, blasterPos.f_82479_, blasterPos.f_82480_, blasterPos.f_82481_, v, beamParticle);
        }
        SpellMakerUtil.playSoundId(level, blasterPos, "minecraft:entity.warden.sonic_boom", 1f, 1.2f);
    }
}
