/*
 * Creates a straight wind tunnel in front of the caster for a set number of ticks. The tunnel
 * pushes enemies along it, speeds up friendly projectiles flying with it, and turns back hostile
 * projectiles flying against it. cast fixes the tunnel's start point and direction once, then tick
 * runs once per tick through DelayedTaskScheduler until the duration runs out. Every step draws
 * particles and applies forces to the entities inside the tunnel.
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
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SlipstreamSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "slipstream"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Slipstream"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Wind Particle"),
                ParamDef.floatParam("length", 24F, "Tunnel Length"),
                ParamDef.floatParam("width", 3F, "Tunnel Half-Width"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.floatParam("push", 0.18F, "Push on Enemies (per tick)"),
                ParamDef.floatParam("boost", 1.06F, "Tailwind Projectile Speed-Up (per tick)"),
                ParamDef.floatParam("maxProjectileSpeed", 4F, "Max Boosted Projectile Speed")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Origin and direction are captured once at cast, so the tunnel stays in place even if the
        // caster moves or turns.
        final Vec3 dir = SpellFx.flatForward(caster);
        final Vec3 origin = caster.m_20182_().m_82520_(0, 0.2, 0);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:item.elytra.flying", 1F, 1.4F);
        // The duration is held to at least 1, so even a zero setting runs one step.
        tick(level, caster, params, origin, dir, 0, Math.max(1, params.getInt("durationTicks", 200)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 origin, Vec3 dir,
                      int i, int total) {
        if (i >= total) return;
        // Length and width are read again each step, so the tunnel uses the current parameter
        // values on every step.
        double length = params.getFloat("length", 24F);
        double width = params.getFloat("width", 3F);
        Vec3 center = origin.m_82549_(dir.m_82490_(length / 2));
        ParticleOptions wind = SpellFx.particle(params, "particle", "minecraft:cloud", ParticleTypes.f_123796_);

        // Particles are spawned only on even steps, six per spawning step, at random points along
        // the tunnel.
        if (i % 2 == 0) {
            for (int n = 0; n < 6; n++) {
                double along = level.f_46441_.m_188500_() * length;
                double across = (level.f_46441_.m_188500_() - 0.5) * 2 * width;
                // (-dir.z, 0, dir.x) is the horizontal perpendicular to the direction, so `across`
                // spreads particles sideways, up to plus or minus width.
                Vec3 pos = origin.m_82549_(dir.m_82490_(along)).m_82520_(-dir.f_82481_ * across, 0.3 + level.f_46441_.m_188500_() * 2.5, dir.f_82479_ * across);
                SpellParticles.send(level, wind, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, dir.f_82479_, 0, dir.f_82481_, 0.6);
            }
        }

        // A box around the tunnel's midpoint, one block larger than half the length on each
        // horizontal side, roughly gathers candidates; the exact test follows.
        AABB box = new AABB(center, center).m_82377_(length / 2 + 1, 4, length / 2 + 1);
        for (Entity entity : level.m_45933_(caster, box)) {
            Vec3 rel = entity.m_20182_().m_82546_(origin);
            double along = rel.f_82479_ * dir.f_82479_ + rel.f_82481_ * dir.f_82481_;
            // The distance along the tunnel is the dot product with the direction, and the
            // sideways distance is the dot product with the horizontal perpendicular. Both are
            // checked against the tunnel's bounds.
            double lat = Math.abs(rel.f_82479_ * -dir.f_82481_ + rel.f_82481_ * dir.f_82479_);
            if (along < 0 || along > length || lat > width) continue;
            // Spell props inside the tunnel are not affected.
            if (entity instanceof SpellVisualProp) continue;

            if (entity instanceof Projectile projectile) {
                Vec3 vel = projectile.m_20184_();
                double speedAlong = vel.f_82479_ * dir.f_82479_ + vel.f_82481_ * dir.f_82481_;
                // A projectile counts as friendly if the caster fired it or its owner is a living
                // ally.
                boolean friendly = projectile.m_19749_() == caster
                        || (projectile.m_19749_() instanceof LivingEntity o && DrawnSpellUtil.isAlly(caster, o));
                if (speedAlong > 0 && friendly) {
                    Vec3 boosted = vel.m_82490_(params.getFloat("boost", 1.06F));
                    // An over-cap boost is skipped, not clamped: at the default 1.06 × factor, a
                    // projectile at speed 3.8 would reach about 4.03, which is over 4, so its
                    // velocity stays unchanged that step.
                    if (boosted.m_82553_() <= params.getFloat("maxProjectileSpeed", 4F)) {
                        projectile.m_20256_(boosted);
                        projectile.f_19864_ = true;
                    }
                } else if (speedAlong < 0 && !friendly) {
                    // Only the horizontal parts are flipped, so a hostile shot flying against the
                    // wind turns back at the same speed while keeping its vertical motion. The
                    // caster is then passed to the projectile.
                    projectile.m_20256_(new Vec3(-vel.f_82479_, vel.f_82480_, -vel.f_82481_));
                    projectile.m_5602_(caster);
                    projectile.f_19864_ = true;
                }
            } else if (entity instanceof LivingEntity living && !DrawnSpellUtil.isAlly(caster, living)) {
                float push = params.getFloat("push", 0.18F);
                // The push is added to the current velocity each step, so it builds up while an
                // enemy stays inside; allies are skipped.
                living.m_20256_(living.m_20184_().m_82520_(dir.f_82479_ * push, 0.0, dir.f_82481_ * push));
                living.f_19864_ = true;
            }
        }
        // The step counter advances by one per reschedule, and the run stops when it reaches the
        // total.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, origin, dir, i + 1, total), 1);
    }
}
