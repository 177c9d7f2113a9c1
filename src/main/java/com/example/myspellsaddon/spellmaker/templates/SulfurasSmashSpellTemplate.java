/*
 * Builds a boss spell that damages everything in a radius around a ground-snapped impact point and
 * then sends lava waves outward along evenly spaced directions. cast resolves the impact point,
 * applies the impact damage and effects, then starts one waveTick chain per line. Each waveTick
 * call advances its line by one speed step, damages targets along that segment, records the
 * segment end, and reschedules itself. When the line reaches full length it hands its recorded
 * points to burnTrail. burnTrail reschedules itself every 2 delay units to draw particles and
 * pulse damage along the path until trailTicks runs out. Every callback stops early once the
 * caster fails its m_6084_ check.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Sulfuras Smash. Lands a flaming hammer on the targeted spot (AoE damage), then
 * rolls several expanding lava waves outward from the point of impact in evenly
 * spaced lines. Enemies a wave's line crosses take damage and are set on fire,
 * and each wave leaves a burning trail on the ground behind it.
 * Everything is tunable in the Spell Maker UI (wave count, wave length, wave speed,
 * damage, ignite duration); Wave Lines is capped at 12.
 */
public class SulfurasSmashSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the wave line count. cast clamps the waveLines value into 1..MAX_LINES, so 0
     * becomes 1 and 20 becomes 12.
     */
    private static final int MAX_LINES = 12;

    @Override
    public String id() {
        return "sulfuras_smash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Sulfuras Smash";
    }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared
        // particle-slot and spell-only params are appended after it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:lava",
                        "Impact Particle"),
                ParamDef.particleParam("waveParticle", "minecraft:flame",
                        "Lava Wave Particle"),
                ParamDef.particleParam("trailParticle", "minecraft:small_flame",
                        "Burning Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire",
                        "School"),
                ParamDef.floatParam("range", 12.0f,
                        "Max Placement Range"),
                ParamDef.floatParam("impactRadius", 3.5f,
                        "Hammer Impact Radius"),
                ParamDef.floatParam("impactDamage", 14.0f,
                        "Hammer Impact Damage"),
                ParamDef.intParam("waveLines", 5,
                        "Lava Wave Lines (capped at 12)"),
                ParamDef.floatParam("waveLength", 12.0f,
                        "Lava Wave Length"),
                ParamDef.floatParam("waveSpeed", 0.5f,
                        "Lava Wave Speed (blocks/tick)"),
                ParamDef.floatParam("waveWidth", 1.2f,
                        "Lava Wave Hit Width"),
                ParamDef.floatParam("waveDamage", 7.0f,
                        "Lava Wave Damage"),
                ParamDef.intParam("igniteSeconds", 3,
                        "Seconds Set on Fire by a Wave"),
                ParamDef.intParam("trailTicks", 60,
                        "Burning Trail Duration (ticks)"),
                ParamDef.floatParam("trailDamage", 2.0f,
                        "Burning Trail Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:lava"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        // When the override call returns true it has handled the cast itself, so none of the
        // hammer or wave logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) {
            return;
        }
        Vec3 impact = DrawnSpellUtil.enemyFeetPoint(level, entity,
                values.getFloat("range", 12.0f));
        // The impact point is snapped to the ground so the radius gather, the particles and the
        // wave origin all sit on the surface.
        impact = SpellMakerUtil.groundSnap(level, entity, impact);

        String school = values.getString("school", "irons_spellbooks:fire");

        float impactRadius = values.getFloat("impactRadius", 3.5f);
        float impactDamage = values.getFloat("impactDamage", 14.0f);

        // The hammer plants down on the impact spot first.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, impact,
                impactRadius, entity)) {
            // Each entity returned by the radius gather is damaged once. The caster is passed to
            // the gather, presumably so it can be excluded.
            SpellMakerUtil.applyDamage(level, entity, entity, target,
                    impactDamage, school, values);
        }
        // A fixed particle type is sent at 0.3 above the impact with count 4. Its horizontal
        // spread is 30% of impactRadius, so the default 3.5 gives 1.05.
        SpellParticles.send(level, ParticleTypes.f_123813_,
                impact.f_82479_, impact.f_82480_ + 0.3, impact.f_82481_,
                4, impactRadius * 0.3, 0.2, impactRadius * 0.3, 0.0);
        ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:lava"));
        // resolveParticle can yield null for an unresolvable id, and in that case the configurable
        // burst is skipped.
        if (impactParticle != null) {
            SpellMakerUtil.sendParticleBurst(level,
                    impact.f_82479_, impact.f_82480_ + 0.3, impact.f_82481_,
                    values, impactParticle);
        }
        SpellMakerUtil.playSoundId(level, impact,
                "minecraft:block.anvil.land", 1.5f, 0.5f);

        // Fan out the lava waves from the impact point.
        Vec3 impactFromCaster = impact.m_82546_(entity.m_20182_());
        // The first line points along the horizontal direction from caster to impact. atan2 takes
        // the third component as y and the first as x, matching the (cos, 0, sin) direction built
        // for each line.
        double baseAngle;
        // If the offset is near zero by its m_165925_ value, atan2 has no usable direction. The
        // caster's m_146908_ value plus 90 degrees is used instead.
        if (impactFromCaster.m_165925_() < 1.0E-4) {
            baseAngle = Math.toRadians(entity.m_146908_() + 90.0f);
        } else {
            baseAngle = Math.atan2(impactFromCaster.f_82481_,
                    impactFromCaster.f_82479_);
        }

        int lines = Math.min(MAX_LINES, Math.max(1, values.getInt("waveLines", 5)));
        for (int i = 0; i < lines; i++) {
            // The lines are spread evenly around a full circle from baseAngle. With 5 lines they
            // sit at +0, 72, 144, 216 and 288 degrees.
            double angle = baseAngle + (Math.PI * 2 * i) / lines;
            Vec3 direction = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Each line gets its own hit set and trail list. A target can therefore be hit once by
            // every line it crosses, and each line burns only its own path.
            waveTick(level, entity, values, impact, direction, 0.0,
                    new HashSet<>(), new ArrayList<>());
        }
    }

    /**
     * Runs one step of a single wave line. distance is how far the line has travelled from origin.
     * hit and trail are shared by every step of the same line through the scheduled closures.
     */
    private void waveTick(ServerLevel level, LivingEntity entity,
                          ParamValues values, Vec3 origin, Vec3 direction,
                          double distance, Set<LivingEntity> hit,
                          List<Vec3> trail) {
        if (!entity.m_6084_()) {
            return;
        }
        float waveLength = values.getFloat("waveLength", 12.0f);
        // The speed is floored at 0.1 so each step makes progress and the chain always reaches
        // waveLength.
        float waveSpeed = Math.max(0.1f, values.getFloat("waveSpeed", 0.5f));

        // With the defaults (length 12, speed 0.5) this is reached on the 25th call, after 24
        // segments. If waveLength is 0 or less it is reached on the first call, with an empty
        // trail, and burnTrail returns immediately.
        if (distance >= waveLength) {
            // The wave has reached its full length; start the burning trail
            // along the path it covered.
            burnTrail(level, entity, values, trail, 0);
            return;
        }

        // The last step is clamped to the full length. With speed 5 and length 12 the distances go
        // 0, 5, 10, 12, and then the next call starts the trail.
        double end = Math.min(waveLength, distance + waveSpeed);
        Vec3 from = SpellMakerUtil.groundSnap(level, entity,
                origin.m_82549_(direction.m_82490_(distance)));
        Vec3 to = SpellMakerUtil.groundSnap(level, entity,
                origin.m_82549_(direction.m_82490_(end)));

        float waveWidth = values.getFloat("waveWidth", 1.2f);
        float waveDamage = values.getFloat("waveDamage", 7.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        int igniteSeconds = Math.max(0, values.getInt("igniteSeconds", 3));

        // The segment ends are raised 0.5 above the snapped ground so the line passes through
        // bodies rather than along the floor.
        List<LivingEntity> targets = SpellMakerUtil.gatherAlongLine(level,
                from.m_82520_(0.0, 0.5, 0.0), to.m_82520_(0.0, 0.5, 0.0),
                entity, waveWidth);
        for (LivingEntity target : targets) {
            // Only ever hurt anything along this line once.
            if (hit.add(target)) {
                SpellMakerUtil.applyDamage(level, entity, entity, target,
                        waveDamage, school, values);
                if (igniteSeconds > 0) {
                    // igniteSeconds is clamped at 0 above, and 0 means no fire is applied.
                    target.m_20254_(igniteSeconds);
                }
            }
        }

        ParticleOptions waveParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("waveParticle",
                        "minecraft:flame"));
        if (waveParticle != null) {
            SpellParticles.send(level, waveParticle,
                    to.f_82479_, to.f_82480_ + 0.3, to.f_82481_,
                    8, 0.3, 0.3, 0.3, 0.02);
        }
        // Only segment end points are recorded. The default run therefore stores 24 points, spaced
        // waveSpeed apart.
        trail.add(to);

        // distance is replaced by end in the next call. The same origin, direction, hit set and
        // trail carry forward, one call per delay unit of 1.
        DelayedTaskScheduler.schedule(() -> waveTick(level, entity, values,
                origin, direction, end, hit, trail), 1);
    }

    /**
     * Lingering fire along the path covered by one wave line.
     */
    private void burnTrail(ServerLevel level, LivingEntity entity,
                           ParamValues values, List<Vec3> trail, int ticks) {
        // A trailTicks of 0 or less ends the trail before anything is drawn.
        int trailTicks = Math.max(0, values.getInt("trailTicks", 60));
        if (!entity.m_6084_() || ticks >= trailTicks || trail.isEmpty()) {
            return;
        }
        ParticleOptions trailParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("trailParticle",
                        "minecraft:small_flame"));
        // Particles go on every other recorded point. The default 24 points give 12 particle spots
        // per pass.
        for (int i = 0; i < trail.size(); i += 2) {
            Vec3 point = trail.get(i);
            if (trailParticle != null) {
                SpellParticles.send(level, trailParticle,
                        point.f_82479_, point.f_82480_ + 0.1, point.f_82481_,
                        1, 0.3, 0.05, 0.3, 0.0);
            }
        }
        // ticks starts at 0 and rises by 2, so damage pulses at 0, 10, 20, 30, 40 and 50. With the
        // default trailTicks of 60 that is six pulses across 30 passes.
        if (ticks % 10 == 0) {
            float trailDamage = values.getFloat("trailDamage", 2.0f);
            String school = values.getString("school", "irons_spellbooks:fire");
            // The hit set is new on each pulse. A target straddling several segments is damaged
            // once per pulse, and again on later pulses.
            Set<LivingEntity> hit = new HashSet<>();
            for (int i = 1; i < trail.size(); i++) {
                // Consecutive recorded points form segments with a fixed width of 0.6. A trail of
                // one point has no segments and deals no damage.
                List<LivingEntity> targets = SpellMakerUtil.gatherAlongLine(level,
                        trail.get(i - 1).m_82520_(0.0, 0.5, 0.0),
                        trail.get(i).m_82520_(0.0, 0.5, 0.0),
                        entity, 0.6);
                for (LivingEntity target : targets) {
                    if (hit.add(target)) {
                        SpellMakerUtil.applyDamage(level, entity, entity, target,
                                trailDamage, school, values);
                    }
                }
            }
        }
        // The counter advances by the same 2 as the delay, so ticks tracks elapsed delay units
        // against trailTicks.
        DelayedTaskScheduler.schedule(() -> burnTrail(level, entity, values,
                trail, ticks + 2), 2);
    }
}
