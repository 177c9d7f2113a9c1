/*
 * Fires a rapid burst of hit-line shots. Each shot deals direct damage along a randomly perturbed
 * aim line and leaves a burning footprint at its end point. cast starts a fireShot chain that
 * reschedules itself, and the first shot also starts a burnTick loop that runs every tick. Both
 * share one mutable footprint list, which fireShot appends to and burnTick ages and reads. Each
 * footprint pulses area damage, with a bonus while another live footprint is within mergeRadius,
 * and a block bolt spawned per shot is only a visual, removed after its estimated travel time.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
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
import net.minecraft.world.phys.Vec3;

/**
 * Hellfire Trail (borderlands). Fires a series of shots, each a hit-line with a visible block-bolt; each
 * shot's end point stamps a hellfire footprint that burns in place. A footprint within {@code mergeRadius}
 * of any other burns with bonus damage. Each shot is aimed at a slightly randomized yaw/pitch offset from
 * the caster's aim line.
 */
public class HellfireTrailSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps shotCount in cast; the same cap appears in the shot count label.
     */
    private static final int MAX_SHOTS = 16;
    /**
     * Cap on stored footprints; shots past it still fire and deal damage but stamp no footprint.
     */
    private static final int MAX_FOOTPRINTS = 20;

    /**
     * Age counts the burn-loop ticks since the footprint was stamped; a footprint burns until its
     * age reaches footprintLifeTicks.
     */
    private static final class Footprint {
        /**
         * The shot's end point, a full range along the aim line, so it can be in mid-air rather
         * than on the ground.
         */
        final Vec3 pos;
        /**
         * Advanced once per burn-loop tick for every footprint, including ones already expired.
         */
        int age;
        Footprint(Vec3 pos) { this.pos = pos; }
    }

    @Override
    public String id() { return "hellfire_trail"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }

    @Override
    public String displayName() { return "Hellfire Trail"; }

    @Override
    public List<ParamDef> params() {
        // A mutable copy, so the shared spell parameter group can be appended.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("boltBlockVisual", "minecraft:magma_block", "Bolt Block Visual"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Bolt Particle"),
                ParamDef.particleParam("fireParticle", "minecraft:flame", "Footprint Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                ParamDef.intParam("shotCount", 8, "Number of Bolts Fired (capped at " + MAX_SHOTS + ")"),
                ParamDef.intParam("shotIntervalTicks", 4, "Ticks Between Shots"),
                ParamDef.floatParam("range", 16f, "Bolt Range"),
                ParamDef.floatParam("boltSpeed", 2.5f, "Visual Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("spreadDegrees", 8f, "Random Aim Spread Per Shot"),
                ParamDef.floatParam("collisionThickness", 0.5f, "Bolt Collision Thickness"),
                ParamDef.floatParam("directDamage", 2.5f, "Direct Hit Damage"),

                ParamDef.floatParam("footprintRadius", 1.3f, "Footprint Patch Radius"),
                ParamDef.floatParam("mergeRadius", 2.5f, "Distance Between Footprints That Counts as Merged"),
                ParamDef.intParam("footprintLifeTicks", 80, "How Long a Footprint Burns"),
                ParamDef.intParam("tickIntervalTicks", 15, "Ticks Between Footprint Damage Pulses"),
                ParamDef.floatParam("footprintDamage", 2f, "Footprint Damage Per Pulse"),
                ParamDef.floatParam("mergeBonusDamage", 2f, "Bonus Damage Per Pulse While Merged With Another Footprint"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports true, no shots are fired.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Shot count is clamped to 1..16.
        int shotCount = Math.min(MAX_SHOTS, Math.max(1, params.getInt("shotCount", 8)));
        // One list per cast, shared only by this cast's shot chain and burn loop through their
        // lambdas.
        List<Footprint> footprints = new ArrayList<>();
        fireShot(level, caster, params, 0, shotCount, footprints);
    }

    /** Fires one bolt, then reschedules the next shot {@code shotIntervalTicks} later until exhausted. */
    private void fireShot(ServerLevel level, LivingEntity caster, ParamValues params,
                          int shotIndex, int shotCount, List<Footprint> footprints) {
        // Ends the chain once all shots are fired or the caster fails m_6084_(); every scheduled
        // shot checks again, so a dead caster stops the rest.
        if (!caster.m_6084_() || shotIndex >= shotCount) return;

        float range = params.getFloat("range", 16f);
        // The 0.05 floor keeps range / boltSpeed finite for the travel time below; the 0.1 floor
        // keeps the hit line from having near-zero thickness.
        float boltSpeed = Math.max(0.05f, params.getFloat("boltSpeed", 2.5f));
        float collisionThickness = Math.max(0.1f, params.getFloat("collisionThickness", 0.5f));
        float spread = params.getFloat("spreadDegrees", 8f);
        String school = params.getString("school", "irons_spellbooks:fire");
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("boltParticle", "minecraft:crit"));

        Vec3 start = SpellMakerUtil.castOrigin(caster);
        Vec3 baseDir = caster.m_20154_();

        // Aim this shot at a random offset of up to spreadDegrees in yaw and pitch.
        double yawOffset = (level.f_46441_.m_188500_() * 2 - 1) * spread;
        // Each offset is uniform in [-spread, spread), so with spread 8 a shot can deviate up to
        // about 8 degrees in both pitch and yaw.
        double pitchOffset = (level.f_46441_.m_188500_() * 2 - 1) * spread;
        // Pitch is applied before yaw, and the result is normalized because rotatePitch can
        // shorten a near-vertical vector.
        Vec3 dir = rotatePitch(baseDir, Math.toRadians(pitchOffset));
        dir = rotateYaw(dir, Math.toRadians(yawOffset)).m_82541_();

        // The end point ignores terrain; the hit line, the particle line and the footprint all use
        // it.
        Vec3 end = start.m_82549_(dir.m_82490_(range));

        if (boltParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, boltParticle, start, end, 6);
        }
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, collisionThickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("directDamage", 2.5f), school, params);
        }

        // Added before the burn loop starts below, so the first shot's footprint is already
        // present at burn tick 0.
        if (footprints.size() < MAX_FOOTPRINTS) {
            footprints.add(new Footprint(end));
        }

        // Estimated flight time plus two ticks of slack: range 16 at speed 2.5 gives round(6.4) +
        // 2 = 8 ticks.
        int travelTicks = Math.max(1, Math.round((float) (range / boltSpeed)) + 2);
        CraftedBlockBoltProjectile bolt = new CraftedBlockBoltProjectile(level, caster);
        bolt.configure(params, "boltBlockVisual", "minecraft:magma_block");
        bolt.setImpactStats(0f, 0f, null); // visual only; the straight hit-line damage above is the real impact
        bolt.m_20242_(true);
        bolt.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, boltSpeed, 0f);
        level.m_7967_(bolt);
        // Removes the visual bolt once its trip should be over, unless m_213877_() already reports
        // true.
        DelayedTaskScheduler.schedule(() -> {
            if (!bolt.m_213877_()) bolt.m_146870_();
        }, travelTicks);

        int shotInterval = Math.max(1, params.getInt("shotIntervalTicks", 4));
        // Kick off the footprint burn loop on the first shot; it runs until the last shot's footprint
        // has burned for footprintLifeTicks ticks.
        if (shotIndex == 0) {
            int footprintLife = Math.max(1, params.getInt("footprintLifeTicks", 80));
            // The loop covers the last shot's stamp time plus one footprint life: 8 shots every 4
            // ticks with life 80 gives 7*4 + 80 = 108 ticks; the long multiply and the cap keep
            // large params from overflowing.
            burnTick(level, caster, params, footprints, 0,
                    (int) Math.min(Integer.MAX_VALUE, (long) (shotCount - 1) * shotInterval + footprintLife));
        }
        // Each shot schedules the next, so spacing follows shotIntervalTicks as read at each shot.
        DelayedTaskScheduler.schedule(
                () -> fireShot(level, caster, params, shotIndex + 1, shotCount, footprints),
                shotInterval);
    }

    /** One tick of the burn loop: particles on every footprint, and a merge-aware damage pulse every tickInterval ticks. */
    private void burnTick(ServerLevel level, LivingEntity caster, ParamValues params,
                          List<Footprint> footprints, int tick, int footprintLife) {
        // footprintLife here is the whole loop's length passed from fireShot; one footprint's
        // lifetime is life below.
        if (!caster.m_6084_() || tick >= footprintLife) return;

        float footprintRadius = params.getFloat("footprintRadius", 1.3f);
        float mergeRadius = params.getFloat("mergeRadius", 2.5f);
        int tickInterval = Math.max(1, params.getInt("tickIntervalTicks", 15));
        int life = Math.max(1, params.getInt("footprintLifeTicks", 80));
        ParticleOptions fireParticle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("fireParticle", "minecraft:flame"));

        // atmosphere: a small flame puff on each footprint every few ticks
        if (fireParticle != null) {
            for (Footprint footprint : footprints) {
                // Expired footprints stay in the list but emit nothing; puffs appear on loop ticks
                // 0, 6, 12 and so on.
                if (footprint.age >= life) continue;
                if (tick % 6 == 0) {
                    SpellParticles.send(level, fireParticle, footprint.pos.f_82479_, footprint.pos.f_82480_ + 0.1, footprint.pos.f_82481_,
                            3, footprintRadius * 0.3, 0.1, footprintRadius * 0.3, 0.01);
                }
            }
        }

        // Damage pulse; a footprint within mergeRadius of another one gets the merge bonus.
        if (tick % tickInterval == 0) {
            String school = params.getString("school", "irons_spellbooks:fire");
            float baseDamage = params.getFloat("footprintDamage", 2f);
            float mergeBonus = params.getFloat("mergeBonusDamage", 2f);

            // Pulses fall on loop ticks divisible by tickInterval (0, 15, 30 with the defaults),
            // not on each footprint's own age, so a new footprint's first pulse can come up to
            // tickInterval - 1 ticks after it is stamped.
            for (int i = 0; i < footprints.size(); i++) {
                Footprint footprint = footprints.get(i);
                if (footprint.age >= life) continue;
                boolean merged = false;
                // Looks for any other live footprint whose squared distance is within mergeRadius
                // squared; the first match ends the scan, so the bonus is flat however many
                // neighbours there are.
                for (int j = 0; j < footprints.size(); j++) {
                    if (i != j && footprints.get(j).age < life
                            && footprint.pos.m_82557_(footprints.get(j).pos) <= mergeRadius * mergeRadius) {
                        merged = true;
                        break;
                    }
                }
                // With the defaults, a merged footprint deals 2 + 2 = 4 per pulse and a lone one
                // deals 2.
                float damage = merged ? baseDamage + mergeBonus : baseDamage;
                // Targets are gathered per footprint, so a target inside several overlapping
                // footprints is hit once by each.
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, footprint.pos, footprintRadius, caster)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
                }
            }
        }

        // Aging after drawing and damaging keeps each footprint live for exactly life loop ticks,
        // at ages 0 to life - 1.
        for (Footprint footprint : footprints) {
            footprint.age++;
        }
        // Reschedules every tick until tick reaches footprintLife or the caster fails m_6084_().
        DelayedTaskScheduler.schedule(
                () -> burnTick(level, caster, params, footprints, tick + 1, footprintLife), 1);
    }

    // Standard 3D rotations used to perturb an aim vector.
    private static Vec3 rotateYaw(Vec3 v, double a) {
        // Rotation about the vertical axis by a radians, leaving Y unchanged.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(v.f_82479_ * c - v.f_82481_ * s, v.f_82480_, v.f_82479_ * s + v.f_82481_ * c);
    }

    /**
     * Tilts the vector by a radians within its own vertical plane, keeping its horizontal heading:
     * (1,0,0) at 30 degrees becomes about (0.866, -0.5, 0), so positive angles tilt downward and
     * the length is kept.
     */
    private static Vec3 rotatePitch(Vec3 v, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        double horizontal = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
        double y = v.f_82480_ * c - horizontal * s;
        // A near-vertical vector has no heading to scale, so X and Z are kept and only Y changes:
        // (0,1,0) at 0.1 radians becomes about (0, 0.995, 0), a shorter vector that fireShot then
        // normalizes.
        double newH = horizontal < 1e-6 ? 1 : (horizontal * c + v.f_82480_ * s) / horizontal;
        return new Vec3(v.f_82479_ * newH, y, v.f_82481_ * newH);
    }
}
