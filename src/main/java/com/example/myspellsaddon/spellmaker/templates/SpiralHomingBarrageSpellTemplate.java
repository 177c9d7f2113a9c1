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

/**
 * A rapid volley of stepped bolts: each bolt steers toward the nearest living target inside
 * {@code seekRadius} on every tick and stops on its first hit. The volley itself spirals — every
 * bolt launches along a cone direction that rotates around the caster's aim axis
 * ({@code spiralStepDegrees} apart), so the barrage fans out as a corkscrew of seekers.
 */
public class SpiralHomingBarrageSpellTemplate implements SpellMakerTemplate {

    /**
     * Ceiling on bolts per volley; shotCount is clamped to 1..16.
     */
    private static final int MAX_SHOT_COUNT = 16;
    /**
     * Per-bolt tick cap; range or a hit usually ends a bolt first, but this bounds curling bolts
     * that never reach range.
     */
    private static final int MAX_STEPS = 60;

    @Override
    public String id() {
        return "spiral_homing_barrage";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Spiral Homing Barrage";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("shotCount", 8, "Bolts Fired (capped at 16)"),
                ParamDef.intParam("fireIntervalTicks", 3, "Ticks Between Each Bolt Launching"),
                ParamDef.floatParam("spiralStepDegrees", 45.0f, "Angle Added Per Bolt Around the Spiral"),
                ParamDef.floatParam("range", 24.0f, "Max Bolt Range"),
                ParamDef.floatParam("boltSpeed", 1.4f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("collisionThickness", 0.7f, "Bolt Contact Sweep Thickness"),
                ParamDef.floatParam("seekRadius", 20.0f, "Per-Bolt Target Search Radius"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Hit")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // The interval is floored at 1 so shots are at least one tick apart.
        fireShot(level, caster, p, 0, Math.min(MAX_SHOT_COUNT, Math.max(1, p.getInt("shotCount", 8))),
                Math.max(1, p.getInt("fireIntervalTicks", 3)));
    }

    /** Launches one bolt, then schedules the next shot of the volley. */
    private void fireShot(ServerLevel level, LivingEntity caster, ParamValues p, int index, int shotCount, int interval) {
        if (!caster.m_6084_() || index >= shotCount) return;

        // With the default 45 degrees, the 8 shots make exactly one full turn around the aim axis.
        double angle = Math.toRadians(index * p.getFloat("spiralStepDegrees", 45.0f));
        Vec3 forward = caster.m_20154_();
        Vec3 spawn = SpellMakerUtil.castOrigin(caster).m_82549_(forward.m_82490_(0.5));
        // Launch direction: the aim axis tilted by a cone, rotated around it as `index` climbs.
        Vec3 side = forward.m_82537_(Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 up = forward.m_82537_(side).m_82541_();
        // A 0.4 offset before normalising tilts each launch about 22 degrees off the aim axis.
        Vec3 start = forward.m_82549_(side.m_82490_(Math.cos(angle) * 0.4)).m_82549_(up.m_82490_(Math.sin(angle) * 0.4)).m_82541_();

        // Each bolt has its own hit set, so different bolts can strike the same target.
        boltStep(level, caster, p, spawn, start, 0, 0, new HashSet<>());

        // Aim and origin are re-read each shot, so the volley follows the caster's turning.
        DelayedTaskScheduler.schedule(() -> fireShot(level, caster, p, index + 1, shotCount, interval), interval);
    }

    /** One tick of one bolt: re-steer toward the nearest living target, hit it on contact, then reschedule. */
    private void boltStep(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 spawn, Vec3 dir,
            double traveled, int step, Set<LivingEntity> hit) {
        if (!caster.m_6084_() || step >= MAX_STEPS) return;
        float range = p.getFloat("range", 24.0f);
        float boltSpeed = Math.max(0.05f, p.getFloat("boltSpeed", 1.4f));
        float sweep = Math.max(0.05f, p.getFloat("collisionThickness", 0.7f));
        float seekRadius = p.getFloat("seekRadius", 20.0f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:soul_fire_flame"));

        // Position comes from spawn plus the current dir times the total distance. Each reschedule
        // passes a spawn set back along the new dir, so this lands on the last segment end.
        Vec3 pos = spawn.m_82549_(dir.m_82490_(traveled));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, pos, seekRadius, caster);
        if (target != null) {
            // Targets centre-mass, with a near-zero guard so normalising does not divide by zero
            // when the bolt sits on the target.
            Vec3 toTarget = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(pos);
            if (toTarget.m_82556_() > 1.0E-4) {
                // Blend current heading with the seek vector so each bolt curves toward its mark.
                dir = dir.m_82490_(0.85).m_82549_(toTarget.m_82541_().m_82490_(0.15)).m_82541_();
            }
        }
        double next = Math.min(range, traveled + boltSpeed);
        Vec3 end = pos.m_82549_(dir.m_82490_(boltSpeed));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, pos, end, 3);

        HitResult blockHit = level.m_45547_(new ClipContext(pos, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        float damage = p.getFloat("damage", 5.0f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        boolean didHit = false;
        for (LivingEntity t : SpellMakerUtil.gatherAlongLine(level, pos, end, caster, sweep)) {
            if (hit.add(t)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
                didHit = true;
            }
        }
        // Stops on any entity hit, any block collision along the segment, or reaching range. Only
        // range is clamped; the segment itself still has full boltSpeed length.
        if (didHit || blockHit.m_6662_() != HitResult.Type.MISS || next >= range) return;

        // Copied into an effectively final local because dir is reassigned above and cannot be
        // captured by the lambda.
        Vec3 finalDir = dir;
        Vec3 nextSpawn = end.m_82546_(finalDir.m_82490_(next));
        DelayedTaskScheduler.schedule(() -> boltStep(level, caster, p, nextSpawn, finalDir, next, step + 1, hit), 1);
    }
}
