/*
 * Sends two bolts along the caster's look direction, each circling the aim line, and advances them
 * one segment per game tick through self-scheduling travelTick calls. cast first shortens the
 * flight to the first block a ray meets within maxRange. Each step draws both bolt segments, plus
 * an optional link between their ends, and damages living entities along each segment. The hitA
 * and hitB sets are created once per cast and shared by every step of that flight.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Two bolts travel forward while orbiting the aim line on opposite sides. Once the travel
 *  progress reaches the swap fraction, the close and wide orbit radii of the two bolts swap.
 *  Each bolt damages an entity at most once per flight. */
public class BinaryStarBoltsSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "binary_star_bolts"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Binary Star Bolts"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("boltAParticle", "minecraft:end_rod", "Bolt A Particle"),
                ParamDef.particleParam("boltBParticle", "minecraft:soul_fire_flame", "Bolt B Particle"),
                ParamDef.particleParam("linkParticle", "minecraft:electric_spark", "Link Line Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("maxRange", 25.0f, "Max Travel Distance"),
                ParamDef.floatParam("forwardSpeed", 1.4f, "Forward Travel Speed (blocks/tick)"),
                ParamDef.floatParam("closeOrbitRadius", 0.6f, "Close Orbit Radius"),
                ParamDef.floatParam("wideOrbitRadius", 2.2f, "Wide Orbit Radius"),
                ParamDef.floatParam("orbitSpinSpeed", 25.0f, "Orbit Spin Speed (deg/tick)"),
                ParamDef.floatParam("swapProgressFraction", 0.5f, "Fraction of Flight Where Radii Swap (0-1)"),
                ParamDef.floatParam("boltCollisionThickness", 0.3f, "Bolt Collision Thickness"),
                ParamDef.floatParam("damage", 8.0f, "Damage Per Bolt (piercing, once per flight)"),
                ParamDef.boolParam("drawLink", true, "Draw a Connecting Line Between the Two Bolts"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Origin and direction are captured once, so the bolts keep their path even if the caster
        // turns afterwards.
        Vec3 origin = caster.m_146892_();
        Vec3 forward = caster.m_20154_();
        float maxRange = params.getFloat("maxRange", 25.0f);
        HitResult terrain = level.m_45547_(new ClipContext(origin, origin.m_82549_(forward.m_82490_(maxRange)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a block hit the flight ends at the hit point. For example, a wall 10 blocks ahead
        // with maxRange 25 gives maxDistance 10. A hit at distance zero makes the first travelTick
        // return at once.
        double maxDistance = terrain.m_6662_() == HitResult.Type.MISS ? maxRange
                : origin.m_82554_(terrain.m_82450_());
        travelTick(level, caster, params, origin, forward, maxDistance, 0.0, 0, new HashSet<>(), new HashSet<>());
    }

    private void travelTick(ServerLevel level, LivingEntity caster, ParamValues params,
                            Vec3 origin, Vec3 forward, double maxDistance, double traveled, int tick,
                            Set<LivingEntity> hitA, Set<LivingEntity> hitB) {
        // Because nextTraveled is clamped to maxDistance, the last step ends exactly there and the
        // following call returns here.
        if (!caster.m_6084_() || traveled >= maxDistance) return;
        // The 0.05 floor makes traveled grow on every step, so the chain always reaches
        // maxDistance and stops.
        float forwardSpeed = Math.max(0.05f, params.getFloat("forwardSpeed", 1.4f));
        float closeRadius = params.getFloat("closeOrbitRadius", 0.6f);
        float wideRadius = params.getFloat("wideOrbitRadius", 2.2f);
        float spinSpeed = params.getFloat("orbitSpinSpeed", 25.0f);
        float swapFraction = params.getFloat("swapProgressFraction", 0.5f);
        float thickness = params.getFloat("boltCollisionThickness", 0.3f);
        float damage = params.getFloat("damage", 8.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        boolean drawLink = params.getBoolean("drawLink", true);

        // Chooses a reference vector that is not nearly parallel to forward, so the cross product
        // stays non-zero. When the caster looks almost straight up or down, the x axis is used
        // instead.
        Vec3 up = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // perpA and perpB are unit vectors at right angles to forward and to each other; together
        // they span the plane the bolts circle in.
        Vec3 perpA = forward.m_82537_(up).m_82541_();
        Vec3 perpB = forward.m_82537_(perpA).m_82541_();

        double nextTraveled = Math.min(maxDistance, traveled + forwardSpeed);
        Vec3 segStart = origin.m_82549_(forward.m_82490_(traveled));
        Vec3 segEnd = origin.m_82549_(forward.m_82490_(nextTraveled));
        // Progress is taken at the segment end. With maxDistance 25 and speed 1.4, the step ending
        // at 12.6 gives 0.504, the first value at or above the default 0.5, so the radii swap on
        // that step.
        float progress = (float) (nextTraveled / maxDistance);
        boolean swapped = progress >= swapFraction;
        float radiusA = swapped ? wideRadius : closeRadius;
        float radiusB = swapped ? closeRadius : wideRadius;

        // Both bolts share one angle and B is shifted by π, which keeps them on opposite sides of
        // the line. The default 25 degrees per tick completes a turn every 14.4 ticks.
        double angle = Math.toRadians(tick * spinSpeed);
        Vec3 offsetA = perpA.m_82490_(Math.cos(angle) * radiusA).m_82549_(perpB.m_82490_(Math.sin(angle) * radiusA));
        Vec3 offsetB = perpA.m_82490_(Math.cos(angle + Math.PI) * radiusB).m_82549_(perpB.m_82490_(Math.sin(angle + Math.PI) * radiusB));
        // Segment starts use the radius chosen from progress at the segment start, while segment
        // ends use progress at the end. On the swap step, each segment therefore runs from one
        // radius to the other. Starts use this step's angle as well.
        Vec3 boltAStart = segStart.m_82549_(perpA.m_82490_(Math.cos(angle) * ((float) (traveled / maxDistance) >= swapFraction ? wideRadius : closeRadius))
                .m_82549_(perpB.m_82490_(Math.sin(angle) * ((float) (traveled / maxDistance) >= swapFraction ? wideRadius : closeRadius))));
        Vec3 boltAEnd = segEnd.m_82549_(offsetA);
        Vec3 boltBStart = segStart.m_82549_(perpA.m_82490_(Math.cos(angle + Math.PI) * ((float) (traveled / maxDistance) >= swapFraction ? closeRadius : wideRadius))
                .m_82549_(perpB.m_82490_(Math.sin(angle + Math.PI) * ((float) (traveled / maxDistance) >= swapFraction ? closeRadius : wideRadius))));
        Vec3 boltBEnd = segEnd.m_82549_(offsetB);

        ParticleOptions pA = SpellMakerUtil.resolveParticle(params.getResourceLocation("boltAParticle", "minecraft:end_rod"));
        ParticleOptions pB = SpellMakerUtil.resolveParticle(params.getResourceLocation("boltBParticle", "minecraft:soul_fire_flame"));
        ParticleOptions pLink = SpellMakerUtil.resolveParticle(params.getResourceLocation("linkParticle", "minecraft:electric_spark"));
        if (pA != null) SpellMakerUtil.spawnParticleLine(level, pA, boltAStart, boltAEnd, 4);
        if (pB != null) SpellMakerUtil.spawnParticleLine(level, pB, boltBStart, boltBEnd, 4);
        // The link joins only the two segment ends, and is drawn only when drawLink is set and the
        // link particle resolves.
        if (drawLink && pLink != null) SpellMakerUtil.spawnParticleLine(level, pLink, boltAEnd, boltBEnd, 5);

        // Set.add returns false for an entity already present, which skips repeat damage. Each
        // bolt has its own set, so the same entity can still be damaged once by each bolt.
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, boltAStart, boltAEnd, caster, thickness))
            if (hitA.add(hit)) SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);
        for (LivingEntity hit : SpellMakerUtil.gatherAlongLine(level, boltBStart, boltBEnd, caster, thickness))
            if (hitB.add(hit)) SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, params);

        // No step cap exists here, so ending the chain depends on the speed floor and maxDistance.
        DelayedTaskScheduler.schedule(() -> travelTick(level, caster, params, origin, forward,
                maxDistance, nextTraveled, tick + 1, hitA, hitB), 1);
    }
}
