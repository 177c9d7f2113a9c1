/*
 * Builds an invisible wall ahead of the caster that drifts forward, removes projectiles near its
 * plane, and draws itself with particles. Each tick it checks a box around the wall for
 * projectiles. cast fixes the start centre and the horizontal facing once. wallTick then runs once
 * per tick from step 0, recomputing the wall position from the step count and rescheduling itself
 * until durationTicks steps have passed or the caster is not alive. Parameters are reread on every
 * step from the same ParamValues.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wind Wall. Conjures a vertical barrier of air in front of the caster
 * that drifts forward over the first quarter of its duration and deletes
 * any projectile crossing it. Projectiles launched by the caster
 * themselves pass through when {@code allowOwnProjectiles} is on
 * (default).
 */
public class WindWallSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "wind_wall";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SIGNATURE;
    }

    @Override
    public String displayName() {
        return "Wind Wall";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Wind Particle"),
                ParamDef.floatParam("spawnDistance", 2.5F, "Distance in Front of the Caster"),
                ParamDef.floatParam("wallWidth", 7.0F, "Wall Width"),
                ParamDef.floatParam("wallHeight", 4.0F, "Wall Height"),
                ParamDef.floatParam("driftDistance", 2.0F, "How Far the Wall Drifts Forward"),
                ParamDef.intParam("durationTicks", 80, "Wall Duration (ticks)"),
                ParamDef.boolParam("allowOwnProjectiles", true, "Let the Caster's Own Projectiles Through")));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        // The facing is flattened; looking straight up or down leaves almost nothing, so +Z is
        // used instead of normalising a near-zero vector.
        Vec3 facing = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        Vec3 forwardDir = facing.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : facing.m_82541_();
        // The start centre sits spawnDistance ahead of the caster's position.
        Vec3 startCenter = caster.m_20182_().m_82549_(forwardDir.m_82490_(p.getFloat("spawnDistance", 2.5F)));

        // Spawn flourish — a faint whoosh sound.
        SpellMakerUtil.playSoundId(level, startCenter, "minecraft:item.elytra.flying", 0.5F, 1.6F);

        // At least one step always runs.
        int durationTicks = Math.max(1, p.getInt("durationTicks", 80));
        wallTick(level, caster, p, startCenter, forwardDir, 0, durationTicks);
    }

    private void wallTick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 startCenter,
                           Vec3 forwardDir, int step, int durationTicks) {
        if (!caster.m_6084_() || step >= durationTicks) {
            return;
        }

        // The drift finishes at a quarter of the duration: with 80 ticks, step 10 gives progress
        // 0.5 and step 20 onward gives 1, so the wall moves driftDistance and then holds.
        double progress = Math.min(1.0, step / (durationTicks * 0.25));
        Vec3 wallPos = startCenter.m_82549_(forwardDir.m_82490_(p.getFloat("driftDistance", 2.0F) * progress));
        // Horizontal perpendicular of the facing; the wall spans along it.
        Vec3 lateral = new Vec3(-forwardDir.f_82481_, 0, forwardDir.f_82479_);
        float halfWidth = p.getFloat("wallWidth", 7.0F) / 2.0F;
        float height = p.getFloat("wallHeight", 4.0F);

        Vec3 leftTip = wallPos.m_82549_(lateral.m_82490_(halfWidth));
        Vec3 rightTip = wallPos.m_82546_(lateral.m_82490_(halfWidth));
        // Broad query box covering the wall's horizontal extent padded by 1 block on each side,
        // from 0.5 below the centre up to height above it; the precise test comes below.
        AABB wallBox = new AABB(
                Math.min(leftTip.f_82479_, rightTip.f_82479_) - 1.0, wallPos.f_82480_ - 0.5, Math.min(leftTip.f_82481_, rightTip.f_82481_) - 1.0,
                Math.max(leftTip.f_82479_, rightTip.f_82479_) + 1.0, wallPos.f_82480_ + height, Math.max(leftTip.f_82481_, rightTip.f_82481_) + 1.0);
        boolean allowOwn = p.getBoolean("allowOwnProjectiles", true);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:cloud"));

        for (Projectile proj : level.m_45976_(Projectile.class, wallBox)) {
            Entity owner = proj.m_19749_();
            // Only the caster's own projectiles are exempt, and only while allowOwn is on;
            // everyone else's are still removed.
            if (allowOwn && owner == caster) {
                continue;
            }
            // Only deflect projectiles that are genuinely crossing the
            // wall's plane, not ones merely brushing the loose bounding box.
            Vec3 toProj = proj.m_20182_().m_82546_(wallPos);
            double alongForward = Math.abs(toProj.m_82526_(forwardDir));
            double alongLateral = Math.abs(toProj.m_82526_(lateral));
            // Kept when within 0.9 blocks of the plane and within half the width sideways, so a
            // 7-wide wall catches projectiles up to 3.5 blocks left or right; height is bounded
            // only by the box.
            if (alongForward <= 0.9 && alongLateral <= halfWidth) {
                if (particle != null) {
                    SpellParticles.send(level, particle, proj.m_20185_(), proj.m_20186_(), proj.m_20189_(), 6, 0.1, 0.1, 0.1, 0.05);
                }
                // The projectile is removed outright, not reflected.
                proj.m_146870_();
            }
        }

        // Wall particles every other tick, ten per pass.
        if (step % 2 == 0 && particle != null) {
            for (int i = 0; i < 10; i++) {
                // u spreads particles across the full width, and v runs from the base up to
                // height.
                double u = (level.f_46441_.m_188500_() * 2.0 - 1.0) * halfWidth;
                double v = level.f_46441_.m_188500_() * height;
                SpellParticles.send(level, particle,
                        wallPos.f_82479_ + lateral.f_82479_ * u, wallPos.f_82480_ + v, wallPos.f_82481_ + lateral.f_82481_ * u,
                        1, 0.05, 0.1, 0.05, 0.02);
            }
        }

        // Runs the next step one tick later with the same start centre and facing.
        DelayedTaskScheduler.schedule(
                () -> wallTick(level, caster, p, startCenter, forwardDir, step + 1, durationTicks), 1);
    }
}
