/*
 * Casting launches a seed bolt that advances one speed-length per tick: bolt reschedules itself
 * until its segment meets a block, gathers a living entity, or reaches boltRange. It then hands
 * off to growCurtain, which reschedules itself every growIntervalTicks and pushes a left end and a
 * right end apart along a horizontal line perpendicular to the bolt. Each growth step calls
 * segment once per end, and both calls share one hit set, so an entity touched by both new
 * segments is hurt only once in that step. Both loops end when the caster check at the top of each
 * step fails.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Fires a seed bolt; where it lands, a thorny curtain grows perpendicular to the bolt,
 * extending outward from both ends over time. Anything it touches is hurt and slowed. */
public class BrambleCurtainSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on segments per side: maxWidthSegments is clamped into 1..10, so a request of
     * 15 grows 10 segments per side and a request of 0 still grows 1.
     */
    private static final int MAX_WIDTH_SEGMENTS = 10;
    /**
     * Caps bolt ticks regardless of range, and reaching the cap ends the flight with no curtain.
     * For example, with boltSpeed 0.2 and boltRange 20 the bolt needs 100 steps, but it stops
     * after 60 steps having covered 12 blocks.
     */
    private static final int MAX_BOLT_STEPS = 60;

    @Override public String id() { return "bramble_curtain"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Bramble Curtain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("boltParticle", "minecraft:crit", "Seed Bolt Particle"),
            ParamDef.particleParam("thornParticle", "minecraft:spore_blossom_air", "Thorn Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
            ParamDef.floatParam("boltRange", 20f, "Seed Bolt Range"),
            ParamDef.floatParam("boltSpeed", 1.4f, "Seed Bolt Speed (blocks/tick)"),
            ParamDef.intParam("maxWidthSegments", 6, "Segments Grown Per Side (capped at 10)"),
            ParamDef.floatParam("segmentLength", 1.4f, "Length Each Curtain Segment Extends"),
            ParamDef.intParam("growIntervalTicks", 5, "Ticks Between Growth Steps"),
            ParamDef.floatParam("collisionThickness", 0.7f, "Curtain Contact Thickness"),
            ParamDef.floatParam("thornDamage", 4f, "Damage Per Segment Contact"),
            ParamDef.intParam("rootTicks", 40, "Slowness Duration on Contact"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The template's own entries come first, and the shared spell-only entries are appended
        // after them. Appending needs a mutable list, which is why List.of is copied into an
        // ArrayList.
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, no bolt is fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 dir = caster.m_20154_().m_82541_();
        // The origin and direction captured here are reused by every later tick, so the bolt keeps
        // a straight path even if the caster turns mid-flight.
        bolt(level, caster, v, caster.m_146892_(), dir, 0, 0);
    }

    /** Seed bolt flight; on impact the curtain grows perpendicular both ways from the hit. */
    private void bolt(ServerLevel level, LivingEntity caster, ParamValues v,
                      Vec3 origin, Vec3 dir, double along, int steps) {
        // Stops the flight silently, without growing a curtain.
        if (!caster.m_6084_() || steps >= MAX_BOLT_STEPS) return;
        float range = v.getFloat("boltRange", 20f);
        // The speed is floored at 0.05 so that each tick moves the bolt forward.
        float speed = Math.max(0.05f, v.getFloat("boltSpeed", 1.4f));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("boltParticle", "minecraft:crit"));

        // Clamping to range makes the last segment end exactly at range. With range 20 and speed
        // 1.4, along is 19.6 after 14 ticks, so next becomes 20 rather than 21.
        double next = Math.min(range, along + speed);
        Vec3 from = origin.m_82549_(dir.m_82490_(along));
        Vec3 to = origin.m_82549_(dir.m_82490_(next));
        if (boltParticle != null) SpellMakerUtil.spawnParticleLine(level, boltParticle, from, to, 3);

        // Only this tick's short segment is tested against block colliders, and fluids are
        // ignored.
        HitResult blockHit = level.m_45547_(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        List<LivingEntity> snag = SpellMakerUtil.gatherAlongLine(level, from, to, caster, 0.5);
        // Either a block hit or any gathered entity counts as impact. Entities are gathered within
        // 0.5 of the segment.
        boolean impact = blockHit.m_6662_() != HitResult.Type.MISS || !snag.isEmpty();
        if (impact || next >= range) {
            // On an entity snag or on running out of range, the curtain roots at the segment end
            // rather than at the entity.
            Vec3 hitPoint = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : to;
            // curtain direction = horizontal perpendicular to the bolt
            Vec3 horiz = new Vec3(dir.f_82479_, 0, dir.f_82481_);
            // A straight-up or straight-down bolt has almost no horizontal part, meaning its
            // squared length is below 1.0E-4, or a length under 0.01. In that case the x-axis is
            // used instead of normalizing a near-zero vector.
            Vec3 hd = horiz.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : horiz.m_82541_();
            // Rotates the horizontal direction by 90 degrees, mapping (x, z) to (-z, x). A bolt
            // heading along +x therefore gives a curtain running along z.
            Vec3 perp = new Vec3(-hd.f_82481_, 0, hd.f_82479_);
            // base point sits just above the hit
            Vec3 base = new Vec3(hitPoint.f_82479_, hitPoint.f_82480_ + 0.1, hitPoint.f_82481_);
            // Both ends start at the hit point and the segment count starts at 0.
            growCurtain(level, caster, v, base, perp, hitPoint, hitPoint, 0);
            return;
        }
        // Waits one tick before the next step, carrying forward the distance already travelled.
        DelayedTaskScheduler.schedule(
            () -> bolt(level, caster, v, origin, dir, next, steps + 1), 1);
    }

    /** One growth step: both ends extend by one segment along the perpendicular; each new
     * segment hurts and slows whoever it touches, at most once per step. */
    private void growCurtain(ServerLevel level, LivingEntity caster, ParamValues v,
                             Vec3 base, Vec3 perp, Vec3 left, Vec3 right, int seg) {
        int maxSeg = Math.min(MAX_WIDTH_SEGMENTS, Math.max(1, v.getInt("maxWidthSegments", 6)));
        // The limit is re-read from the parameters on every step.
        if (!caster.m_6084_() || seg >= maxSeg) return;

        float segLength = v.getFloat("segmentLength", 1.4f);
        // The contact thickness is floored at 0.1 so that gathering never uses a zero-width line.
        float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 0.7f));
        float thornDamage = v.getFloat("thornDamage", 4f);
        int rootTicks = Math.max(1, v.getInt("rootTicks", 40));
        String school = v.getString("school", "irons_spellbooks:nature");
        ParticleOptions thornParticle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("thornParticle", "minecraft:spore_blossom_air"));

        // The left end moves toward negative perp and the right end toward positive perp, each
        // from where the previous step left it. With segmentLength 1.4 and 6 segments, each end
        // lands 8.4 blocks from the hit, making the curtain 16.8 blocks wide.
        Vec3 newLeft = left.m_82546_(perp.m_82490_(segLength));
        Vec3 newRight = right.m_82549_(perp.m_82490_(segLength));
        // A fresh set is made each step, so an entity that stays in the curtain is hurt again on
        // every later growth step.
        Set<LivingEntity> hit = new HashSet<>();
        segment(level, caster, v, left, newLeft, thornParticle, thickness, thornDamage,
            school, rootTicks, hit);
        segment(level, caster, v, right, newRight, thornParticle, thickness, thornDamage,
            school, rootTicks, hit);

        // The interval is floored at 1 tick so that growth never reschedules with zero delay.
        int interval = Math.max(1, v.getInt("growIntervalTicks", 5));
        DelayedTaskScheduler.schedule(() -> growCurtain(level, caster, v, base, perp,
            newLeft, newRight, seg + 1), interval);
    }

    /**
     * Draws one new segment and applies damage and the contact effect to living entities within
     * thickness of it. The caller supplies the hit set shared across both ends.
     */
    private void segment(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 from, Vec3 to,
                         ParticleOptions particle, float thickness, float damage,
                         String school, int rootTicks, Set<LivingEntity> hit) {
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, from, to, 5);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            // Set.add returns false for an entity already handled this step, so that entity is
            // skipped.
            if (!hit.add(target)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            // The contact effect lasts rootTicks with amplifier 2, and is neither ambient nor
            // hidden.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                rootTicks, 2, false, true));
        }
    }
}
