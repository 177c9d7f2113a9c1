/*
 * Places a healing pool at a point picked by DrawnSpellUtil.enemyFeetPoint within aimRange. It
 * then runs a self-rescheduling tick for durationTicks ticks. Each tick may send particles and,
 * every pulseIntervalTicks ticks, heals living entities within radius of the centre. The pool ends
 * early once the caster's m_6084_() returns false.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Drops a restorative pool that heals every living entity standing inside it — boosted at night. */
public class MoonwellSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "moonwell"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUPPORT; }
    @Override public String displayName() { return "Moonwell"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:glow", "Pool Particle"),
                ParamDef.floatParam("aimRange", 16F, "Aim Range"),
                ParamDef.floatParam("radius", 4F, "Pool Radius"),
                ParamDef.intParam("durationTicks", 160, "Pool Lifetime (ticks)"),
                ParamDef.intParam("pulseIntervalTicks", 20, "Ticks Between Heal Pulses"),
                ParamDef.floatParam("healPerPulse", 2F, "Heal Per Pulse (day)"),
                ParamDef.floatParam("nightMultiplier", 2F, "Heal Multiplier at Night")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:glow"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity wizard, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, wizard, v)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, wizard, v.getFloat("aimRange", 16F));
        // The centre is fixed at cast time, and durationTicks below 1 is raised to 1.
        tick(level, wizard, v, center, 0, Math.max(1, v.getInt("durationTicks", 160)));
    }

    private void tick(ServerLevel level, LivingEntity wizard, ParamValues v, Vec3 center, int elapsed, int total) {
        // Ending on the caster's m_6084_() ties the pool's life to the caster rather than only to
        // its timer.
        if (!wizard.m_6084_() || elapsed >= total) return;
        float radius = v.getFloat("radius", 4F);
        // When the particle id does not resolve, particles are skipped but healing continues.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:glow"));
        // Particles are sent every fourth tick: 0, 4, 8 and so on.
        if (particle != null && elapsed % 4 == 0) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, v, particle);
        }
        // elapsed starts at 0, so the first pulse lands on the first tick. With defaults 160 and
        // 20, pulses fire at 0, 20, …, 140, eight in all. An interval below 1 counts as 1, a pulse
        // every tick.
        if (elapsed % Math.max(1, v.getInt("pulseIntervalTicks", 20)) == 0) {
            // When m_46462_() is true, the default 2 heal becomes 2 × 2 = 4 per pulse.
            float heal = v.getFloat("healPerPulse", 2F) * (level.m_46462_() ? v.getFloat("nightMultiplier", 2F) : 1F);
            // The box is a cube of side 2 × radius around the centre. It only narrows the entity
            // query; the distance check below keeps the shape spherical.
            AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                    center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
            for (LivingEntity e : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
                // Squared distances are compared to avoid a square root. With radius 4, an entity
                // at distance 3.9 (15.21 ≤ 16) is healed and one at a box corner is not.
                if (e.m_20182_().m_82557_(center) <= radius * radius) e.m_5634_(heal);
            }
        }
        DelayedTaskScheduler.schedule(() -> tick(level, wizard, v, center, elapsed + 1, total), 1);
    }
}
