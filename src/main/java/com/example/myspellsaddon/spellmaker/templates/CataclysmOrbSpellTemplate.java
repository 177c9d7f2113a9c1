/*
 * Fires one to five gravity-free core orbs in a horizontal fan from just in front of the caster,
 * each carrying the detonation damage, radius and particle it applies on impact. After each
 * launch, launchOrb starts bleedTick, which reschedules itself every tick through
 * DelayedTaskScheduler and, on every interval-th tick, calls spawnBleedRockets to throw
 * gravity-affected child projectiles sideways from the orb's current position. The loop stops once
 * the orb is removed, and it discards the orb itself when the caster is no longer alive or the orb
 * is 40 or more blocks from its start. Each orb's launch direction is captured once and reused for
 * all of its child rockets.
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
 * Cataclysm Orb — a slow, heavy orb (a {@link CraftedBlockBoltProjectile}) that launches
 * child bleed-rockets sideways off its own path while flying, and detonates with flat
 * damage across its radius on impact. Several orbs can be fired in a fan.
 */
public class CataclysmOrbSpellTemplate implements SpellMakerTemplate {
    /** Cap on simultaneous core orbs. */
    private static final int MAX_ORB_COUNT = 5;
    /**
     * Distance from the launch point at which bleedTick discards an orb; at the default 0.5 blocks
     * per tick this is reached after roughly 80 ticks, or about 20 bleed pulses at the default
     * interval of 4.
     */
    private static final float MAX_ORB_RANGE = 40f;

    @Override
    public String id() {
        return "cataclysm_orb";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BORDERLANDS;
    }

    @Override
    public String displayName() {
        return "Cataclysm Orb";
    }

    @Override
    public List<ParamDef> params() {
        // Each default here matches the fallback passed to the corresponding values.get call
        // below, so a missing entry behaves as listed.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("orbBlockVisual", "minecraft:glowstone", "Core Orb Block Visual"),
                ParamDef.itemParam("bleedBlockVisual", "minecraft:magma_block", "Bled Child Rocket Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:end_rod", "Orb Trail Particle"),
                ParamDef.particleParam("cataclysmParticle", "minecraft:explosion_emitter", "Cataclysm Detonation Particle"),
                ParamDef.particleParam("bleedBurstParticle", "minecraft:crit", "Child Rocket Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("orbCount", 1, "Orbs Fired at Once (1 = Topneaa/Prazma, 3 = Norfleet, capped at " + MAX_ORB_COUNT + ")"),
                ParamDef.floatParam("orbSpread", 8f, "Degrees Between Orbs When Firing More Than One"),
                ParamDef.floatParam("orbSpeed", 0.5f, "Orb Travel Speed (blocks/tick — slow and heavy)"),
                ParamDef.intParam("bleedIntervalTicks", 4, "Ticks Between Each Side-Bleed Pulse While the Orb Flies"),
                ParamDef.intParam("bleedCountPerPulse", 2, "Child Rockets Bled Out Per Pulse"),
                ParamDef.floatParam("bleedSpeed", 0.5f, "Child Rocket Launch Speed (blocks/tick)"),
                ParamDef.floatParam("bleedGravity", 0.05f, "Gravity Pulling Bled Child Rockets Down"),
                ParamDef.floatParam("bleedDamage", 3.0f, "Damage Per Child Rocket"),
                ParamDef.floatParam("bleedRadius", 1.3f, "Per-Child-Rocket Impact Radius"),
                ParamDef.floatParam("cataclysmDamage", 30.0f, "Core Detonation Damage (flat across the whole radius, no falloff)"),
                ParamDef.floatParam("cataclysmRadius", 6.0f, "Core Detonation Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound-spell override applies, it replaces the whole orb cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 look = caster.m_20154_();
        // Every orb in the fan starts from this same point, half a block ahead of the cast origin
        // along the look vector.
        Vec3 start = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        // Clamps the count to 1..5, so 0 or a negative value fires one orb and 9 fires five.
        int count = Math.min(MAX_ORB_COUNT, Math.max(1, values.getInt("orbCount", 1)));
        float spreadDegrees = values.getFloat("orbSpread", 8f);
        // Outer orbs sit at plus and minus the spread, with the rest evenly between: count 3 with
        // spread 8 gives -8, 0 and +8 degrees, while count 5 gives -8, -4, 0, 4 and 8, so the
        // whole arc is always twice the spread.
        for (int i = 0; i < count; i++) {
            // Fans orbs evenly across the spread arc (single orb fires dead center).
            double offsetDegrees = count == 1 ? 0 : (-1 + 2.0 * i / (count - 1)) * spreadDegrees;
            // Only the yaw changes; the look vector's vertical part is kept, so a fan aimed upward
            // stays upward.
            Vec3 direction = rotateAroundY(look, Math.toRadians(offsetDegrees));
            launchOrb(level, caster, values, start, direction);
        }
    }

    private void launchOrb(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 direction) {
        // Speed is floored at 0.05 blocks per tick, so a zero or negative setting still moves the
        // orb away from its start.
        float speed = Math.max(0.05f, values.getFloat("orbSpeed", 0.5f));
        CraftedBlockBoltProjectile orb = new CraftedBlockBoltProjectile(level, caster);
        orb.configure(values, "orbBlockVisual", "minecraft:glowstone");
        // The detonation damage and radius are handed to the projectile, so the impact is resolved
        // by the orb when it hits rather than here.
        orb.setImpactStats(values.getFloat("cataclysmDamage", 30.0f), values.getFloat("cataclysmRadius", 6.0f),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("cataclysmParticle", "minecraft:explosion_emitter")));
        // The core orb flies in a straight line, unaffected by gravity.
        orb.m_20242_(true);
        orb.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:end_rod")));
        orb.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Zero inaccuracy keeps every orb exactly on its fan direction.
        orb.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0f);
        level.m_7967_(orb);
        // Starts the bleed loop at tick 0 with the interval floored at 1, so the first pulse fires
        // at the launch point right away.
        bleedTick(level, caster, values, orb, direction, 0, Math.max(1, values.getInt("bleedIntervalTicks", 4)), start);
    }

    /** Self-rescheduling tick that bleeds child rockets off the orb's path until it dies. */
    private void bleedTick(ServerLevel level, LivingEntity caster, ParamValues values, CraftedBlockBoltProjectile orb,
                           Vec3 direction, int tick, int interval, Vec3 originPoint) {
        if (orb.m_213877_()) {
            // Orb is already gone (detonated or discarded) — stop bleeding.
            return;
        }
        // Dying, or drifting 40 blocks from originPoint, removes the orb without a detonation from
        // this class and ends the loop here.
        if (!caster.m_6084_() || orb.m_20182_().m_82554_(originPoint) >= MAX_ORB_RANGE) {
            orb.m_146870_();
            return;
        }
        // With interval 4, pulses fall on ticks 0, 4, 8 and so on; children spawn at the orb's
        // position at that moment but use the launch direction.
        if (tick % interval == 0) {
            spawnBleedRockets(level, caster, values, orb.m_20182_(), direction);
        }
        // State travels in the arguments rather than in fields, so several orbs and casts run
        // their loops independently.
        DelayedTaskScheduler.schedule(() -> bleedTick(level, caster, values, orb, direction, tick + 1, interval, originPoint), 1);
    }

    /** Bleeds a burst of child rockets sideways/down off the orb's current forward direction. */
    private void spawnBleedRockets(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 orbPosition, Vec3 orbDirection) {
        // At least one child per pulse, a speed of at least 0.05, and gravity never negative.
        int count = Math.max(1, values.getInt("bleedCountPerPulse", 2));
        float speed = Math.max(0.05f, values.getFloat("bleedSpeed", 0.5f));
        float gravity = Math.max(0.0f, values.getFloat("bleedGravity", 0.05f));
        // Child rockets fly out sideways from the orb's horizontal heading, alternating
        // sides, tilted slightly backward and down.
        Vec3 forward = new Vec3(orbDirection.f_82479_, 0, orbDirection.f_82481_);
        // A near-vertical orb has almost no horizontal heading, so +Z is used instead to keep
        // normalisation away from a zero-length vector.
        Vec3 forwardFlat = forward.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : forward.m_82541_();
        // Horizontal perpendicular to the heading: a heading of (0, 0, 1) gives (-1, 0, 0).
        Vec3 right = new Vec3(-forwardFlat.f_82481_, 0, forwardFlat.f_82479_);
        for (int i = 0; i < count; i++) {
            // Even indices go to one side and odd indices to the other, so two children split
            // evenly while three put two on the first side.
            double side = (i % 2 == 0) ? 1.0 : -1.0;
            // The random value in [0, 1) becomes an angle of up to ±π/4, whose cosine scales the
            // sideways part to between about 0.71 and 1.
            double sideJitter = (level.f_46441_.m_188501_() - 0.5) * Math.PI * 0.5; // random weakening of the sideways push
            // Example with heading (0, 0, 1), side 1 and no jitter: (-1, 0, 0) plus (0, 0, -0.3)
            // plus (0, -0.3, 0) normalises to about (-0.92, -0.28, -0.28).
            Vec3 dir = right.m_82490_(side).m_82490_(Math.cos(sideJitter))
                    .m_82549_(forwardFlat.m_82490_(-0.3))
                    .m_82520_(0, -0.3, 0)
                    .m_82541_();
            CraftedBlockBoltProjectile child = new CraftedBlockBoltProjectile(level, caster);
            child.configure(values, "bleedBlockVisual", "minecraft:magma_block");
            child.setImpactStats(values.getFloat("bleedDamage", 3.0f), values.getFloat("bleedRadius", 1.3f),
                    SpellMakerUtil.resolveParticle(values.getResourceLocation("bleedBurstParticle", "minecraft:crit")));
            // Unlike the core orb, children keep gravity, so with the default 0.05 they arc
            // downward after leaving it.
            child.setGravity(gravity);
            child.m_6034_(orbPosition.f_82479_, orbPosition.f_82480_, orbPosition.f_82481_);
            child.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0f);
            level.m_7967_(child);
        }
    }

    /** Rotates a vector around the Y axis by the given angle in radians. */
    private static Vec3 rotateAroundY(Vec3 vector, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(vector.f_82479_ * cos + vector.f_82481_ * sin, vector.f_82480_, -vector.f_82479_ * sin + vector.f_82481_ * cos);
    }
}
