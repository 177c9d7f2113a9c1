/*
 * Runs a timed triangle zone. cast snaps a ground center near the point chosen by enemyFeetPoint,
 * places three totem props 120 degrees apart around it, then starts tick, which reschedules itself
 * every tick. tick draws beam particles between neighbouring totems. On each check interval it
 * damages entities touching a beam and applies two effects to entities whose position lies inside
 * the triangle. The totem positions and the prop list are shared by all tick calls and never
 * change; the props are discarded when the duration ends or the caster is no longer alive.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Places three totems (via {@link SpellVisualProp}, main visual as the totem) in an equilateral
 * triangle, {@code triangleRadius} from its center to each totem, centered on the ground point chosen
 * by {@link DrawnSpellUtil#enemyFeetPoint} within {@code range}. Beams join the totems; every
 * {@code tickInterval} ticks anything on a beam takes {@code beamDamage}, and anything inside the
 * triangle is slowed ({@code slowAmplifier}) and weakened. Lasts {@code durationTicks}.
 */
public class TotemTriangleSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "totem_triangle";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Totem Triangle";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:lodestone", "Totem Visual"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 16f, "Max Placement Range"),
                ParamDef.floatParam("triangleRadius", 5f, "Triangle Size (center to totem)"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.intParam("tickInterval", 10, "Ticks Between Checks"),
                ParamDef.floatParam("beamDamage", 5f, "Damage for Crossing a Beam"),
                ParamDef.intParam("slowAmplifier", 2, "Slow Amplifier Inside the Triangle")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 center = SpellMakerUtil.groundSnap(level, caster,
                DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 16f)));
        // The radius is not clamped: 0 stacks all totems on the center, and a negative value
        // mirrors the triangle through the center.
        float r = params.getFloat("triangleRadius", 5f);
        // Floored at one tick.
        int durationTicks = Math.max(1, params.getInt("durationTicks", 200));

        // The first totem's angle comes from the caster's m_146908_ value converted to radians, so
        // the triangle's orientation depends on the caster.
        double baseAngle = Math.toRadians(caster.m_146908_());
        List<Vec3> totems = new ArrayList<>();
        List<SpellVisualProp> visuals = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // The angle steps by 120 degrees, giving base, base+2pi/3 and base+4pi/3.
            double angle = baseAngle + (Math.PI * 2 * i / 3.0);
            // Each totem is snapped to the ground on its own, so on uneven terrain the totems can
            // sit at different heights.
            Vec3 tp = SpellMakerUtil.groundSnap(level, caster,
                    center.m_82520_(Math.cos(angle) * r, 0, Math.sin(angle) * r));
            totems.add(tp);
            // Props are given five ticks more than the zone, and tick also discards them
            // explicitly when it ends.
            visuals.add(SpellVisualProp.spawn(level, tp.m_82520_(0, 0.5, 0), params, "mainVisual",
                    "minecraft:lodestone", durationTicks + 5));
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:block.beacon.activate", 1f, 1.2f);
        tick(level, caster, params, totems, visuals, 0, durationTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, List<Vec3> totems,
                      List<SpellVisualProp> visuals, int t, int duration) {
        if (!caster.m_6084_() || t >= duration) {
            visuals.forEach(Entity::m_146870_);
            return;
        }
        ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:electric_spark"));
        // Draw the three beams every third tick.
        if (t % 3 == 0) {
            for (int i = 0; i < 3; i++) {
                // Beams run one block above the totem bases, from totem i to totem i+1, wrapping
                // from the last back to 0.
                Vec3 a = totems.get(i).m_82520_(0, 1.0, 0);
                Vec3 b = totems.get((i + 1) % 3).m_82520_(0, 1.0, 0);
                // The particle count is twice the beam length, never below 6. On level ground a
                // radius-5 triangle has sides of about 8.66, which gives 17 particles.
                SpellMakerUtil.spawnParticleLine(level, beamParticle, a, b, Math.max(6, (int) (a.m_82554_(b) * 2)));
            }
        }
        int interval = Math.max(1, p.getInt("tickInterval", 10));
        // Checks run at t = 0, interval, 2*interval and so on, so the first damage comes on the
        // very first tick.
        if (t % interval == 0) {
            String school = p.getString("school", "irons_spellbooks:lightning");
            float beamDmg = p.getFloat("beamDamage", 5f);
            // One hit per entity per check, even where beams meet.
            Set<LivingEntity> hit = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                // Contact uses a fixed thickness of 0.5 around the same segments that are drawn.
                for (LivingEntity v : SpellMakerUtil.gatherAlongLine(level,
                        totems.get(i).m_82520_(0, 1.0, 0),
                        totems.get((i + 1) % 3).m_82520_(0, 1.0, 0), caster, 0.5)) {
                    if (hit.add(v)) SpellMakerUtil.applyDamage(level, caster, caster, v, beamDmg, school, p);
                }
            }
            // Slow + weaken everyone inside the triangle.
            Vec3 centroid = totems.get(0).m_82549_(totems.get(1)).m_82549_(totems.get(2)).m_82490_(1.0 / 3.0);
            // The search circle is the distance from the centroid to totem 0 plus one block, which
            // on level ground encloses the whole triangle; inside then does the exact test.
            double radius = totems.get(0).m_82554_(centroid) + 1.0;
            int slowAmp = Math.max(0, p.getInt("slowAmplifier", 2));
            for (LivingEntity v : SpellMakerUtil.gatherInRadius(level, centroid, radius, caster)) {
                if (inside(v.m_20182_(), totems)) {
                    // Both effects last interval + 5 ticks, so each application overlaps the next
                    // check and the effect stays on while the entity remains inside.
                    v.m_7292_(new MobEffectInstance(MobEffects.f_19597_, interval + 5, slowAmp, false, true));
                    v.m_7292_(new MobEffectInstance(MobEffects.f_19613_, interval + 5, 0, false, true));
                }
            }
        }
        // The chain only ends through the check at the top of tick.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, totems, visuals, t + 1, duration), 1);
    }

    /** True if {@code pos} (XZ) is inside the triangle defined by the three totems. */
    private static boolean inside(Vec3 pos, List<Vec3> t) {
        // Each sign value is a 2D cross product that shows which side of an edge the point lies
        // on. The point counts as inside unless two edges give opposite signs, so a point exactly
        // on an edge (value 0) is inside.
        double d1 = sign(pos, t.get(0), t.get(1));
        double d2 = sign(pos, t.get(1), t.get(2));
        double d3 = sign(pos, t.get(2), t.get(0));
        boolean hasNeg = (d1 < 0) || (d2 < 0) || (d3 < 0);
        boolean hasPos = (d1 > 0) || (d2 > 0) || (d3 > 0);
        return !(hasNeg && hasPos);
    }

    /**
     * Uses only X and Z, so height differences between the point and the totems are ignored.
     */
    private static double sign(Vec3 p1, Vec3 p2, Vec3 p3) {
        return (p1.f_82479_ - p3.f_82479_) * (p2.f_82481_ - p3.f_82481_) - (p2.f_82479_ - p3.f_82479_) * (p1.f_82481_ - p3.f_82481_);
    }
}
