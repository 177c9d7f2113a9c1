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

/**
 * §7Thundercloud Roots§r — roots start at random points across a circle high above the aim point
 * (the enemy's feet) and §olightning roots§r descend from there; any root tip that reaches
 * the ground strikes a §oground blast§r there.
 *
 * <p>Every root runs its own §8server-tick§r growth: each tick it steps one segment downward,
 * §8bending toward the nearest living entity§r (§oseekStrength§r) but never going back up, and
 * damages everything along the segment. Each root forks once at its middle step.
 */
public class ThundercloudRootsSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for rootCount; a larger configured value is clamped to this in cast, and the
     * params label quotes it so the two stay in step.
     */
    private static final int MAX_ROOTS = 12;
    /**
     * Hard cap on growth ticks per root, so a root that never reaches groundY (for example when
     * the aim point lies below open air) still stops after this many segments.
     */
    private static final int MAX_STEPS = 40;

    @Override public String id() { return "thundercloud_roots"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Thundercloud Roots"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("rootParticle", "minecraft:electric_spark", "Root Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:flash", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("aimRange", 22, "Aim Range"),
                ParamDef.floatParam("cloudHeight", 14, "Cloud Height Above the Aim Point"),
                ParamDef.floatParam("cloudSpread", 4, "How Wide Roots Start Across the Cloud"),
                ParamDef.intParam("rootCount", 5, "Number of Roots (capped at " + MAX_ROOTS + ")"),
                ParamDef.floatParam("growPerTick", 0.9f, "Root Descent Per Tick"),
                ParamDef.floatParam("seekStrength", 0.15f, "How Hard Roots Bend Toward Enemies"),
                ParamDef.floatParam("rootThickness", 1.0f, "Root Collision Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("segmentDamage", 2.5f, "Damage Per Growth Segment"),
                ParamDef.floatParam("strikeDamage", 8.0f, "Ground-Strike Blast Damage"),
                ParamDef.floatParam("strikeRadius", 2.5f, "Ground-Strike Blast Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 aim = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 22.0f));
        float cloudHeight = v.getFloat("cloudHeight", 14.0f);
        float cloudSpread = v.getFloat("cloudSpread", 4.0f);
        // Clamped to 1..MAX_ROOTS, so zero or a negative count still grows one root.
        int rootCount = Math.min(MAX_ROOTS, Math.max(1, v.getInt("rootCount", 5)));

        Vec3 cloudCenter = aim.m_82520_(0, cloudHeight, 0);
        for (int i = 0; i < rootCount; i++) {
            // Angles are evenly spaced; with 5 roots the step is 72 degrees. The jitter comes from
            // the separate random radius factors on x and z, each in [0, 1), so a root can start
            // anywhere from the centre out to cloudSpread.
            double angle = i * Math.PI * 2 / rootCount; // spread roots evenly, jittered slightly
            Vec3 start = cloudCenter.m_82520_(Math.cos(angle) * cloudSpread * level.f_46441_.m_188501_(), 0,
                    Math.sin(angle) * cloudSpread * level.f_46441_.m_188501_());
            // groundY is fixed from the aim point for the whole root; the strike test and the
            // enemy search use it rather than the terrain actually under the tip.
            growRoot(level, caster, v, start, aim.f_82480_, new Vec3(0, -1, 0), 0, 1);
        }
    }

    /** One growth tick: step the tip, steer toward the nearest enemy, lay a segment, recurse. */
    private void growRoot(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 tip,
                          double groundY, Vec3 dir, int step, int branchesLeft) {
        // Growth stops as soon as the caster dies. Every scheduled tick also re-checks the step
        // cap, and branches share that cap.
        if (!caster.m_6084_() || step >= MAX_STEPS) return;

        float grow = v.getFloat("growPerTick", 0.9f);
        float seek = v.getFloat("seekStrength", 0.15f);
        float thickness = v.getFloat("rootThickness", 1.0f);
        float segDamage = v.getFloat("segmentDamage", 2.5f);
        String school = v.getString("school", "irons_spellbooks:lightning");
        ParticleOptions rootParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("rootParticle", "minecraft:electric_spark"));

        // Steer toward the nearest living entity near the ground below the tip.
        LivingEntity enemy = SpellMakerUtil.findNearestLiving(level, new Vec3(tip.f_82479_, groundY + 1.0, tip.f_82481_), 10.0, caster);
        Vec3 newDir = dir;
        if (enemy != null) {
            // Aims one block above the enemy's feet. Blending then normalising keeps the step
            // length equal to grow; with seek 0.15 the direction moves 15% toward the enemy per
            // tick.
            Vec3 toEnemy = enemy.m_20182_().m_82520_(0, 1, 0).m_82546_(tip).m_82541_();
            newDir = dir.m_82490_(1.0f - seek).m_82549_(toEnemy.m_82490_(seek)).m_82541_();
        }
        // Random horizontal jitter; the tip is never allowed to climb.
        Vec3 slight = new Vec3((level.f_46441_.m_188500_() - 0.5) * 0.6, 0, (level.f_46441_.m_188500_() - 0.5) * 0.6);
        Vec3 next = tip.m_82549_(newDir.m_82490_(grow)).m_82549_(slight);
        // The jitter is horizontal, so only a steered direction can rise. A rising step is
        // replaced with a half-grow drop (0.45 at the default), so the tip always moves down and a
        // strike is reachable.
        if (next.f_82480_ > tip.f_82480_) next = new Vec3(next.f_82479_, tip.f_82480_ - grow * 0.5, next.f_82481_);

        if (rootParticle != null) SpellMakerUtil.spawnParticleLine(level, rootParticle, tip, next, 4);
        // Deduplicates the entities on a segment, so each takes segDamage at most once per tick.
        java.util.Set<LivingEntity> snagged = new HashSet<>(SpellMakerUtil.gatherAlongLine(level, tip, next, caster, thickness));
        for (LivingEntity hit : snagged) SpellMakerUtil.applyDamage(level, caster, caster, hit, segDamage, school, v);

        // The fork happens on the step that carries the tip past half the cloud height. The branch
        // starts with branchesLeft 0, so it never forks again, and it keeps the parent's step
        // count, so it shares the parent's MAX_STEPS cap.
        double forkY = groundY + v.getFloat("cloudHeight", 14.0f) * 0.5;
        if (branchesLeft > 0 && tip.f_82480_ > forkY && next.f_82480_ <= forkY) {
            Vec3 branchDir = newDir.m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.8, 0, (level.f_46441_.m_188500_() - 0.5) * 0.8).m_82541_();
            final Vec3 branchTip = next;
            DelayedTaskScheduler.schedule(() -> growRoot(level, caster, v, branchTip, groundY, branchDir, step + 1, branchesLeft - 1), 1);
        }

        // The 0.2 tolerance lets a tip that jumps past the ground within one step still strike;
        // the strike is placed just above groundY and growth ends there.
        if (next.f_82480_ <= groundY + 0.2) {
            strike(level, caster, v, new Vec3(next.f_82479_, groundY + 0.1, next.f_82481_));
            return;
        }
        final Vec3 nextTipF = next;
        final Vec3 nextDirF = newDir;
        DelayedTaskScheduler.schedule(() -> growRoot(level, caster, v, nextTipF, groundY, nextDirF, step + 1, branchesLeft), 1);
    }

    private void strike(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 point) {
        float radius = v.getFloat("strikeRadius", 2.5f);
        float damage = v.getFloat("strikeDamage", 8.0f);
        String school = v.getString("school", "irons_spellbooks:lightning");
        ParticleOptions strikeParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("strikeParticle", "minecraft:flash"));
        if (strikeParticle != null) {
            SpellParticles.send(level, strikeParticle, point.f_82479_, point.f_82480_ + 0.3, point.f_82481_, 3, radius * 0.3, 0.3, radius * 0.3, 0.02);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
    }
}
