/*
 * Fires a block-bolt spell in one of two modes, chosen by altModeEnabled after a bound-spell
 * override check. In the floating-cluster mode, one orb is launched and two follow-ups are
 * scheduled: a gravity flip to a negative value after forwardTicks, and a forced detonation
 * riseDurationTicks after that. The orb's impact callback spawns a ring of falling child bolts at
 * the impact point. In alt mode, a single sticky bolt is launched and its detonation is scheduled
 * after stickyFuseTicks. All timing runs through DelayedTaskScheduler, and the scheduled tasks
 * keep references to the orb after it is spawned.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Throws a block orb that flies forward for {@code forwardTicks}, then has its
 * gravity reversed so it floats upward, and self-detonates after
 * {@code riseDurationTicks} if it hasn't hit anything. On impact it spawns a
 * ring of child {@link CraftedBlockBoltProjectile}s that fall and detonate on
 * their own.
 *
 * <p>With {@code altModeEnabled}, fires a straight sticky projectile instead
 * that detonates after {@code stickyFuseTicks}.
 */
public class LeadBalloonSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on childCount, so each ring has at most 6 children.
     */
    private static final int MAX_CHILD_COUNT = 6;

    @Override
    public String id() {
        return "lead_balloon";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Lead Balloon";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:gold_block", "Primary Orb Block Visual"),
                ParamDef.itemParam("childBlockVisual", "minecraft:gold_block", "Child Pellet Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:end_rod", "Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.boolParam("altModeEnabled", false, "Alternate Mode: Straight Sticky Shot Instead of the Floating Cluster"),
                ParamDef.floatParam("launchSpeed", 1f, "Primary Launch Speed (blocks/tick)"),
                ParamDef.intParam("forwardTicks", 4, "Ticks It Flies Forward Before Gravity Reverses"),
                ParamDef.floatParam("riseGravity", 0.04f, "Upward Acceleration Once Floating"),
                ParamDef.intParam("riseDurationTicks", 30, "Ticks It Floats Before Self-Detonating if It Hasn't Hit Anything"),
                ParamDef.floatParam("mainDamage", 8f, "Primary Orb's Own Detonation Damage"),
                ParamDef.floatParam("mainSplashRadius", 2f, "Primary Orb's Own Detonation Radius"),
                ParamDef.intParam("childCount", 3, "Child Pellets Per Detonation (real weapon: 3, capped at 6)"),
                ParamDef.floatParam("childDropSpeed", 0.4f, "Initial Downward Speed Given to Each Child"),
                ParamDef.floatParam("childGravity", 0.08f, "Gravity Pulling the Children Down"),
                ParamDef.floatParam("childSpread", 0.3f, "How Far Apart the Children's Fall Paths Diverge"),
                ParamDef.floatParam("childDamage", 9f, "Damage Per Child Pellet"),
                ParamDef.floatParam("childSplashRadius", 1.8f, "Per-Child Detonation Radius"),
                ParamDef.floatParam("altSpeed", 1.6f, "Alt Mode Travel Speed (blocks/tick)"),
                ParamDef.floatParam("altDamage", 14f, "Alt Mode Sticky Detonation Damage"),
                ParamDef.floatParam("altSplashRadius", 2.5f, "Alt Mode Sticky Detonation Radius"),
                ParamDef.intParam("stickyFuseTicks", 40, "Alt Mode Fuse Before It Detonates (stands in for \"on reload\")"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A successful bound-spell override replaces both modes.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        boolean altMode = p.getBoolean("altModeEnabled", false);
        if (altMode) {
            fireAltMode(level, caster, p);
        } else {
            fireFloatingCluster(level, caster, p);
        }
    }

    private void fireFloatingCluster(ServerLevel level, LivingEntity caster, ParamValues p) {
        Vec3 look = caster.m_20154_();
        // Both modes spawn the orb at castOrigin offset by the look vector scaled by 0.5.
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        // Launch speed is clamped to at least 0.05, forwardTicks and riseGravity to at least 0,
        // and riseDuration to at least 1. riseGravity is negated only when it is applied.
        float launchSpeed = Math.max(0.05f, p.getFloat("launchSpeed", 1f));
        int forwardTicks = Math.max(0, p.getInt("forwardTicks", 4));
        float riseGravity = Math.max(0f, p.getFloat("riseGravity", 0.04f));
        int riseDuration = Math.max(1, p.getInt("riseDurationTicks", 30));

        CraftedBlockBoltProjectile orb = new CraftedBlockBoltProjectile(level, caster);
        orb.configure(p, "mainBlockVisual", "minecraft:gold_block");
        orb.setImpactStats(
                p.getFloat("mainDamage", 8f),
                p.getFloat("mainSplashRadius", 2f),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("burstParticle", "minecraft:crit")));
        orb.setTrailParticle(SpellMakerUtil.resolveParticle(p.getResourceLocation("trailParticle", "minecraft:end_rod")));
        // Children are produced only through this callback. It receives the impact position and
        // captures the caster and params for them.
        orb.setOnImpact(impact -> spawnChildCluster(level, caster, p, impact));

        orb.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        orb.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, launchSpeed, 0f);
        level.m_7967_(orb);

        // Negative gravity makes the orb rise instead of fall
        DelayedTaskScheduler.schedule(() -> {
            if (!orb.m_213877_()) {
                orb.setGravity(-riseGravity);
            }
        }, Math.max(1, forwardTicks));

        // The forced detonation is due at max(1, forwardTicks) + riseDuration ticks, which is 4 +
        // 30 = 34 with the defaults. Unlike the gravity flip, this task is scheduled without an
        // m_213877_ check.
        DelayedTaskScheduler.schedule(() -> orb.detonateNow(level),
                Math.max(1, forwardTicks) + riseDuration);
    }

    private void spawnChildCluster(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 impact) {
        // childCount is clamped to the range 1 to 6, drop speed to at least 0.05 and child gravity
        // to at least 0. spread is left as given.
        int childCount = Math.min(MAX_CHILD_COUNT, Math.max(1, p.getInt("childCount", 3)));
        float dropSpeed = Math.max(0.05f, p.getFloat("childDropSpeed", 0.4f));
        float childGravity = Math.max(0f, p.getFloat("childGravity", 0.08f));
        float spread = p.getFloat("childSpread", 0.3f);

        for (int i = 0; i < childCount; i++) {
            // Children are spaced evenly around a circle, and each horizontal nudge has length
            // spread. For example, 3 children sit at angles 0, 2π/3 and 4π/3, and with spread 0.3
            // the first nudge is (0.3, 0, 0).
            double angle = i * Math.PI * 2.0 / childCount;
            Vec3 horizontalNudge = new Vec3(Math.cos(angle) * spread, 0, Math.sin(angle) * spread);
            CraftedBlockBoltProjectile child = new CraftedBlockBoltProjectile(level, caster);
            child.configure(p, "childBlockVisual", "minecraft:gold_block");
            child.setImpactStats(
                    p.getFloat("childDamage", 9f),
                    p.getFloat("childSplashRadius", 1.8f),
                    SpellMakerUtil.resolveParticle(p.getResourceLocation("burstParticle", "minecraft:crit")));
            // Children keep a non-negative gravity so they fall, unlike the primary orb after its
            // flip.
            child.setGravity(childGravity);
            child.setTrailParticle(SpellMakerUtil.resolveParticle(p.getResourceLocation("trailParticle", "minecraft:end_rod")));

            child.m_6034_(impact.f_82479_, impact.f_82480_, impact.f_82481_);
            // The velocity is set directly rather than through m_6686_: the horizontal nudge plus
            // a downward -dropSpeed. With the defaults, child 0 gets (0.3, -0.4, 0).
            child.m_20334_(horizontalNudge.f_82479_, -dropSpeed, horizontalNudge.f_82481_);
            level.m_7967_(child);
        }
    }

    private void fireAltMode(ServerLevel level, LivingEntity caster, ParamValues p) {
        Vec3 look = caster.m_20154_();
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        // Speed is clamped to at least 0.05 and the fuse to at least 1 tick.
        float altSpeed = Math.max(0.05f, p.getFloat("altSpeed", 1.6f));
        int fuseTicks = Math.max(1, p.getInt("stickyFuseTicks", 40));

        CraftedBlockBoltProjectile orb = new CraftedBlockBoltProjectile(level, caster);
        orb.configure(p, "mainBlockVisual", "minecraft:gold_block");
        orb.setImpactStats(
                p.getFloat("altDamage", 14f),
                p.getFloat("altSplashRadius", 2.5f),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("burstParticle", "minecraft:crit")));
        orb.setTrailParticle(SpellMakerUtil.resolveParticle(p.getResourceLocation("trailParticle", "minecraft:end_rod")));
        // The alt orb is sticky and gets no setOnImpact callback, so this mode never spawns
        // children.
        orb.setSticky(true);

        orb.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        orb.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, altSpeed, 0f);
        level.m_7967_(orb);

        // Detonate once the fuse runs out
        DelayedTaskScheduler.schedule(() -> orb.detonateNow(level), fuseTicks);
    }
}
