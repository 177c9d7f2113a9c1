/*
 * Builds a laser cage that stays fixed around a point near the enemy. cast computes that point
 * once and starts tick, which reschedules itself through DelayedTaskScheduler with a delay of 1
 * until elapsed reaches the duration or caster.m_6084_() is false. Each tick recomputes the pillar
 * endpoints from params and draws every vertical bar and the top and bottom rings through
 * drawBeam. Those bars only test for hits on every fourth tick. On ticks that fall on the
 * crossfire interval it also draws beams from each pillar's mid-height to the cage axis, and these
 * beams have their own damage. Each group of beams shares a hit set, so an entity is damaged at
 * most once per group per tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Prismatic Cage &mdash; a ring of laser bars around the enemy that periodically
 * fires crossfire beams from each bar toward the cage center. Touching a bar or
 * a crossfire beam deals damage.
 */
public class PrismaticCageSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound for pillarCount in tick, where the lower bound is 3, so 20 becomes 16 and 1
     * becomes 3. It also appears in the parameter label so the UI text matches the clamp.
     */
    private static final int MAX_PILLARS = 16;

    @Override public String id() { return "prismatic_cage"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Prismatic Cage"; }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList before the shared spell-only
        // parameters are appended.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("barParticle", "minecraft:end_rod", "Cage Bar Particle"),
                ParamDef.particleParam("crossfireParticle", "minecraft:electric_spark", "Crossfire Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18.0f, "Aim Range"),
                ParamDef.floatParam("cageRadius", 3.0f, "Cage Radius"),
                ParamDef.floatParam("cageHeight", 4.0f, "Cage Height"),
                ParamDef.intParam("pillarCount", 8, "Number of Bars (capped at " + MAX_PILLARS + ")"),
                ParamDef.floatParam("barThickness", 0.4f, "Bar Collision Thickness"),
                ParamDef.floatParam("barDamage", 2.0f, "Damage for Touching a Bar"),
                ParamDef.intParam("durationTicks", 100, "Cage Lifetime (ticks)"),
                ParamDef.intParam("crossfireIntervalTicks", 12, "Ticks Between Crossfire Volleys"),
                ParamDef.floatParam("crossfireThickness", 0.5f, "Crossfire Beam Thickness"),
                ParamDef.floatParam("crossfireDamage", 5.0f, "Crossfire Damage Per Bar"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override handles the cast, no cage is built and no tick chain
        // starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 18.0f)).m_82520_(0.0, 0.1, 0.0);
        // Clamped to at least 1 so tick draws at least once; a zero or negative value would make
        // tick return at once on its 0 >= duration check.
        int duration = Math.max(1, params.getInt("durationTicks", 100));
        // The center is computed only here and passed unchanged as base to every later tick, so
        // the cage does not follow a moving target.
        tick(level, caster, params, center, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      Vec3 base, int elapsed, int duration) {
        // Returning here is the only way the chain ends, since nothing is rescheduled after it.
        // With duration 100, the last drawn tick has elapsed 99.
        if (!caster.m_6084_() || elapsed >= duration) return;
        float radius = params.getFloat("cageRadius", 3.0f);
        float height = params.getFloat("cageHeight", 4.0f);
        int pillars = Math.min(MAX_PILLARS, Math.max(3, params.getInt("pillarCount", 8)));
        float thickness = params.getFloat("barThickness", 0.4f);
        float barDamage = params.getFloat("barDamage", 2.0f);
        String school = params.getString("school", "irons_spellbooks:evocation");
        // drawBeam skips particles when this resolves to null, but hit checks still run.
        net.minecraft.core.particles.ParticleOptions barFx =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("barParticle", "minecraft:end_rod"));

        // Compute bar positions (top and bottom points for each pillar)
        Vec3[] top = new Vec3[pillars];
        Vec3[] bot = new Vec3[pillars];
        for (int p = 0; p < pillars; p++) {
            // Pillars are evenly spaced by angle. With 8 pillars they sit 45 degrees apart, and p
            // = 2 gives angle π/2, so cos is 0 and sin is 1: an offset of (0, 0, radius) from
            // base.
            double angle = Math.PI * 2 * p / pillars;
            bot[p] = base.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            top[p] = bot[p].m_82520_(0.0, height, 0.0);
        }

        // Draw and damage along bars (vertical pillars)
        Set<LivingEntity> damaged = new HashSet<>();
        // Bars are drawn every tick; only the hit test is gated, so it runs on elapsed 0, 4, 8 and
        // so on.
        boolean applyDamageTick = (elapsed % 4 == 0); // damage ticks every 4 ticks for cage bars
        // All three beams of every pillar share the same damaged set, so an entity touching
        // several bars in one tick takes barDamage once.
        for (int i = 0; i < pillars; i++) {
            drawBeam(level, caster, params, bot[i], top[i], barFx, thickness, barDamage, school, damaged, applyDamageTick);
            // Connect to the next pillar with horizontal bars at the bottom and top
            int next = (i + 1) % pillars;
            // The modulo wraps the last pillar back to pillar 0, which closes both the bottom and
            // the top ring.
            drawBeam(level, caster, params, bot[i], bot[next], barFx, thickness, barDamage, school, damaged, applyDamageTick);
            drawBeam(level, caster, params, top[i], top[next], barFx, thickness, barDamage, school, damaged, applyDamageTick);
        }

        // Crossfire: radial beams from each pillar's midpoint to the cage center
        int crossfireInterval = Math.max(1, params.getInt("crossfireIntervalTicks", 12));
        // The max(1, …) above keeps this modulo from dividing by zero. With the default of 12,
        // volleys fire on elapsed 0, 12, 24 and so on.
        if (elapsed % crossfireInterval == 0) {
            float crossThick = params.getFloat("crossfireThickness", 0.5f);
            float crossDamage = params.getFloat("crossfireDamage", 5.0f);
            net.minecraft.core.particles.ParticleOptions crossFx =
                    SpellMakerUtil.resolveParticle(params.getResourceLocation("crossfireParticle", "minecraft:electric_spark"));
            // Mid-height of the cage axis, the shared endpoint of every crossfire beam.
            Vec3 axisCenter = base.m_82520_(0.0, height * 0.5, 0.0);
            // Kept apart from the bar set, so an entity hit by a bar this tick can still take
            // crossfire damage. Each entity takes crossDamage at most once per volley, however
            // many beams cross it.
            Set<LivingEntity> crossDamaged = new HashSet<>();
            for (int p = 0; p < pillars; p++) {
                Vec3 outward = bot[p].m_82520_(0.0, height * 0.5, 0.0);
                // applyHits is passed as true, so crossfire ignores the four-tick gate that
                // applies to the bars.
                drawBeam(level, caster, params, outward, axisCenter, crossFx, crossThick, crossDamage,
                        school, crossDamaged, true);
            }
        }

        // A separate local holds the next count because the lambda can only capture an effectively
        // final value.
        int nextElapsed = elapsed + 1;
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, params, base, nextElapsed, duration), 1);
    }

    /**
     * Draws one segment and, when applyHits is set, damages entities along it. alreadyHit belongs
     * to the caller, so Set.add returning false skips anyone already damaged by another segment of
     * the same group.
     */
    private void drawBeam(ServerLevel level, LivingEntity caster, ParamValues params,
                          Vec3 start, Vec3 end, net.minecraft.core.particles.ParticleOptions fx,
                          float thickness, float damage, String school,
                          Set<LivingEntity> alreadyHit, boolean applyHits) {
        if (fx != null) {
            double len = start.m_82554_(end);
            // Three particles per block of length, with a floor of 4: a 4-block bar gets 12, and a
            // 1.2-block ring segment gets 4.
            SpellMakerUtil.spawnParticleLine(level, fx, start, end, Math.max(4, (int) (len * 3)));
        }
        if (applyHits) {
            // thickness is passed as the collision width along the line, so barThickness and
            // crossfireThickness set how close an entity must be to get hit.
            List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness);
            for (LivingEntity target : hits) {
                if (alreadyHit.add(target))
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, params);
            }
        }
    }
}
