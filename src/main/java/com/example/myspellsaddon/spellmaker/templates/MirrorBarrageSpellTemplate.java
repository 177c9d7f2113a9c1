/*
 * Fires a barrage from evenly spaced points on a ring around the caster's mid-height, each sending
 * an instant bolt toward one target point locked when the spell is cast. cast works out the ring
 * positions and schedules fireBolt for each point with a growing delay, and each fireBolt draws
 * particles and damages entities along its line. No clone entities exist: a clone is only a fixed
 * spawn point for particles and a line check, and all points are fixed at cast time, so they do
 * not follow the caster. Bolts still pending are cancelled if the caster dies.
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
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MirrorBarrageSpellTemplate implements SpellMakerTemplate {
    /**
     * A hard cap on the ring size, applied no matter what cloneCount is configured.
     */
    private static final int MAX_CLONES = 12;

    @Override public String id() { return "mirror_barrage"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Mirror Barrage"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("cloneParticle", "minecraft:soul", "Clone Muzzle Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("aimRange", 22f, "Aim Range"),
                ParamDef.intParam("cloneCount", 5, "Number of Clones (capped at 12)"),
                ParamDef.floatParam("cloneRing", 3f, "Clone Ring Radius Around Caster"),
                ParamDef.intParam("fireStaggerTicks", 2, "Ticks Between Each Clone Firing"),
                ParamDef.floatParam("boltThickness", 0.4f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 6f, "Damage Per Bolt"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Resolve the target once, up front - every clone fires at the same locked point.
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 22f));
        // The clone count is clamped to between 1 and 12, so 0 gives 1 and 20 gives 12.
        int count = Math.min(MAX_CLONES, Math.max(1, v.getInt("cloneCount", 5)));
        float ring = v.getFloat("cloneRing", 3f);
        // The stagger is clamped to at least 1, so the clones always fire one after another even
        // if the configured value is 0.
        int stagger = Math.max(1, v.getInt("fireStaggerTicks", 2));
        // The ring is centered at half the caster's height at cast time.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        for (int i = 0; i < count; i++) {
            // The angles are spaced evenly: 5 clones are 72° apart. Clone i fires after i *
            // stagger ticks, which is 0, 2, 4, 6 and 8 with the defaults.
            double angle = (Math.PI * 2.0 * i) / count;
            Vec3 cloneAt = origin.m_82520_(Math.cos(angle) * ring, 0, Math.sin(angle) * ring);
            DelayedTaskScheduler.schedule(
                    () -> fireBolt(level, caster, v, cloneAt, target), i * stagger);
        }
    }

    /**
     * Draws a muzzle puff at the clone point and a particle line to the target, then damages each
     * entity found along that line once.
     */
    private void fireBolt(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 from, Vec3 to) {
        // A caster that has died since the cast cancels this bolt and any later ones.
        if (!caster.m_6084_()) return;
        float thickness = v.getFloat("boltThickness", 0.4f);
        float damage = v.getFloat("damage", 6f);
        String school = v.getString("school", "irons_spellbooks:ender");
        ParticleOptions cloneParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("cloneParticle", "minecraft:soul"));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("boltParticle", "minecraft:crit"));
        if (cloneParticle != null) {
            SpellParticles.send(level, cloneParticle, from.f_82479_, from.f_82480_, from.f_82481_,
                    10, 0.2, 0.4, 0.2, 0.02);
        }
        if (boltParticle != null) {
            // The line gets twice as many particles as the bolt's length in blocks, with a minimum
            // of 6. For example, a 10-block bolt uses 20 particles.
            SpellMakerUtil.spawnParticleLine(level, boltParticle, from, to,
                    Math.max(6, (int) (from.m_82554_(to) * 2)));
        }
        // HashSet first so an entity reported more than once along the line is only hit once.
        for (LivingEntity hit : new HashSet<>(SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness))) {
            // The de-duplication applies only within one bolt, so an entity in the path of several
            // clones takes damage from each of them.
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, v);
        }
    }
}
