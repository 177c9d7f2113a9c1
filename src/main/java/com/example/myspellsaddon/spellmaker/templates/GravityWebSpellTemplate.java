/*
 * Launches nodes from the caster in a cone, drifts them each tick, and treats every pair of nodes
 * within linkRange as a link that periodically damages and drags the entities lying along it.
 * Nodes are only positions shown with particles; nothing is spawned into the world. cast builds
 * the parallel pos and vel lists and hands them to tick. tick updates both lists in place and
 * schedules itself each tick through DelayedTaskScheduler with the same two lists, so their order
 * and length must stay in step. Each tick moves the nodes first and then checks links against the
 * new positions. The web ends when durationTicks runs out or the caster fails the m_6084_ check.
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
import net.minecraft.world.phys.Vec3;

/**
 * GRAVITY: a floating gravity snare. Nodes spew from the caster in a cone, slow down and float
 * upward, and link to one another into a net-like structure, damaging anything caught on a link
 * and dragging it toward the nearer node.
 */
public class GravityWebSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on nodes; the pair scan in tick grows quadratically, 20 nodes giving 190 pairs
     * every tick.
     */
    private static final int MAX_NODES = 20;

    @Override public String id() { return "gravity_web"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Gravity Web"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> d = new ArrayList<>(List.of(
                ParamDef.particleParam("nodeParticle", "minecraft:end_rod", "Node Particle"),
                ParamDef.particleParam("linkParticle", "minecraft:electric_spark", "Link Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("nodeCount", 8, "Nodes Spewed (capped at " + MAX_NODES + ")"),
                ParamDef.floatParam("scatterSpeed", 0.35f, "Initial Outward Scatter Speed"),
                ParamDef.floatParam("scatterConeDegrees", 70f, "Scatter Cone Angle"),
                ParamDef.floatParam("floatSpeed", 0.06f, "How Fast Nodes Rise Per Tick"),
                ParamDef.intParam("durationTicks", 120, "Web Lifetime (ticks)"),
                ParamDef.floatParam("linkRange", 6f, "Max Distance Two Nodes Link"),
                ParamDef.floatParam("linkThickness", 0.4f, "Link Line Collision Thickness"),
                ParamDef.intParam("damageIntervalTicks", 10, "Link Damage Interval"),
                ParamDef.floatParam("linkDamage", 3f, "Damage Per Link Contact"),
                ParamDef.floatParam("dragStrength", 0.25f, "Pull Toward Nearest Node Per Tick"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        d.addAll(SpellMakerUtil.spellOnlyParams());
        return d;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 2..MAX_NODES; the lower bound guarantees at least one pair exists, so 1
        // becomes 2 and 50 becomes 20.
        int nodeCount = Math.min(MAX_NODES, Math.max(2, values.getInt("nodeCount", 8)));
        float speed = values.getFloat("scatterSpeed", 0.35f);
        double coneRad = Math.toRadians(values.getFloat("scatterConeDegrees", 70f));

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        // right and up form a frame around the look direction; when the look is almost straight up
        // or down, the reference axis switches so the frame does not collapse.
        Vec3 right = look.m_82537_(Math.abs(look.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = look.m_82537_(right).m_82541_();

        List<Vec3> pos = new ArrayList<>(nodeCount);
        List<Vec3> vel = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            // Fan each node out within the cone: one rotation around the axis, one tilt away from it.
            double around = level.f_46441_.m_188500_() * Math.PI * 2;
            // tilt is uniform between zero and the cone angle, so with the default 70 a node
            // leaves up to 70 degrees off the look direction.
            double tilt = level.f_46441_.m_188500_() * coneRad;
            Vec3 perpendicular = right.m_82490_(Math.cos(around)).m_82549_(up.m_82490_(Math.sin(around)));
            Vec3 dir = look.m_82490_(Math.cos(tilt)).m_82549_(perpendicular.m_82490_(Math.sin(tilt))).m_82541_();
            // Every node starts at the same cast origin and separates from the others only through
            // its own velocity.
            pos.add(origin);
            vel.add(dir.m_82490_(speed));
        }

        // The duration is clamped to at least 1, so the first tick always runs.
        tick(level, caster, values, pos, vel, 0, Math.max(1, values.getInt("durationTicks", 120)));
    }

    /**
     * One simulation step. pos and vel are the same list objects in every step, passed on through
     * the scheduled lambda.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      List<Vec3> pos, List<Vec3> vel, int elapsed, int duration) {
        if (!caster.m_6084_() || elapsed >= duration) return;
        float ascent = values.getFloat("floatSpeed", 0.06f);
        float linkRange = values.getFloat("linkRange", 6f);
        float thickness = values.getFloat("linkThickness", 0.4f);
        float linkDamage = values.getFloat("linkDamage", 3f);
        float dragStrength = values.getFloat("dragStrength", 0.25f);
        // Clamping the interval to at least 1 keeps the modulo below from dividing by zero.
        int damageInterval = Math.max(1, values.getInt("damageIntervalTicks", 10));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions nodeP = SpellMakerUtil.resolveParticle(values.getResourceLocation("nodeParticle", "minecraft:end_rod"));
        ParticleOptions linkP = SpellMakerUtil.resolveParticle(values.getResourceLocation("linkParticle", "minecraft:electric_spark"));

        // Drift nodes: damp outward velocity, float upward, settle — a floating arrangement.
        for (int i = 0; i < pos.size(); i++) {
            // Each tick the velocity is scaled by 0.86 and ascent is added. The outward part fades
            // to about 0.22 of its size after 10 ticks, while the vertical part tends toward
            // ascent / 0.14, about 0.43 per tick at the default 0.06.
            Vec3 v = vel.get(i).m_82490_(0.86).m_82520_(0, ascent, 0);
            vel.set(i, v);
            Vec3 next = pos.get(i).m_82549_(v);
            pos.set(i, next);
            if (nodeP != null) SpellParticles.send(level, nodeP, next.f_82479_, next.f_82480_, next.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
        }

        // Tick 0 never damages. With interval 10 and duration 120, damage lands at elapsed 10, 20
        // … 110, eleven times.
        boolean damageTick = elapsed > 0 && elapsed % damageInterval == 0;
        // Link every pair of nodes within range; check nearby entities against each link line.
        for (int i = 0; i < pos.size(); i++) {
            for (int j = i + 1; j < pos.size(); j++) {
                Vec3 a = pos.get(i), b = pos.get(j);
                // linkRange is squared to match the squared measure from m_82557_, so the default
                // 6 compares against 36.
                if (a.m_82557_(b) > linkRange * linkRange) continue;
                // Link particles are drawn on every tick; the continue below skips only the entity
                // work on non-damage ticks.
                if (linkP != null) SpellMakerUtil.spawnParticleLine(level, linkP, a, b, 5);
                if (!damageTick) continue;
                // An entity lying across several links is hit once per link on the same damage
                // tick.
                for (LivingEntity le : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, le, linkDamage, school, values);
                    // Nudge the entity toward whichever end of the link is closer — gives the "caught
                    // in the net" feel without a real constraint solver.
                    Vec3 toward = (le.m_20182_().m_82557_(a) < le.m_20182_().m_82557_(b)) ? a : b;
                    Vec3 pull = toward.m_82546_(le.m_20182_());
                    // An entity within this threshold of the chosen node still takes the damage
                    // but gets no nudge.
                    if (pull.m_82556_() > 0.25) {
                        Vec3 nudge = pull.m_82541_().m_82490_(dragStrength);
                        // The vertical part is floored at 0.05, so a drag toward a lower node
                        // still lifts slightly instead of pulling the entity down.
                        le.m_20256_(le.m_20184_().m_82520_(nudge.f_82479_, Math.max(nudge.f_82480_, 0.05), nudge.f_82481_));
                        le.f_19789_ = 0f;
                        le.f_19864_ = true;
                    }
                }
            }
        }
        // The next step continues from the positions and velocities just written to the shared
        // lists.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, pos, vel, elapsed + 1, duration), 1);
    }
}
