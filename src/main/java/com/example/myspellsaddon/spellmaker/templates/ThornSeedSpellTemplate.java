/*
 * Sends a seed bolt from the caster that marches forward one segment per tick. It plants on the
 * first block or entity contact, or when it reaches boltRange. Planting seeds a set of tendril
 * tips, and growPatch reschedules itself every growIntervalTicks for growSteps rounds. Each round
 * it extends, turns and sometimes branches those tips, and draws thorn segments that damage and
 * slow entities they touch. It then links close tip pairs into a net. The tips and directions
 * lists are index-paired and mutated in place, and the same list objects pass through every
 * scheduled round.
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

public class ThornSeedSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on tip count, applied regardless of the maxTendrils param.
     */
    private static final int MAX_TENDRILS_CAP = 80;
    /**
     * Limits the bolt to 60 ticks; at the 0.05 speed floor that covers only 3 blocks, and the bolt
     * ends without planting.
     */
    private static final int MAX_BOLT_STEPS = 60;

    @Override
    public String id() {
        return "thorn_seed";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Thorn Seed";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Seed Bolt Particle"),
                ParamDef.particleParam("thornParticle", "minecraft:spore_blossom_air", "Thorn Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("boltRange", 20f, "Seed Bolt Range"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Seed Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("maxRadius", 7.0f, "How Far the Patch Spreads From the Seed"),
                ParamDef.intParam("startTendrils", 5, "Tendrils Sprouting From the Seed"),
                ParamDef.intParam("maxTendrils", 40, "Max Total Tendril Tips (capped at 80)"),
                ParamDef.floatParam("segmentLength", 1.3f, "Length Each Tendril Extends Per Step"),
                ParamDef.floatParam("wander", 0.6f, "How Much a Tendril Wanders Per Step"),
                ParamDef.intParam("growIntervalTicks", 6, "Ticks Between Growth Steps"),
                ParamDef.intParam("growSteps", 8, "Number of Growth Steps"),
                ParamDef.floatParam("connectDistance", 1.6f, "Distance at Which Two Tips Knit Together"),
                ParamDef.floatParam("thornThickness", 0.6f, "Thorn Segment Collision Thickness"),
                ParamDef.floatParam("thornDamage", 3.0f, "Damage Per Segment Contact"),
                ParamDef.intParam("rootTicks", 40, "Slowness Duration Applied on Contact"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // Unlike a flat heading, this direction keeps its vertical part, so the seed can fly up or
        // down.
        Vec3 forward = caster.m_20154_().m_82541_();
        bolt(level, caster, p, caster.m_146892_(), forward, 0, 0);
    }

    private void bolt(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 origin, Vec3 direction, double traveled, int steps) {
        // Returning here ends the bolt without planting.
        if (!caster.m_6084_() || steps >= MAX_BOLT_STEPS) return;

        float boltRange = p.getFloat("boltRange", 20f);
        float boltSpeed = Math.max(0.05f, p.getFloat("boltSpeed", 1.4f));
        ParticleOptions boltParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("boltParticle", "minecraft:crit"));

        // Defaults of 20 and 1.4 march 14 segments to 19.6, then the 15th is clamped to 20 and
        // plants.
        double step = Math.min(boltRange, traveled + boltSpeed);
        Vec3 segStart = origin.m_82549_(direction.m_82490_(traveled));
        Vec3 segEnd = origin.m_82549_(direction.m_82490_(step));
        if (boltParticle != null) {
            SpellMakerUtil.spawnParticleLine(level, boltParticle, segStart, segEnd, 3);
        }

        // Only this tick's segment is ray-traced against block colliders; fluids are ignored.
        HitResult blockHit = level.m_45547_(new ClipContext(segStart, segEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, segStart, segEnd, caster, 0.5);

        if (blockHit.m_6662_() != HitResult.Type.MISS || !hits.isEmpty() || step >= boltRange) {
            // Entity hits and range endings land at the segment end, not at the entity's position.
            Vec3 landPoint = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : segEnd;
            plant(level, caster, p, new Vec3(landPoint.f_82479_, landPoint.f_82480_ + 0.1, landPoint.f_82481_));
            return;
        }

        DelayedTaskScheduler.schedule(() -> bolt(level, caster, p, origin, direction, step, steps + 1), 1);
    }

    private void plant(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 base) {
        int startTendrils = Math.max(1, p.getInt("startTendrils", 5));

        List<Vec3> tips = new ArrayList<>();
        List<Vec3> directions = new ArrayList<>();
        for (int i = 0; i < startTendrils; i++) {
            // Base spacing is 2π/startTendrils, 72° apart for 5, plus a random offset scaled by
            // 0.4 radians.
            double angle = i * Math.PI * 2.0 / startTendrils + level.f_46441_.m_188500_() * 0.4;
            // Every tip starts at the same base point, and index i of tips matches index i of
            // directions.
            tips.add(base);
            directions.add(new Vec3(Math.cos(angle), 0, Math.sin(angle)));
        }
        // growSteps is floored at 1, so at least one growth round runs.
        growPatch(level, caster, p, base, tips, directions, 0, Math.max(1, p.getInt("growSteps", 8)));
    }

    private void growPatch(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 base,
                           List<Vec3> tips, List<Vec3> directions, int step, int maxSteps) {
        if (!caster.m_6084_() || step >= maxSteps) return;

        float maxRadius = p.getFloat("maxRadius", 7.0f);
        // Clamped to 2..80, so the default of 40 stands and 200 becomes 80.
        int maxTendrils = Math.min(MAX_TENDRILS_CAP, Math.max(2, p.getInt("maxTendrils", 40)));
        float segmentLength = p.getFloat("segmentLength", 1.3f);
        float wander = p.getFloat("wander", 0.6f);
        float connectDistance = p.getFloat("connectDistance", 1.6f);
        float thornThickness = p.getFloat("thornThickness", 0.6f);
        float thornDamage = p.getFloat("thornDamage", 3.0f);
        int rootTicks = Math.max(1, p.getInt("rootTicks", 40));
        String school = p.getString("school", "irons_spellbooks:nature");
        ParticleOptions thornParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("thornParticle", "minecraft:spore_blossom_air"));

        // The set is rebuilt every round, so an entity crossed by several segments in one round is
        // hit once, but can be hit again next round.
        Set<LivingEntity> alreadyRooted = new HashSet<>();

        // Grow/steer each existing tip once per step, in place; tips outside maxRadius stop growing.
        int tipCountThisStep = tips.size();
        // Looping over the count taken before the loop means branches added during this round
        // first grow next round.
        for (int i = 0; i < tipCountThisStep; i++) {
            Vec3 tip = tips.get(i);
            // Compares squared distances, 49 for the default radius 7. Tips at or past the radius
            // stop extending but still take part in linking below.
            if (tip.m_82557_(base) >= maxRadius * maxRadius) continue;

            // The turn angle is centred on zero with a span of 2 × wander radians.
            double angle = (level.f_46441_.m_188500_() - 0.5) * 2 * wander;
            Vec3 dir = directions.get(i);
            double cos = Math.cos(angle), sin = Math.sin(angle);
            // Rotates the flat direction about the vertical axis, keeping y at 0 so growth stays
            // level with the base.
            Vec3 newDir = new Vec3(dir.f_82479_ * cos - dir.f_82481_ * sin, 0, dir.f_82479_ * sin + dir.f_82481_ * cos).m_82541_();
            Vec3 newTip = tip.m_82549_(newDir.m_82490_(segmentLength));
            // The segment is drawn from the old tip before the lists are updated to the new one.
            segment(level, caster, p, tip, newTip, thornParticle, thornThickness, thornDamage, school, rootTicks, alreadyRooted);
            tips.set(i, newTip);
            directions.set(i, newDir);

            // Occasional side-branch, still bounded by maxTendrils.
            if (tips.size() < maxTendrils && level.f_46441_.m_188501_() < 0.3f) {
                // The branch leaves 55° to a random side of the new direction and starts at the
                // same new tip.
                double branchAngle = (level.f_46441_.m_188499_() ? 1 : -1) * Math.toRadians(55);
                double bc = Math.cos(branchAngle), bs = Math.sin(branchAngle);
                Vec3 branchDir = new Vec3(newDir.f_82479_ * bc - newDir.f_82481_ * bs, 0, newDir.f_82479_ * bs + newDir.f_82481_ * bc).m_82541_();
                tips.add(newTip);
                directions.add(branchDir);
            }
        }

        // Pairwise connect nearby, non-coincident tips into a thorn net.
        for (int i = 0; i < tips.size(); i++) {
            for (int j = i + 1; j < tips.size(); j++) {
                // Links tips within connectDistance, 2.56 squared for 1.6. Tips 0.2 blocks apart
                // or closer are excluded, such as a fresh branch and its parent.
                if (tips.get(i).m_82557_(tips.get(j)) <= connectDistance * connectDistance
                        && tips.get(i).m_82557_(tips.get(j)) > 0.04) {
                    segment(level, caster, p, tips.get(i), tips.get(j), thornParticle, thornThickness, thornDamage, school, rootTicks, alreadyRooted);
                }
            }
        }

        int interval = Math.max(1, p.getInt("growIntervalTicks", 6));
        // The same list objects are passed on, so the next round sees every tip and branch grown
        // so far.
        DelayedTaskScheduler.schedule(() -> growPatch(level, caster, p, base, tips, directions, step + 1, maxSteps), interval);
    }

    private void segment(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 from, Vec3 to,
                         ParticleOptions particle, float thickness, float damage, String school,
                         int rootTicks, Set<LivingEntity> alreadyRooted) {
        if (particle != null) {
            // Uses four particles per block of length with a minimum of 3, so a 1.3-block segment
            // gets 5.
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, Math.max(3, (int) (from.m_82554_(to) * 4)));
        }
        List<LivingEntity> hits = SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness);
        for (LivingEntity target : hits) {
            // add returns false for an entity already hit this round, so it is skipped.
            if (!alreadyRooted.add(target)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            // The effect lasts rootTicks ticks at amplifier 2.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, rootTicks, 2, false, true));
        }
    }
}
