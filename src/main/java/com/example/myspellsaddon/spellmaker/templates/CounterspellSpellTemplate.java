/*
 * Gives the caster a short reflex window that deletes incoming projectiles. cast starts a
 * self-rescheduling tick chain through DelayedTaskScheduler, which runs once per tick until the
 * window ends or the caster dies. Each tick scans a cube around the caster's mid-height and
 * removes every live projectile owned by someone else that is moving toward that point. Parameters
 * are re-read every tick from the same ParamValues.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CounterspellSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "counterspell"; }

    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }

    @Override public String displayName() { return "Counterspell"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Catch Particle"),
                ParamDef.floatParam("catchRadius", 3.5f, "How Close a Projectile Must Come to Be Caught"),
                ParamDef.intParam("windowTicks", 30, "How Long the Reflex Lasts (ticks)")));
        l.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchanted_hit"));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // The window is clamped to at least 1 tick, so the scan always runs at least once.
        tick(level, entity, values, 0, Math.max(1, values.getInt("windowTicks", 30)));
    }

    /**
     * elapsed counts the scans already done. A 30-tick window runs scans for elapsed 0 through 29,
     * then the chain stops.
     */
    private void tick(ServerLevel level, LivingEntity entity, ParamValues values, int elapsed, int windowTicks) {
        // The chain ends early if the caster dies, so no further scans are scheduled.
        if (!entity.m_6084_() || elapsed >= windowTicks) return;

        float catchRadius = values.getFloat("catchRadius", 3.5f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:enchanted_hit"));
        Vec3 center = entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0);
        // This is an axis-aligned cube, not a sphere, so projectiles near its corners are caught
        // up to catchRadius × √3 away, about 6.1 blocks with the default 3.5.
        AABB box = new AABB(
                center.f_82479_ - catchRadius, center.f_82480_ - catchRadius, center.f_82481_ - catchRadius,
                center.f_82479_ + catchRadius, center.f_82480_ + catchRadius, center.f_82481_ + catchRadius);

        for (Projectile projectile : level.m_45976_(Projectile.class, box)) {
            // Projectiles the caster owns are never removed, so the caster's own shots pass out
            // through the zone.
            if (projectile.m_19749_() == entity || !projectile.m_6084_()) continue;
            // Only intercept projectiles headed toward the caster, not ones passing by.
            Vec3 toCaster = center.m_82546_(projectile.m_20182_());
            // A positive dot product between the projectile's velocity and the vector to the
            // caster means it is closing in. Zero (moving sideways) or a negative value (moving
            // away) is skipped.
            if (projectile.m_20184_().m_82526_(toCaster) <= 0) continue;
            if (particle != null) {
                SpellMakerUtil.sendParticleBurst(level, projectile.m_20185_(), projectile.m_20186_(),
                        projectile.m_20189_(), values, particle);
            }
            // Removes the projectile from the world outright. Its impact never happens and nothing
            // is reflected back.
            projectile.m_146870_();
        }

        // Schedules the next scan one tick later with the same parameters.
        DelayedTaskScheduler.schedule(() -> tick(level, entity, values, elapsed + 1, windowTicks), 1);
    }
}
