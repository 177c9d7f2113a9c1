package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.HomingStepUtil;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers a short-lived "kill field" zone.  While the field is active:
 *
 * <ul>
 *   <li>When a living entity other than the caster dies inside the field, the
 *       nearest living entity within 20 blocks of the corpse is looked up as
 *       the target.</li>
 *   <li>A spirit particle projectile starts at the corpse's chest height and
 *       flies homing toward the target using HomingStepUtil, for at most
 *       120 ticks.</li>
 *   <li>On contact it deals spiritDamage under the caster's identity.</li>
 * </ul>
 *
 * <p>Usage:</p>
 * <pre>
 *   GravemindTracker.arm(caster, zone.center(), zone.radius(), durationTicks,
 *                        spiritDamage, spiritSpeed, turnStrength, school);
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GravemindTracker {

    private GravemindTracker() {}

    private static final class Field {
        final LivingEntity caster;
        final Vec3   centre;
        final double radius;
        final float  spiritDamage;
        final float  spiritSpeed;
        final float  turnStrength;
        final String school;
        /**
         * Counted down once per server tick; the field is dropped when this reaches zero.
         */
        int ticksRemaining;

        Field(LivingEntity caster, Vec3 centre, double radius,
              float spiritDamage, float spiritSpeed, float turnStrength, String school,
              int ticksRemaining) {
            this.caster         = caster;
            this.centre         = centre;
            this.radius         = radius;
            this.spiritDamage   = spiritDamage;
            this.spiritSpeed    = spiritSpeed;
            this.turnStrength   = turnStrength;
            this.school         = school;
            this.ticksRemaining = ticksRemaining;
        }
    }

    private static final List<Field> FIELDS = new ArrayList<>();

    // ── Public API ─────────────────────────────────────────────────────────

    /**
     * Arms a Gravemind field for the given duration.
     */
    public static void arm(LivingEntity caster,
                           Vec3 centre, double radius, int durationTicks,
                           float spiritDamage, float spiritSpeed,
                           float turnStrength, String school) {
        // A duration of zero or less is raised to one tick.
        FIELDS.add(new Field(caster, centre, radius,
                spiritDamage, spiritSpeed, turnStrength, school,
                Math.max(1, durationTicks)));
    }

    // ── Tick: tidy up expired fields ──────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (FIELDS.isEmpty()) return;
        // A field also ends as soon as its caster dies.
        FIELDS.removeIf(f -> {
            f.ticksRemaining--;
            return f.ticksRemaining <= 0
                    || f.caster == null
                    || !f.caster.m_6084_();
        });
    }

    // ── Death detection ────────────────────────────────────────────────────

    /**
     * Fires for every living death; launches a spirit from the first active
     * field that contains the corpse.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only the server side launches spirits.
        if (dead.m_9236_().f_46443_ || FIELDS.isEmpty()) return;

        for (Field f : FIELDS) {
            // Skip the caster themselves
            if (dead == f.caster) continue;
            // Death must be inside the field radius
            if (!(dead.m_20182_().m_82557_(f.centre) <= f.radius * f.radius)) continue;
            if (!(dead.m_9236_() instanceof ServerLevel sl)) continue;
            // Find a new target nearest to the corpse
            LivingEntity target =
                    SpellMakerUtil.findNearestLiving(sl, dead.m_20182_(), 20.0, f.caster);
            // break rather than continue: if the first matching field finds no target, other
            // fields are not tried.
            if (target == null || target == dead) break;

            // Half the entity's height above its feet.
            Vec3 corpseVec = dead.m_20182_().m_82520_(0, dead.m_20206_() * 0.5, 0); // chest height

            // Launch the spirit projectile from the corpse
            flySpirit(sl, f, target,
                    corpseVec,
                    target.m_146892_().m_82546_(corpseVec).m_82541_(),
                    0);
            break; // one spirit per death event
        }
    }

    // ── Spirit flight loop ────────────────────────────────────────────────

    private static void flySpirit(ServerLevel level, Field f,
                                  LivingEntity target,
                                  Vec3 pos, Vec3 heading, int tick) {
        if (f.caster == null || !f.caster.m_6084_()) return;
        // The tick limit caps a flight at 120 steps, about 6 seconds, if the spirit never arrives.
        if (!target.m_6084_() || tick >= 120) return;

        SimpleParticleType spiritParticle = ParticleTypes.f_123746_;

        Vec3 targetCentre = target.m_146892_();
        HomingStepUtil.Step step = HomingStepUtil.step(pos, heading, targetCentre,
                f.spiritSpeed, f.turnStrength);

        level.m_8767_(spiritParticle,
                step.position.f_82479_, step.position.f_82480_, step.position.f_82481_,
                3, 0.05, 0.05, 0.05, 0.01);

        if (step.arrived) {
            // Damage is credited to the caster as both the direct and the indirect source.
            target.m_6469_(level.m_269111_().m_269104_(f.caster, f.caster), f.spiritDamage);
            return;
        }

        // Each step re-schedules itself for the next tick, so the flight needs no list of its own.
        DelayedTaskScheduler.schedule(
                () -> flySpirit(level, f, target, step.position, step.heading, tick + 1), 1);
    }
}
