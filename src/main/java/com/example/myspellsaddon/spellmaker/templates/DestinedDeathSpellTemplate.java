/*
 * Damages enemies in a horizontal cone in front of the caster and stacks a max-health reduction on
 * each one. cast gathers entities in a radius around the caster's mid-height and keeps those whose
 * flattened direction lies within the half angle of the flattened look direction. It damages each
 * one, calls addStack on it, and then traces the cone with particles. addStack stores each stack
 * as a modifier with a fixed slot UUID on the max-health attribute and records that slot's expiry
 * game time in the entity's persistent data. A scheduled task per stack removes its modifier only
 * once the recorded expiry has passed.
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
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * "Destined Death" — sweeps an arc in front of the caster; every enemy caught takes damage and gains a stack that
 * cuts its max health for {@code durationTicks}, up to {@code maxStacks} stacks per enemy.
 *
 * <p>Each stack is a separate {@link AttributeModifier}. When all stack slots are taken, the stack that expires
 * soonest is replaced instead of a new one being added.
 */
public class DestinedDeathSpellTemplate implements SpellMakerTemplate {
    /**
     * Key of the compound in the entity's persistent data that holds one long per slot, named
     * expires0, expires1 and so on.
     */
    private static final String DATA_KEY = "myspellsaddon:destinedDeath";
    /**
     * Fixed ids let each slot's modifier be found and removed by id. The array's five entries cap
     * maxStacks.
     */
    private static final UUID[] STACK_IDS = {
            UUID.fromString("6f1d2a7e-3b7c-4b8e-9d51-1a2b3c4d5e01"),
            UUID.fromString("6f1d2a7e-3b7c-4b8e-9d51-1a2b3c4d5e02"),
            UUID.fromString("6f1d2a7e-3b7c-4b8e-9d51-1a2b3c4d5e03"),
            UUID.fromString("6f1d2a7e-3b7c-4b8e-9d51-1a2b3c4d5e04"),
            UUID.fromString("6f1d2a7e-3b7c-4b8e-9d51-1a2b3c4d5e05")
    };

    @Override
    public String id() {
        return "destined_death";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Destined Death";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Sweep Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("sweepRange", 6f, "Sweep Range"),
                ParamDef.floatParam("sweepAngleDegrees", 140f, "Sweep Width (degrees)"),
                ParamDef.floatParam("damage", 8f, "Sweep Damage"),
                ParamDef.floatParam("maxHealthReductionPercent", 15f, "Max Health Cut Per Stack (%)"),
                ParamDef.intParam("maxStacks", 3, "Max Stacks (1-" + STACK_IDS.length + ")"),
                ParamDef.intParam("durationTicks", 400, "Each Stack's Duration (ticks)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul_fire_flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        float range = p.getFloat("sweepRange", 6f);
        // Compared later against a dot product of unit vectors. For example, 140 degrees gives cos
        // 70° ≈ 0.342, so entities more than 70 degrees off the look direction are skipped.
        double cosHalfAngle = Math.cos(Math.toRadians(p.getFloat("sweepAngleDegrees", 140f) / 2.0));
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // Y is dropped so that pitch does not narrow the cone. Looking straight up or down leaves
        // a near-zero vector, and +Z is used instead.
        Vec3 look = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        Vec3 lookDir = look.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : look.m_82541_();
        String school = p.getString("school", "irons_spellbooks:eldritch");

        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, origin, range, caster)) {
            Vec3 toE = new Vec3(e.m_20185_() - origin.f_82479_, 0, e.m_20189_() - origin.f_82481_);
            // An entity almost exactly at the origin horizontally has no direction, so it is
            // always counted as inside the cone.
            if (toE.m_82556_() > 1.0E-4 && lookDir.m_82526_(toE.m_82541_()) < cosHalfAngle) {
                continue;
            }
            SpellMakerUtil.applyDamage(level, caster, caster, e, p.getFloat("damage", 8f), school, p);
            addStack(level, p, e);
        }
        ParticleOptions part = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        if (part != null) {
            // Recovers the half angle in radians for drawing; baseAngle is the look heading in the
            // XZ plane.
            double halfRad = Math.acos(cosHalfAngle);
            double baseAngle = Math.atan2(lookDir.f_82481_, lookDir.f_82479_);
            // Draws 17 rays spanning the cone from edge to edge, each with a particle every 1.5
            // blocks out to range. A range below 1.5 draws nothing.
            for (int i = 0; i <= 16; i++) {
                double ang = baseAngle - halfRad + (2 * halfRad) * i / 16.0;
                for (double r = 1.5; r <= range; r += 1.5) {
                    SpellParticles.send(level, part, origin.f_82479_ + Math.cos(ang) * r, origin.f_82480_,
                            origin.f_82481_ + Math.sin(ang) * r, 1, 0, 0.05, 0, 0);
                }
            }
        }
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.wither.shoot", 1f, 0.6f);
    }

    private void addStack(ServerLevel level, ParamValues p, LivingEntity e) {
        AttributeInstance inst = e.m_21051_(Attributes.f_22276_);
        if (inst == null) {
            return;
        }
        // maxStacks is clamped to the range 1 to 5.
        int max = Math.min(STACK_IDS.length, Math.max(1, p.getInt("maxStacks", 3)));
        int duration = Math.max(1, p.getInt("durationTicks", 400));
        var persistent = e.getPersistentData();
        CompoundTag expiries = persistent.m_128469_(DATA_KEY);
        long gameTime = level.m_46467_();

        // Pick a free stack slot, or else the slot that expires soonest.
        int slot = -1;
        long oldestExpiry = Long.MAX_VALUE;
        int oldestSlot = 0;
        // Scans slots in order and takes the first one without a modifier. If all slots up to max
        // are filled, it instead remembers the slot with the smallest stored expiry, and ties keep
        // the lower index.
        for (int i = 0; i < max; i++) {
            if (inst.m_22111_(STACK_IDS[i]) == null) {
                slot = i;
                break;
            }
            long exp = expiries.m_128454_("expires" + i);
            if (exp < oldestExpiry) {
                oldestExpiry = exp;
                oldestSlot = i;
            }
        }
        if (slot < 0) {
            slot = oldestSlot;
            // The old modifier is removed first, because a new one with the same id is added just
            // below.
            inst.m_22120_(STACK_IDS[slot]);
        }

        // A negative fraction capped at -0.9. Under MULTIPLY_TOTAL each stack scales max health
        // separately, so three 15% stacks leave 0.85^3 ≈ 61% of it.
        double reduction = -Math.min(0.9, p.getFloat("maxHealthReductionPercent", 15f) / 100.0);
        inst.m_22118_(new AttributeModifier(STACK_IDS[slot], "Destined Death", reduction,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        // Clamp current health down to the new (reduced) max.
        if (e.m_21223_() > e.m_21233_()) {
            e.m_21153_(e.m_21233_());
        }

        // The expiry is written before the timer is scheduled so the timer can compare against it.
        // Re-stacking a slot overwrites it, so the earlier timer then sees a later expiry and
        // leaves the new modifier in place.
        expiries.m_128356_("expires" + slot, gameTime + duration);
        persistent.m_128365_(DATA_KEY, expiries);
        // Each stack expires on its own timer; prune just this stack's expired modifier, everything else's untouched.
        final int expiredSlot = slot;
        // Runs after duration ticks and rereads the stored expiry at that moment, rather than
        // trusting the value captured when this stack was added.
        DelayedTaskScheduler.schedule(() -> {
            CompoundTag current = e.getPersistentData().m_128469_(DATA_KEY);
            if (current.m_128454_("expires" + expiredSlot) <= level.m_46467_()) {
                AttributeInstance maxHealth = e.m_21051_(Attributes.f_22276_);
                if (maxHealth != null) {
                    maxHealth.m_22120_(STACK_IDS[expiredSlot]);
                }
            }
        }, duration);
    }
}
