/*
 * Fires an instant beam from the caster's eye position along their look, bouncing it off blocks
 * and optionally off living entities until the bounce count or total range runs out, and damages
 * what lies along each segment. cast walks the path one segment at a time: raycastNext finds the
 * next hit, reflect or randomEntityBounceDirection turns the beam, and each segment end is
 * appended to path. Only after the whole path is built does drawBeamVisual replay it as particles,
 * rescheduling itself for beamLifetimeTicks steps.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RicochetLaserSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "ricochet_laser";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.LASER;
    }

    @Override
    public String displayName() {
        return "Ricochet Laser";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("beamParticle", "minecraft:end_rod", "Beam Core Particle"),
                ParamDef.particleParam("glowParticle", "minecraft:soul_fire_flame", "Impact Glow Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("beamDamage", 6.0f, "Damage Per Segment Hit"),
                ParamDef.floatParam("beamWidth", 0.15f, "Beam Hitbox Width"),
                ParamDef.floatParam("maxRange", 40.0f, "Max Total Travel Distance"),
                ParamDef.intParam("maxBounces", 5, "Max Number of Ricochets"),
                ParamDef.floatParam("damageFalloffPerBounce", 0.15f, "Damage Reduction Per Bounce"),
                ParamDef.intParam("beamLifetimeTicks", 3, "How Long the Beam Renders Before Fading"),
                ParamDef.boolParam("bouncesOffEntities", true, "Ricochet Off Enemies Too, Not Just Blocks"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        float beamDamage = p.getFloat("beamDamage", 6f);
        float beamWidth = p.getFloat("beamWidth", 0.15f);
        float maxRange = p.getFloat("maxRange", 40f);
        // A negative maxBounces becomes 0, which still leaves one straight segment.
        int maxBounces = Math.max(0, p.getInt("maxBounces", 5));
        float falloff = p.getFloat("damageFalloffPerBounce", 0.15f);
        boolean bouncesOffEntities = p.getBoolean("bouncesOffEntities", true);
        String school = p.getString("school", "irons_spellbooks:evocation");
        boolean damageOverTime = p.getBoolean("damageOverTime", false);
        int dotDuration = p.getInt("dotDurationTicks", 60);
        int dotInterval = p.getInt("dotTickInterval", 10);

        Vec3 optimalOrigin = caster.m_146892_();
        Vec3 direction = caster.m_20154_();
        // path holds the start point plus one endpoint per segment, so segment i runs from path[i]
        // to path[i + 1].
        List<Vec3> path = new ArrayList<>();
        path.add(optimalOrigin);
        float remainingRange = maxRange;

        // Inclusive bound: maxBounces 5 allows up to 6 segments; the loop also stops once 0.01 or
        // less of range remains.
        for (int bounce = 0; bounce <= maxBounces && remainingRange > 0.01f; bounce++) {
            HitResult hit = raycastNext(level, caster, optimalOrigin, direction, remainingRange, bouncesOffEntities, beamWidth);
            // A miss extends the segment to the full remaining range, and the null check below
            // then ends the loop.
            Vec3 segmentEnd = hit != null ? hit.m_82450_() : optimalOrigin.m_82549_(direction.m_82490_(remainingRange));
            path.add(segmentEnd);

            // Linear falloff per bounce, floored at zero: with 6 damage and 0.15 falloff, bounce 0
            // deals 6, bounce 1 deals 5.1, bounce 5 deals 1.5, and bounce 7 onward deals 0.
            float bounceDamage = Math.max(0.0f, beamDamage * (1.0f - falloff * bounce));
            // Damage is applied per segment, so an entity lying on several segments is damaged
            // once for each of them.
            for (LivingEntity hitEntity : SpellMakerUtil.gatherAlongLine(level, optimalOrigin, segmentEnd, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, hitEntity, bounceDamage, school,
                        damageOverTime, dotDuration, dotInterval);
            }
            // Each segment's length is taken from the shared budget; a 40-block budget with a
            // 12-block first segment leaves 28 for the rest.
            remainingRange = (float) (remainingRange - optimalOrigin.m_82554_(segmentEnd));
            if (hit == null) break;
            // Block hits go through reflect; the only other non-null result raycastNext returns is
            // an entity hit, which gets a random bounce.
            if (hit instanceof BlockHitResult blockHit) {
                direction = reflect(direction, Vec3.m_82528_(blockHit.m_82434_().m_122436_()));
            } else {
                direction = randomEntityBounceDirection(direction, level.f_46441_);
            }
            // Starting 0.05 past the hit along the new direction keeps the next raycast from
            // beginning on the surface just struck.
            optimalOrigin = segmentEnd.m_82549_(direction.m_82490_(0.05));
        }
        drawBeamVisual(level, p, path, 0);
    }

    /**
     * Returns an entity hit when entity bounces are on and a living entity other than the caster
     * lies before the block hit, else the block hit, else null. The entity search stops at the
     * block hit distance, so an entity behind the struck block is never picked.
     */
    private HitResult raycastNext(ServerLevel level, LivingEntity caster, Vec3 start,
                                  Vec3 direction, double range, boolean bouncesOffEntities, float beamWidth) {
        Vec3 farPoint = start.m_82549_(direction.m_82490_(range));
        HitResult blockHit = level.m_45547_(new ClipContext(start, farPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean blockDistanceHit = blockHit.m_6662_() != HitResult.Type.MISS;
        // With no block hit, the entity search covers the full range.
        double blockRange = blockDistanceHit ? start.m_82554_(blockHit.m_82450_()) : range;
        if (bouncesOffEntities) {
            Vec3 entityEnd = start.m_82549_(direction.m_82490_(blockRange));
            // The search box spans the segment and is widened by beamWidth, which is how the
            // hitbox width param takes effect.
            EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, start, entityEnd,
                    new AABB(start, entityEnd).m_82400_(beamWidth),
                    entity -> entity instanceof LivingEntity && entity != caster && entity.m_6084_());
            if (entityHit != null) {
                AABB box = entityHit.m_82443_().m_20191_();
                // Contact is where m_82371_ clips the segment against the entity's box; if that is
                // empty, the point on the ray projected from the box's m_82399_ is used, clamped
                // at 0 so it never lies behind start.
                Vec3 contact = box.m_82371_(start, entityEnd).orElseGet(() -> start.m_82549_(direction.m_82490_(
                        Math.max(0.0, box.m_82399_().m_82546_(start).m_82526_(direction)))));
                return new EntityHitResult(entityHit.m_82443_(), contact);
            }
        }
        // null tells cast the beam travelled its full range without hitting anything.
        return blockDistanceHit ? blockHit : null;
    }

    private Vec3 reflect(Vec3 direction, Vec3 normal) {
        return direction.m_82546_(normal.m_82490_(2.0 * direction.m_82526_(normal))).m_82541_();
    }

    /**
     * Picks a random direction in a cone around the reversed incoming direction: the polar angle
     * is 20 degrees plus 100 times a random float, so 0.5 gives 70 degrees, and the azimuth spins
     * that tilt around the cone.
     */
    private Vec3 randomEntityBounceDirection(Vec3 direction, RandomSource random) {
        Vec3 incoming = direction.m_82490_(-1.0);
        double polar = Math.toRadians(20.0f + random.m_188501_() * 100.0f);
        double azimuth = random.m_188501_() * Math.PI * 2.0;
        // The helper axis switches from the y axis to the x axis when incoming is nearly vertical,
        // so it is never close to parallel with incoming.
        Vec3 arbitrary = Math.abs(incoming.f_82480_) < 0.99
                ? incoming.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_()
                : incoming.m_82537_(new Vec3(1.0, 0.0, 0.0)).m_82541_();
        Vec3 ringUp = incoming.m_82537_(arbitrary).m_82541_();
        Vec3 ringOut = arbitrary.m_82490_(Math.cos(azimuth)).m_82549_(ringUp.m_82490_(Math.sin(azimuth)));
        return incoming.m_82490_(Math.cos(polar)).m_82549_(ringOut.m_82490_(Math.sin(polar))).m_82541_();
    }

    /**
     * Redraws the path computed in cast each step until tick reaches beamLifetimeTicks, clamped to
     * at least 1, so the default 3 draws it at steps 0, 1 and 2. The path is never recomputed, so
     * later steps keep the original geometry.
     */
    private void drawBeamVisual(ServerLevel level, ParamValues p, List<Vec3> path, int tick) {
        int lifetime = Math.max(1, p.getInt("beamLifetimeTicks", 3));
        if (tick >= lifetime) return;
        ParticleOptions core = SpellMakerUtil.resolveParticle(p.getResourceLocation("beamParticle",
                "minecraft:end_rod"));
        ParticleOptions glow = SpellMakerUtil.resolveParticle(p.getResourceLocation("glowParticle",
                "minecraft:soul_fire_flame"));
        for (int i = 0; i < path.size() - 1; i++) {
            Vec3 start = path.get(i);
            Vec3 end = path.get(i + 1);
            if (core != null) {
                // Particle count scales at 3 per block with a minimum of 4: a 10-block segment
                // gets 30 and a 1-block segment gets 4.
                SpellMakerUtil.spawnParticleLine(level, core, start, end, Math.max(4, (int) (start.m_82554_(end) * 3.0)));
            }
            // i > 0 puts the glow burst on bounce points only, skipping the origin and the final
            // endpoint.
            if (i > 0 && glow != null) {
                SpellParticles.send(level, glow, start.f_82479_, start.f_82480_, start.f_82481_, 12, 0.3, 0.3, 0.3, 0.02);
            }
        }
        DelayedTaskScheduler.schedule(() -> drawBeamVisual(level, p, path, tick + 1), 1);
    }
}
