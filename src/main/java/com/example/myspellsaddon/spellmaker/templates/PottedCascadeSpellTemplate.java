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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * PottedCascadeSpellTemplate - launches one slow, gravity-free
 * {@code minecraft:flower_pot} (or any block) forward. After
 * {@code firstSplitTicks} it splits into two pots that peel off at
 * {@code spreadAngleDegrees}; after {@code secondSplitTicks} each of those
 * splits again, for {@code 4} pots total. Every pot periodically fires a
 * laser at the nearest living entity within range and is individually
 * detonated by direct contact.
 *
 * <p><b>Technical / performance notes (per cast):</b>
 * <ul>
 *   <li><b>Entities:</b> one root {@link CraftedBlockBoltProjectile}, replaced
 *       by two and then four pots - at most four are alive at once.</li>
 *   <li><b>Scheduler work:</b> each pot chains one {@link DelayedTaskScheduler}
 *       step per tick for its own lifetime.</li>
 *   <li><b>Caps:</b> split depth stops at 2, {@code maxLifeTicks} is capped
 *       at 400 and the split timers at 200.</li>
 * </ul>
 *
 * <ul>
 *   <li>{@code blockVisual} - block id each pot is made of (default:
 *       {@code minecraft:flower_pot}).</li>
 *   <li>{@code trailParticle} - particle left behind by every pot in flight
 *       (default: {@code minecraft:happy_villager}).</li>
 *   <li>{@code laserParticle} - particle used for every beam (default:
 *       {@code minecraft:end_rod}).</li>
 *   <li>{@code burstParticle} - particle used for the direct-hit detonation
 *       (default: {@code minecraft:crit}).</li>
 *   <li>{@code school} - school used for every hit (default:
 *       {@code irons_spellbooks:nature}).</li>
 *   <li>{@code moveSpeed} - pot drift speed in blocks/tick (default
 *       {@code 0.12}, at least {@code 0.02}).</li>
 *   <li>{@code firstSplitTicks} - ticks before the root pot splits into two
 *       (default {@code 40}).</li>
 *   <li>{@code secondSplitTicks} - ticks after the first split before each
 *       half splits again, into four (default {@code 40}).</li>
 *   <li>{@code spreadAngleDegrees} - angle each peeled-off pot deviates from
 *       its parent's direction by at a split (default {@code 25}).</li>
 *   <li>{@code maxLifeTicks} - upper bound on how long any one pot
 *       lives before fizzling out (default {@code 240}, hard-capped at 400).</li>
 *   <li>{@code laserIntervalTicks} - ticks between one pot's own laser
 *       pulses (default {@code 20}).</li>
 *   <li>{@code laserSearchRadius} - how far each pulse searches for a
 *       target to lock onto (default {@code 14.0}).</li>
 *   <li>{@code laserDamage} - flat damage per pulse (default {@code 5.0}).</li>
 *   <li>{@code laserThickness} - beam contact radius (default {@code 0.4}).</li>
 *   <li>{@code directHitDamage} - damage on direct contact, which also
 *       detonates that pot (default {@code 6.0}).</li>
 *   <li>{@code directHitRadius} - radius of that detonation burst (default
 *       {@code 1.5}).</li>
 * </ul>
 */
public class PottedCascadeSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on how long any single pot lives before self-discarding. */
    private static final int MAX_LIFE_TICKS = 400;
    /** Hard cap on how long a pot waits before its split. */
    private static final int MAX_SPLIT_TICKS = 200;

    @Override
    public String id() {
        return "potted_cascade";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Potted Cascade";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:flower_pot", "Pot Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:happy_villager", "Pot Trail Particle"),
                ParamDef.particleParam("laserParticle", "minecraft:end_rod", "Laser Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Direct-Hit Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("moveSpeed", 0.12F, "Drift Speed (blocks/tick, deliberately slow)"),
                ParamDef.intParam("firstSplitTicks", 40,
                        "Ticks Before the First Split Into Two (capped at " + MAX_SPLIT_TICKS + ")"),
                ParamDef.intParam("secondSplitTicks", 40,
                        "Ticks After the First Split Before Each Half Splits Again (capped at "
                                + MAX_SPLIT_TICKS + ")"),
                ParamDef.floatParam("spreadAngleDegrees", 25F, "Angle Each Half Peels Off At When Splitting"),
                ParamDef.intParam("maxLifeTicks", 240, "Max Lifetime Per Pot Before It Fizzles (capped at "
                        + MAX_LIFE_TICKS + ")"),
                ParamDef.intParam("laserIntervalTicks", 20, "Ticks Between Each Pot's Own Laser Pulse"),
                ParamDef.floatParam("laserSearchRadius", 14F, "Radius Each Pulse Searches for a Target"),
                ParamDef.floatParam("laserDamage", 5F, "Damage Per Laser Pulse"),
                ParamDef.floatParam("laserThickness", 0.4F, "Laser Beam Thickness"),
                ParamDef.floatParam("directHitDamage", 6F, "Damage on Direct Contact (also detonates that pot)"),
                ParamDef.floatParam("directHitRadius", 1.5F, "Direct-Hit Burst Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, no pot spawns.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        spawnPot(level, caster, params, SpellMakerUtil.castOrigin(caster), caster.m_20154_(), 0);
    }

    /**
     * Spawns one pot and starts its independent lifecycle (future splits,
     * periodic lasers, eventual self-discard).
     *
     * @param splitDepth 0 for the root pot, 1 for a first-level split, 2 for a
     *                   second-level split. Splitting is explicitly capped at 2
     *                   so one early split can never recursively spawn more.
     */
    private void spawnPot(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 start, Vec3 direction, int splitDepth) {
        // Speed is floored at 0.02 so a pot never stands still or reverses with a zero or negative
        // setting.
        float speed = Math.max(0.02F, params.getFloat("moveSpeed", 0.12F));
        CraftedBlockBoltProjectile pot = new CraftedBlockBoltProjectile(level, caster);
        pot.configure(params, "blockVisual", "minecraft:flower_pot");
        pot.setImpactStats(params.getFloat("directHitDamage", 6F),
                params.getFloat("directHitRadius", 1.5F),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("burstParticle", "minecraft:crit")));
        // Gravity off so the pot drifts in a straight line.
        pot.m_20242_(true);
        pot.setTrailParticle(SpellMakerUtil.resolveParticle(
                params.getResourceLocation("trailParticle", "minecraft:happy_villager")), 3);
        pot.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // The last argument is zero inaccuracy, so each pot flies exactly along its given
        // direction.
        pot.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0F);
        level.m_7967_(pot);

        // The lifecycle starts at tick 0, so a laser pulse fires on spawn, including for each new
        // pot right after a split.
        potLifecycle(level, caster, params, pot, direction, splitDepth, 0);
    }

    /**
     * One self-bounded tick step of a single pot's life: stop if the caster
     * died or the pot is gone, discard at the lifetime cap, split in two if
     * the split timer elapsed and depth allows, otherwise fire a laser on the
     * configured interval and reschedule itself.
     */
    private void potLifecycle(ServerLevel level, LivingEntity caster, ParamValues params,
                              CraftedBlockBoltProjectile pot, Vec3 direction, int splitDepth, int tick) {
        // Stopping on a removed pot ends this chain, so a pot detonated by contact neither splits
        // nor fires again.
        if (!caster.m_6084_() || pot.m_213877_()) {
            return;
        }
        // maxLifeTicks is clamped to 1..400 and counted per pot from its own spawn, so split
        // children get a fresh lifetime rather than the parent's remainder.
        if (tick >= Math.min(MAX_LIFE_TICKS, Math.max(1, params.getInt("maxLifeTicks", 240)))) {
            pot.m_146870_();
            return;
        }

        // Depth 2 pots skip this block, so the cascade stops at four pots.
        if (splitDepth < 2) {
            int splitInterval = Math.min(MAX_SPLIT_TICKS, Math.max(1,
                    params.getInt(splitDepth == 0 ? "firstSplitTicks" : "secondSplitTicks", 40)));
            // tick > 0 blocks a split on the spawn tick; the split comes at the first multiple of
            // the interval, e.g. tick 40 with defaults, and the parent is removed before its two
            // children spawn.
            if (tick > 0 && tick % splitInterval == 0) {
                Vec3 pos = pot.m_20182_();
                pot.m_146870_();
                spreadAndSplit(level, caster, params, pos, direction, splitDepth + 1);
                return;
            }
        }

        int laserInterval = Math.max(1, params.getInt("laserIntervalTicks", 20));
        // The laser runs on every multiple of the interval from tick 0, e.g. ticks 0, 20, 40 with
        // defaults, unless a split happened on that tick.
        if (tick % laserInterval == 0) {
            fireHomingLaser(level, caster, params, pot.m_20182_());
        }

        DelayedTaskScheduler.schedule(
                () -> potLifecycle(level, caster, params, pot, direction, splitDepth, tick + 1), 1);
    }

    /** Spawns two pots at the split position, angled to either side of the base direction. */
    private void spreadAndSplit(ServerLevel level, LivingEntity caster, ParamValues params,
                                Vec3 fromPos, Vec3 baseDirection, int newSplitDepth) {
        double angleRad = Math.toRadians(params.getFloat("spreadAngleDegrees", 25F));
        // Children take the base direction rotated plus and minus the spread angle, so with 25
        // degrees they part by 50 degrees, and each later split parts further from its own
        // heading.
        Vec3 leftDir = rotateYaw(baseDirection, angleRad);
        Vec3 rightDir = rotateYaw(baseDirection, -angleRad);
        spawnPot(level, caster, params, fromPos, leftDir, newSplitDepth);
        spawnPot(level, caster, params, fromPos, rightDir, newSplitDepth);
    }

    private void fireHomingLaser(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 fromPos) {
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, fromPos,
                params.getFloat("laserSearchRadius", 14F), caster);
        if (target == null) {
            return;
        }
        // The beam aims at the target's mid-height rather than its feet.
        Vec3 toPos = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        float thickness = Math.max(0.1F, params.getFloat("laserThickness", 0.4F));
        ParticleOptions laserParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("laserParticle", "minecraft:end_rod"));
        if (laserParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, laserParticle, fromPos, toPos, 10);
        }
        String school = params.getString("school", "irons_spellbooks:nature");
        float laserDamage = params.getFloat("laserDamage", 5F);
        // Everything along the beam takes damage, not only the locked target, but never the
        // caster.
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, fromPos, toPos, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, laserDamage, school, params);
        }
    }

    /** Rotates a direction vector around the up-axis (XZ plane) by an angle in radians. */
    private static Vec3 rotateYaw(Vec3 dir, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // The standard 2D rotation in the XZ plane keeps Y and the vector's length unchanged.
        return new Vec3(dir.f_82479_ * cos - dir.f_82481_ * sin, dir.f_82480_,
                dir.f_82479_ * sin + dir.f_82481_ * cos);
    }
}
