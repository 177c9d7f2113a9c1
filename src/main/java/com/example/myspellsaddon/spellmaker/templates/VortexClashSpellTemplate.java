/*
 * Runs a shrinking spin around a point at an enemy's feet and ends with a burst there. cast
 * resolves the centre and both particles once, then calls spin with rev 0. spin reschedules itself
 * with rev+1 after revDelayTicks. Each revolution places one contact point on a shrinking radius,
 * sends particles, and deals area damage there. The final revolution adds a large burst at the
 * centre instead of scheduling another.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

/**
 * A grinding contact point spins around the drawn point at the enemy's feet for
 * several revolutions, tightening its radius as it goes and damaging anything it
 * passes, then collapses into a final concentrated burst back at the drawn point.
 */
public class VortexClashSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "vortex_clash"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Vortex Clash"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("spinParticle", "minecraft:crit", "Spin Particle"),
                ParamDef.particleParam("sparkParticle", "minecraft:electric_spark", "Grind Spark"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("spinRevolutions", 10, "Spin Revolutions"),
                ParamDef.floatParam("startRadius", 6f, "Starting Spin Radius"),
                ParamDef.floatParam("shrinkPerRev", 0.5f, "Radius Shrink Per Rev"),
                ParamDef.floatParam("grindDamage", 4f, "Grind Contact Damage"),
                ParamDef.intParam("revDelayTicks", 3, "Revolution Delay"),
                ParamDef.floatParam("burstDamage", 24f, "Final Burst Damage"),
                ParamDef.floatParam("collisionRadius", 1.4f, "Grind Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        // The centre is fixed at cast time, so the vortex does not follow a target that moves
        // during the spin.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 16f);

        // Particles are resolved once and passed through every revolution, and either may be null,
        // which skips its effects.
        spin(level, caster, v, center,
                SpellMakerUtil.resolveParticle(v.getResourceLocation("spinParticle", "minecraft:crit")),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("sparkParticle", "minecraft:electric_spark")),
                0);
    }

    private void spin(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center,
                      ParticleOptions spinParticle,
                      ParticleOptions sparkParticle,
                      int rev) {
        // If the caster fails this check mid-spin, the chain stops and the final burst never
        // happens.
        if (!caster.m_6084_()) return;
        int total = Math.max(1, v.getInt("spinRevolutions", 10));
        // With defaults the radius is 6, 5.5, 5 and so on down to 1.5 at rev 9. It never drops
        // below 0.8, however large shrinkPerRev is.
        double radius = Math.max(0.8, v.getFloat("startRadius", 6f) - rev * v.getFloat("shrinkPerRev", 0.5f));
        // Each revolution advances 1.3π radians (234 degrees), so successive contact points jump
        // around the circle rather than tracing it smoothly.
        double angle = rev * Math.PI * 1.3;
        Vec3 pos = center.m_82520_(Math.cos(angle) * radius, 0.2, Math.sin(angle) * radius);

        if (spinParticle != null) SpellParticles.send(level, spinParticle,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 12, 0.15, 0.05, 0.15, 0.01);
        // Sparks appear only on even revolutions.
        if (sparkParticle != null && rev % 2 == 0) SpellParticles.send(level, sparkParticle,
                pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, 8, 0.2, 0.1, 0.2, 0.02);

        // Grind contact: anything very close to this revolution's travel point takes damage.
        BranchingParticleUtil.damageArea(level, caster, pos, v.getFloat("collisionRadius", 1.4f),
                v.getFloat("grindDamage", 4f), v.getString("school", "irons_spellbooks:evocation"));

        // With spinRevolutions 10 the last revolution is rev 9. It still deals its own grind
        // damage above before the burst, and a value of 1 makes rev 0 final.
        if (rev >= total - 1) {
            // Final collapse: one concentrated burst at center.
            if (sparkParticle != null) SpellParticles.send(level, sparkParticle,
                    center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 140, 1.2, 0.6, 1.2, 0.1);
            // The burst radius of 3.5 is fixed and does not scale with collisionRadius.
            BranchingParticleUtil.damageArea(level, caster, center, 3.5, v.getFloat("burstDamage", 24f),
                    v.getString("school", "irons_spellbooks:evocation"));
            return;
        }

        // The delay is clamped to at least 1 tick, so zero or negative values still advance one
        // revolution per tick.
        DelayedTaskScheduler.schedule(
                () -> spin(level, caster, v, center, spinParticle, sparkParticle, rev + 1),
                Math.max(1, v.getInt("revDelayTicks", 3)));
    }
}
