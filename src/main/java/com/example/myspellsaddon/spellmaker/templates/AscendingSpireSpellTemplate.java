/*
 * Builds a spire of spinning blade rings above an aimed ground point, run by a tick method that
 * reschedules itself one tick later until the build and hold time run out. cast clamps the ring
 * count, the build interval and the hold time, works out the total lifetime, and starts the ticker
 * at step 0 with an empty hit map. Each tick re-reads the other parameters and draws the blades of
 * every visible ring as particle lines. On damage ticks it also hits entities along each blade.
 * The hit map is shared by all ticks of one cast and stores the step of each entity's last hit,
 * which enforces the per-entity cooldown.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Ascending Spire — a vertical column of blade rings spawns at the aimed
 * ground point and climbs skyward one ring at a time, then holds.
 * Each ring is a spinning circle of blades; the blades damage enemies along
 * their length (with a per-entity hit cooldown) and trail a particle as they turn.
 *
 * <p>Self-scheduled ticker.</p>
 */
public class AscendingSpireSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard ceiling on the ring count; cast uses it to clamp the maxRings parameter into the range
     * 1 to 12.
     */
    private static final int MAX_RINGS = 12;

    @Override public String id() { return "ascending_spire"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Ascending Spire"; }

    @Override
    public List<ParamDef> params() {
        // The template's own parameters come first and the shared spell-only ones are appended
        // after them, which is why the immutable List.of is copied into an ArrayList.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("bladeParticle", "minecraft:sweep_attack", "Blade Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("ringRadius", 3f, "Blade Ring Radius"),
                ParamDef.floatParam("ringSpacing", 1.6f, "Vertical Gap Between Rings"),
                ParamDef.intParam("armCount", 4, "Blades Per Ring"),
                ParamDef.floatParam("spinSpeed", 16f, "Spin Speed (deg/tick)"),
                ParamDef.intParam("maxRings", 6, "Max Rings (capped at 12)"),
                ParamDef.intParam("buildIntervalTicks", 6, "Ticks Between Rings Appearing"),
                ParamDef.intParam("holdTicks", 60, "Hold After Last Ring (ticks)"),
                ParamDef.floatParam("bladeThickness", 0.4f, "Blade Collision Thickness"),
                ParamDef.floatParam("damage", 3f, "Damage Per Contact"),
                ParamDef.intParam("damageIntervalTicks", 5, "Damage Tick Interval"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Entity Hit Cooldown"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity owner, ParamValues v) {
        // When a bound spell override takes the cast, nothing else runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, owner, v)) return;

        // The spire's base is 0.5 above the enemy-feet point found within aimRange, and it stays
        // fixed for the whole spell even if the caster moves.
        Vec3 base = DrawnSpellUtil.enemyFeetPoint(level, owner, v.getFloat("aimRange", 16f)).m_82520_(0, 0.5, 0);
        int maxRings = Math.min(MAX_RINGS, Math.max(1, v.getInt("maxRings", 6)));
        int interval = Math.max(1, v.getInt("buildIntervalTicks", 6));
        int hold = Math.max(1, v.getInt("holdTicks", 60));
        // With the defaults, 6 rings at 6 ticks each give 36 build ticks, and the 60 hold ticks
        // bring the total to 96, so steps 0 to 95 run.
        int totalBuild = maxRings * interval;

        // A new map for each cast keeps hit cooldowns separate between casts.
        tick(level, owner, v, base, 0, totalBuild + hold, interval, maxRings, new HashMap<>());
    }

    private void tick(ServerLevel level, LivingEntity owner, ParamValues v, Vec3 base, int step,
                      int totalSteps, int interval, int maxRings, Map<UUID, Integer> lastHit) {
        // Ends the chain without rescheduling once the owner is no longer alive or the step
        // reaches totalSteps.
        if (!owner.m_6084_() || step >= totalSteps) return;

        // How many rings are visible this tick: they pop in one at a time.
        int shown = Math.min(maxRings, step / interval + 1);
        // Parameters are re-read on every tick rather than captured once in cast.
        float ringRadius = v.getFloat("ringRadius", 3f);
        float ringSpacing = v.getFloat("ringSpacing", 1.6f);
        // A ring always has at least two blades; an armCount below 2 becomes 2.
        int arms = Math.max(2, v.getInt("armCount", 4));
        float spinSpeed = v.getFloat("spinSpeed", 16f);
        float thickness = v.getFloat("bladeThickness", 0.4f);
        float damage = v.getFloat("damage", 3f);
        int dmgInterval = Math.max(1, v.getInt("damageIntervalTicks", 5));
        // A cooldown of 0 lets an entity be hit on every damage tick.
        int hitCooldown = Math.max(0, v.getInt("hitCooldownTicks", 10));
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("bladeParticle", "minecraft:sweep_attack"));

        // Damage runs only on every dmgInterval-th step, e.g. steps 0, 5, 10 with the default 5,
        // while particles are drawn every step.
        boolean doDamage = step % dmgInterval == 0;

        for (int ring = 0; ring < shown; ring++) {
            Vec3 ringCenter = base.m_82520_(0, ringSpacing * ring, 0);
            // With the default 16 degrees per step, at step 10 ring 0 starts at 160 degrees and
            // ring 1 at 185.
            double baseAngle = Math.toRadians(step * spinSpeed + ring * 25); // offset rings so blades interleave
            for (int arm = 0; arm < arms; arm++) {
                // Blades are spread evenly around the ring; with 4 arms they sit 90 degrees apart.
                double a = baseAngle + (2 * Math.PI * arm / arms);
                Vec3 tip = ringCenter.m_82520_(Math.cos(a) * ringRadius, 0, Math.sin(a) * ringRadius);

                if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, ringCenter, tip, 5);
                // On non-damage steps the blade is only drawn.
                if (!doDamage) continue;

                for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, ringCenter, tip, owner, thickness)) {
                    Integer last = lastHit.get(e.m_20148_());
                    // Skips entities hit fewer than hitCooldown steps ago; with cooldown 10 and
                    // damage every 5 steps, an entity hit at step 0 is skipped at step 5 and hit
                    // again at step 10. With a cooldown above zero, an entity touched by several
                    // blades in one tick is damaged only once, because its stored step equals the
                    // current one.
                    if (last != null && step - last < hitCooldown) continue;
                    SpellMakerUtil.applyDamage(level, owner, owner, e, damage, school, v);
                    lastHit.put(e.m_20148_(), step);
                }
            }
        }

        // Passes the same base point and hit map forward so the position and cooldowns carry over.
        DelayedTaskScheduler.schedule(() -> tick(level, owner, v, base, step + 1, totalSteps, interval, maxRings, lastHit), 1);
    }

}
