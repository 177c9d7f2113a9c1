/*
 * Fires up to boltCount homing bolts, each at a different enemy, picking targets nearest-first
 * from those within range of the cast origin. cast claims targets in a set so no two bolts share
 * one, then starts each bolt through fly. fly advances one HomingStepUtil step, draws particles at
 * the new position and reschedules itself a tick later. The chain stops when the bolt arrives and
 * deals damage, when the caster or target dies, or after MAX_LIFETIME_TICKS steps. A bolt's state
 * lives only in the arguments passed from one fly call to the next.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.HomingStepUtil;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Auto-targeting bolt volley: acquires the N nearest enemies, one homing bolt per target.
 */
public class MarkedVolleySpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on bolts per cast; the boltCount label in params shows the same value.
     */
    private static final int MAX_BOLTS = 12;
    /**
     * A bolt that has not arrived within this many steps stops without dealing damage.
     */
    private static final int MAX_LIFETIME_TICKS = 120;

    @Override
    public String id() {
        return "marked_volley";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TARGET_REQUIRED;
    }

    @Override
    public String displayName() {
        return "Marked Volley";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> all = new ArrayList<>(List.of(
            ParamDef.particleParam("boltParticle", "minecraft:witch", "Bolt Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("acquireRange", 18.0f, "Enemy Acquire Range"),
            ParamDef.intParam("boltCount", 4, "Max Bolts (capped at " + MAX_BOLTS + ")"),
            ParamDef.floatParam("speed", 0.9f, "Bolt Speed (blocks/tick)"),
            ParamDef.floatParam("turnStrength", 0.35f, "Turn Strength (0-1)"),
            ParamDef.floatParam("damage", 7.0f, "Damage Per Bolt"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        float range = p.getFloat("acquireRange", 18.0f);
        // boltCount is clamped to 1..12, so 20 becomes 12 and 0 becomes 1.
        int boltCount = Math.min(MAX_BOLTS, Math.max(1, p.getInt("boltCount", 4)));
        Vec3 origin = SpellMakerUtil.castOrigin(caster);

        // Each chosen target goes into taken so the next search skips it. When there are fewer
        // enemies than bolts, the loop breaks early and fires fewer bolts.
        Set<LivingEntity> taken = new HashSet<>();
        for (int i = 0; i < boltCount; i++) {
            LivingEntity target = nearestUnclaimed(level, caster, origin, range, taken);
            if (target == null) {
                break;
            }
            taken.add(target);
            // Every bolt starts at the same origin, heading along the caster's look direction with
            // a step count of 0, and the homing steps turn it toward its own target.
            fly(level, caster, p, target, origin, caster.getLookAngle(), 0);
        }
    }

    private LivingEntity nearestUnclaimed(ServerLevel level, LivingEntity caster, Vec3 origin,
                                          float range, Set<LivingEntity> taken) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // The radius is rescanned for each bolt. Squared distance ranks enemies the same way as
        // true distance, and on a tie the first one found wins.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, origin, range, caster)) {
            if (taken.contains(e)) {
                continue;
            }
            double d = e.position().distanceToSqr(origin);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    private void fly(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target,
                     Vec3 pos, Vec3 heading, int ticks) {
        // All three exits end the chain silently, and no damage is dealt.
        if (!caster.isAlive() || !target.isAlive() || ticks >= MAX_LIFETIME_TICKS) {
            return;
        }

        // Speed, turn strength and particle are re-read every step. Speed is floored at 0.05 so a
        // bolt always moves.
        double speed = Math.max(0.05f, p.getFloat("speed", 0.9f));
        float turnStrength = p.getFloat("turnStrength", 0.35f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("boltParticle", "minecraft:witch"));

        // The target's eye position is read fresh each step, so the bolt follows a moving target.
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, target.getEyePosition(),
                speed, turnStrength);

        // If the particle id does not resolve, the bolt still flies and hits but draws nothing.
        if (particle != null) {
            SpellParticles.send(level, particle,
                step.position.x,
                step.position.y,
                step.position.z, 2, 0.03, 0.03, 0.03, 0.01);
        }

        // Damage is applied only on arrival, and returning here ends the chain for this bolt.
        if (step.arrived) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("damage", 7.0f),
                p.getString("school", "irons_spellbooks:evocation"), p);
            return;
        }

        // The next step runs one tick later from the new position and heading, with the count
        // raised by one toward MAX_LIFETIME_TICKS.
        DelayedTaskScheduler.schedule(() -> fly(level, caster, p, target, step.position, step.heading, ticks + 1),
            1);
    }

}
