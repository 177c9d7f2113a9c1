/*
 * Sends an invisible "disk" in a straight line from the caster, advancing a fixed step each tick.
 * When it strikes a living entity it deals damage and can bounce to the nearest other living
 * entity, growing stronger each time. disksTravelStraight advances one step, draws a spinning
 * particle ring or a particle line, and tests the swept segment for hits. It then either
 * reschedules itself through DelayedTaskScheduler or hands off to onBounceHit. onBounceHit applies
 * damage and uses findNearestExcluding to pick the next target, starting a fresh leg directly. All
 * state (distance travelled, damage, bounce count, ring angle, excluded entity) travels in the
 * method parameters rather than in fields.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class TheRecursionSpellTemplate implements SpellMakerTemplate {
    private static final int MAX_BOUNCES_CAP = 15;

    @Override public String id() { return "the_recursion"; }
    @Override public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }
    @Override public String displayName() { return "The Recursion"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("diskParticle", "minecraft:electric_spark", "Disk Ring Particle"),
            ParamDef.particleParam("bounceParticle", "minecraft:crit", "Bounce Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.floatParam("initialRange", 25f, "Initial Straight-Line Range Before First Hit"),
            ParamDef.floatParam("diskSpeed", 1.8f, "Disk Travel Speed (blocks/tick)"),
            ParamDef.floatParam("diskWidth", 0.35f, "Disk Hitbox Width"),
            ParamDef.boolParam("torusRingEnabled", true, "Draw the Disk as a Spinning Torus Ring"),
            ParamDef.floatParam("torusRingRadius", 0.45f, "Torus Ring Radius"),
            ParamDef.intParam("torusRingPoints", 10, "Particles Traced Per Ring"),
            ParamDef.floatParam("torusSpinSpeed", 0.5f, "Ring Spin Speed (radians/tick, grows with bounces)"),
            ParamDef.floatParam("baseDamage", 8f, "Damage on First Hit"),
            ParamDef.floatParam("damageGrowthPerBounce", 1.5f, "Bonus Damage Added Each Bounce"),
            ParamDef.floatParam("maxDamage", 30f, "Damage Cap (growth stops applying past this)"),
            ParamDef.intParam("maxBounces", 6, "Max Bounces Between Enemies (capped at 15)"),
            ParamDef.floatParam("bounceSearchRadius", 12f, "Radius to Find the Next Bounce Target"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 start = SpellMakerUtil.castOrigin(caster);
        disksTravelStraight(level, caster, p, start, caster.m_20154_(), 0, p.getFloat("initialRange", 25f), p.getFloat("baseDamage", 8f), 0, null, 0);
    }

    private void disksTravelStraight(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 from, Vec3 dir, double traveled, double maxRange, float damage, int bounceCount, LivingEntity excludeTarget, double ringAngle) {
        // This is the only end for a leg that never hits anything: the chain stops silently once
        // the caster is no longer alive or the full range has been covered.
        if (!caster.m_6084_() || traveled >= maxRange) return;
        float speed = Math.max(0.05f, p.getFloat("diskSpeed", 1.8f));
        float width = p.getFloat("diskWidth", 0.35f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("diskParticle", "minecraft:electric_spark"));
        // The last step is clipped so the disk never passes maxRange: range 25 at speed 1.8
        // reaches 23.4 after 13 steps, and the 14th step covers only 1.6.
        double nextTraveled = Math.min(maxRange, traveled + speed);
        // The step length is multiplied by dir, which is expected to be unit length: the caster's
        // look vector on the first leg and a normalized nextDir after each bounce.
        Vec3 nextPoint = from.m_82549_(dir.m_82490_(nextTraveled - traveled));

        boolean ringEnabled = p.getBoolean("torusRingEnabled", true);
        // Spin per tick grows 30% per bounce: 0.5 radians at bounce 0 and 0.5 × 1.9 = 0.95 at
        // bounce 3.
        double nextRingAngle = ringAngle + p.getFloat("torusSpinSpeed", 0.5f) * (1 + bounceCount * 0.3);
        // If the particle cannot be resolved, nothing is drawn, but the disk still moves and can
        // still hit.
        if (ringEnabled && particle != null) {
            spawnTorusRing(level, particle, nextPoint, dir, p, nextRingAngle);
        } else if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, nextPoint, 4);
        }

        // The hit box spans the whole segment for this tick, grown by diskWidth on every side.
        AABB box = new AABB(from, nextPoint).m_82400_(width);
        // The filter rejects the caster, entities that are not alive, and excludeTarget, which is
        // the entity struck just before this leg, so the disk leaving its body does not hit it
        // again at once.
        EntityHitResult hit = ProjectileUtil.m_37304_(level, caster, from, nextPoint, box,
            entity -> entity instanceof LivingEntity living && entity != caster && living.m_6084_() && entity != excludeTarget);

        if (hit != null) {
            // The cast relies on the filter having accepted only LivingEntity instances. Returning
            // here drops the scheduled continuation, since onBounceHit starts any next leg itself.
            onBounceHit(level, caster, p, hit.m_82450_(), (LivingEntity) hit.m_82443_(), damage, bounceCount);
            return;
        }
        DelayedTaskScheduler.schedule(() -> disksTravelStraight(level, caster, p, nextPoint, dir, nextTraveled, maxRange, damage, bounceCount, excludeTarget, nextRingAngle), 1);
    }

    // A ring perpendicular to the disk's travel axis, rotated by `ringAngle`,
    // sampled into a handful of particle points each call.
    private void spawnTorusRing(ServerLevel level, ParticleOptions particle, Vec3 center, Vec3 axis, ParamValues p, double ringAngle) {
        float ringRadius = Math.max(0.1f, p.getFloat("torusRingRadius", 0.45f));
        int ringPoints = Math.max(4, p.getInt("torusRingPoints", 10));
        // A near-zero axis would make the frame undefined, so the Z axis stands in for it.
        Vec3 normalizedAxis = axis.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : axis.m_82541_();
        Vec3 side = normalizedAxis.m_82537_(Math.abs(normalizedAxis.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = normalizedAxis.m_82537_(side).m_82541_();
        for (int i = 0; i < ringPoints; i++) {
            // Points are spaced evenly around the circle, and ringAngle offsets all of them
            // together, which makes the ring appear to spin from one tick to the next.
            double angle = ringAngle + i * Math.PI * 2 / ringPoints;
            Vec3 point = center.m_82549_(side.m_82490_(Math.cos(angle) * ringRadius)).m_82549_(up.m_82490_(Math.sin(angle) * ringRadius));
            SpellParticles.send(level, particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    private void onBounceHit(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 hitPoint, LivingEntity struck, float currentDamage, int bounceCount) {
        SpellMakerUtil.applyDamage(level, caster, caster, struck, currentDamage, p.getString("school", "irons_spellbooks:lightning"), p);
        ParticleOptions burst = SpellMakerUtil.resolveParticle(p.getResourceLocation("bounceParticle", "minecraft:crit"));
        if (burst != null) {
            SpellParticles.send(level, burst, hitPoint.f_82479_, hitPoint.f_82480_, hitPoint.f_82481_, 12, 0.2, 0.2, 0.2, 0.03);
        }
        // The count is clamped to 0..15. Each hit compares the bounces already made against it, so
        // the default of 6 allows seven hits in total (counts 0 through 6), and 0 allows only the
        // first hit.
        int maxBounces = Math.min(MAX_BOUNCES_CAP, Math.max(0, p.getInt("maxBounces", 6)));
        if (bounceCount >= maxBounces) return;
        // Only the entity just struck is excluded, so with two enemies close together the disk can
        // alternate between them until the bounce limit is reached.
        LivingEntity nextTarget = findNearestExcluding(level, hitPoint, p.getFloat("bounceSearchRadius", 12f), caster, struck);
        if (nextTarget == null) return;

        // The next leg aims at the target's mid-height rather than its feet.
        Vec3 nextCenter = nextTarget.m_20182_().m_82520_(0, nextTarget.m_20206_() * 0.5, 0);
        Vec3 toward = nextCenter.m_82546_(hitPoint);
        double distance = toward.m_82553_();
        // A target sitting exactly on the hit point gives no usable direction, so the chain ends
        // there.
        if (distance < 1.0E-4) return;
        Vec3 nextDir = toward.m_82490_(1.0 / distance);
        // The next leg reaches one block past the target's center.
        float nextDamage = Math.min(p.getFloat("maxDamage", 30f), currentDamage + p.getFloat("damageGrowthPerBounce", 1.5f));
        // The new leg is started directly rather than scheduled, so its first step runs in the
        // same tick as the hit. Distance travelled and ring angle reset to 0 for the new leg.
        disksTravelStraight(level, caster, p, hitPoint, nextDir, 0, distance + 1.0, nextDamage, bounceCount + 1, struck, 0);
    }

    /**
     * Linear scan for the closest entity by squared distance. The strict comparison keeps the
     * first one found on ties, and the result is null when nothing qualifies.
     */
    private LivingEntity findNearestExcluding(ServerLevel level, Vec3 center, float radius, LivingEntity caster, LivingEntity excluded) {
        LivingEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            if (target == excluded) continue;
            double distSq = target.m_20182_().m_82557_(center);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = target;
            }
        }
        return nearest;
    }
}
