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
 * <b>The Hail</b> — a parent shell that arcs up a steep trajectory and splits into several child
 * bolts at its apex, which fan outward sideways and each deal the full child damage on a hit.
 * A child that hits while falling steeply enough counts as a plunge hit and deals bonus damage.
 */
public class TheHailSpellTemplate implements SpellMakerTemplate {

    /** Caps how many child bolts can fan out at the apex. */
    private static final int MAX_SPLIT_COUNT = 6;

    /** Cap for how long this template watches an airborne parent for its apex before giving up. */
    private static final int MAX_ARC_WATCH_TICKS = 100;

    @Override
    public String id() {
        return "the_hail";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "The Hail";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainBlockVisual", "minecraft:iron_block", "Parent Shell Block Visual"),
                ParamDef.itemParam("childBlockVisual", "minecraft:iron_block", "Child Pellet Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:smoke", "Trail Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("launchSpeed", 1.4f, "Launch Speed (blocks/tick)"),
                ParamDef.floatParam("arcAngleDegrees", 60f,
                        "Launch Angle Above Horizontal (degrees — steeper = higher, shorter-range arc)"),
                ParamDef.floatParam("arcGravity", 0.05f, "Gravity Pulling the Shell (and its children) Back Down"),
                ParamDef.intParam("splitCount", 2, "Child Pellets Spawned at the Apex (real weapon: 2, capped at " + MAX_SPLIT_COUNT + ")"),
                ParamDef.floatParam("splitSpread", 0.15f, "How Far Apart the Children's Launch Directions Diverge"),
                ParamDef.floatParam("childDamage", 8f, "Damage Per Child Pellet (each is fully undivided, not split from a parent hit)"),
                ParamDef.floatParam("splashRadius", 1.5f, "Per-Child Splash Radius on Hit"),
                ParamDef.floatParam("healPercent", 0.15f, "Percent of a Direct Hit's Damage Returned to the Caster as Healing"),
                ParamDef.floatParam("plungeAngleThreshold", -0.3f,
                        "Vertical Velocity Below Which a Hit Counts as \"From Above\" (more negative = steeper)"),
                ParamDef.floatParam("plungeDamageMultiplier", 2.0f,
                        "Bonus Damage Multiplier on a Steep Downward Hit (stand-in for the source weapon's hidden crit bonus)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Only the horizontal part of the look vector sets the arc's heading; the climb comes from
        // arcAngleDegrees, so looking straight up or down still fires along a set heading.
        Vec3 look = caster.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking almost straight up or down leaves a near-zero horizontal vector that cannot be
        // normalized, so the heading falls back to +Z.
        Vec3 horizontalDir = horizontal.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : horizontal.m_82541_();
        double arcRadians = Math.toRadians(params.getFloat("arcAngleDegrees", 60f));
        // Tilts the heading up by the arc angle and renormalizes. At 60 degrees the direction is
        // about 0.5 horizontal and 0.87 vertical.
        Vec3 arcDir = horizontalDir.m_82490_(Math.cos(arcRadians)).m_82549_(new Vec3(0, Math.sin(arcRadians), 0)).m_82541_();

        // The floor of 0.05 keeps a zero or negative launchSpeed from producing a shell that never
        // leaves the caster.
        float speed = Math.max(0.05f, params.getFloat("launchSpeed", 1.4f));
        // Negative gravity is clamped to zero, which would make the shell rise forever. The watch
        // timeout then ends it with no split.
        float gravity = Math.max(0.0f, params.getFloat("arcGravity", 0.05f));
        // Moves the spawn half a block forward along the heading, away from the caster's own
        // hitbox.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(horizontalDir.m_82490_(0.5));

        // The parent shell deals no damage itself; the payload lives in the children that
        // splitAtApex spawns below.
        CraftedBlockBoltProjectile parent = new CraftedBlockBoltProjectile(level, caster);
        parent.configure(params, "mainBlockVisual", "minecraft:iron_block");
        parent.setImpactStats(0, 0, null);
        parent.setGravity(gravity);
        parent.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:smoke")));
        parent.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        parent.m_6686_(arcDir.f_82479_, arcDir.f_82480_, arcDir.f_82481_, speed, 0.0f);
        level.m_7967_(parent);

        // The watch starts at tick 0 and runs for at most MAX_ARC_WATCH_TICKS polls.
        watchForApex(level, caster, params, parent, horizontalDir, 0);
    }

    /**
     * Polls the parent once per tick until its vertical velocity turns non-positive (the apex),
     * then splits it into child bolts at that point. Removes the parent with no children instead
     * if the caster dies or the watch exceeds {@link #MAX_ARC_WATCH_TICKS} first.
     */
    private void watchForApex(ServerLevel level, LivingEntity caster, ParamValues params,
                               CraftedBlockBoltProjectile parent, Vec3 horizontalDir, int ticks) {
        // Checked before the caster and timeout test so an already-removed parent is not removed a
        // second time.
        if (parent.m_213877_()) return; // already hit/expired on its own — nothing left to split
        if (!caster.m_6084_() || ticks >= MAX_ARC_WATCH_TICKS) {
            parent.m_146870_();
            return;
        }
        // Vertical velocity at or below zero marks the apex. With zero gravity on a level or
        // downward launch, this is true on the first poll and the split happens at once.
        if (parent.m_20184_().f_82480_ <= 0.0) {
            splitAtApex(level, caster, params, parent, horizontalDir);
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchForApex(level, caster, params, parent, horizontalDir, ticks + 1), 1);
    }

    private void splitAtApex(ServerLevel level, LivingEntity caster, ParamValues params,
                              CraftedBlockBoltProjectile parent, Vec3 horizontalDir) {
        // Position and velocity must be read before the parent is discarded, because the children
        // start from this exact state.
        Vec3 apexPos = parent.m_20182_();
        Vec3 apexVelocity = parent.m_20184_();
        // Read again rather than passed in. It is clamped the same way as in cast, so the children
        // fall as fast as the parent did.
        float gravity = Math.max(0.0f, params.getFloat("arcGravity", 0.05f));
        parent.m_146870_();

        // splitCount is clamped to 1..6, so zero or negative values still give one child.
        int childCount = Math.min(MAX_SPLIT_COUNT, Math.max(1, params.getInt("splitCount", 2)));
        float spread = params.getFloat("splitSpread", 0.15f);
        // Fan the children along the horizontal axis perpendicular to the arc's forward direction.
        Vec3 perpendicular = horizontalDir.m_82537_(new Vec3(0, 1, 0)).m_82541_();

        for (int i = 0; i < childCount; i++) {
            // Evenly spaced around the apex velocity, spanning [-1, 1] of `spread` symmetrically.
            double t = childCount == 1 ? 0.0 : (-1.0 + 2.0 * i / (childCount - 1));
            // The fan only adds sideways velocity on top of the apex velocity. With spread 0.15
            // and t=1, that is 0.15 blocks per tick sideways.
            Vec3 childVelocity = apexVelocity.m_82549_(perpendicular.m_82490_(t * spread));

            CraftedBlockBoltProjectile child = new CraftedBlockBoltProjectile(level, caster);
            child.configure(params, "childBlockVisual", "minecraft:iron_block");
            child.setGravity(gravity);
            child.setTrailParticle(SpellMakerUtil.resolveParticle(params.getResourceLocation("trailParticle", "minecraft:smoke")));

            float childDamage = params.getFloat("childDamage", 8f);
            float splashRadius = params.getFloat("splashRadius", 1.5f);
            String school = params.getString("school", "irons_spellbooks:fire");
            float healPercent = params.getFloat("healPercent", 0.15f);
            float plungeThreshold = params.getFloat("plungeAngleThreshold", -0.3f);
            // The multiplier is clamped to at least 1, so a plunge hit never deals less than a
            // normal hit.
            float plungeMultiplier = Math.max(1.0f, params.getFloat("plungeDamageMultiplier", 2.0f));

            // The plunge check reads the child's own vertical velocity at the moment of the hit.
            child.setOnDirectHit((lvl, victim) -> {
                // The threshold is negative, so a child must be falling, not just level, to count.
                // With -0.3 and gravity 0.05, a child that starts at the apex with about zero
                // vertical velocity needs roughly 6 ticks of falling.
                boolean plungeHit = child.m_20184_().f_82480_ <= plungeThreshold;
                float damage = plungeHit ? childDamage * plungeMultiplier : childDamage;
                SpellMakerUtil.applyDamage(lvl, caster, caster, victim, damage, school, params);
                // Healing is based on the damage after the plunge bonus.
                if (healPercent > 0.0f) caster.m_5634_(damage * healPercent);
            });
            // childDamage and splashRadius are also passed as impact stats, alongside the
            // direct-hit handler above.
            child.setImpactStats(childDamage, splashRadius,
                    SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit")));

            child.m_6034_(apexPos.f_82479_, apexPos.f_82480_, apexPos.f_82481_);
            child.m_20256_(childVelocity);
            level.m_7967_(child);
        }
    }
}
