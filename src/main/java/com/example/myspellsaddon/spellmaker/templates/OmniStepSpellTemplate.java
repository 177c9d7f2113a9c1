/*
 * Gives the caster a horizontal dash. The direction is the caster's current horizontal motion when
 * moving, otherwise the horizontal look direction, with +Z as the last fallback. With lock-on
 * enabled and a living entity in range, the dash instead goes sideways relative to that entity, on
 * whichever side agrees with the base direction. cast normalizes this direction and sets
 * horizontal velocity to it times stepPower, keeping vertical velocity. It then sends a particle
 * burst at the caster's feet.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Omni Step. 360° flicker/dash. With {@code lockOnMob} false, dashes along
 * the player's current motion/look direction (movement-explicit strafe).
 */
public class OmniStepSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "omni_step";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Omni Step";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.floatParam("stepPower", 0.8F, "Step Power"),
                ParamDef.boolParam("lockOnMob", false, "Lock On Nearest Mob (Circle Strafe)"),
                ParamDef.floatParam("lockOnRadius", 8.0F, "Lock-On Search Radius")
        ));
        // Adds the parameters for one particle slot; the whole ParamValues object later goes to
        // sendParticleBurst along with the resolved particle.
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        float stepPower = p.getFloat("stepPower", 0.8F);
        boolean lockOnMob = p.getBoolean("lockOnMob", false);
        float lockOnRadius = p.getFloat("lockOnRadius", 8.0F);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:cloud"));

        Vec3 stepDir = computeStepDirection(level, caster, lockOnMob, lockOnRadius);
        // Guards against normalizing a near-zero vector; in that case the cast does nothing.
        if (stepDir.m_82556_() < 1.0E-4) {
            return;
        }
        Vec3 unit = stepDir.m_82541_();
        Vec3 current = caster.m_20184_();
        // Only the X and Z velocity are replaced and the current vertical velocity is kept. For a
        // direction of (0.6, 0, 0.8) with stepPower 0.8, this gives (0.48, unchanged, 0.64).
        caster.m_20334_(unit.f_82479_ * stepPower, current.f_82480_, unit.f_82481_ * stepPower);
        caster.f_19864_ = true;
        caster.f_19789_ = 0.0F;
        if (particle != null) {
            Vec3 pos = caster.m_20182_();
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 0.1,
                    pos.f_82481_, p, particle);
        }
    }

    private Vec3 computeStepDirection(ServerLevel level, LivingEntity caster, boolean lockOnMob, float lockOnRadius) {
        Vec3 motion = caster.m_20184_();
        Vec3 horizWalk = new Vec3(motion.f_82479_, 0.0, motion.f_82481_);
        Vec3 look = caster.m_20154_();
        Vec3 horizLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A look vector that is nearly vertical has almost no horizontal part, so +Z is used
        // instead of normalizing it.
        Vec3 facing = horizLook.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : horizLook.m_82541_();
        // Counts as moving only when squared horizontal speed exceeds 0.01, that is speed above
        // 0.1. Slower drift falls back to the facing direction. The motion vector is not
        // normalized here, and cast normalizes it later.
        Vec3 baseDir = horizWalk.m_82556_() > 0.01 ? horizWalk : facing;
        if (!lockOnMob) {
            return baseDir;
        }
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(),
                lockOnRadius, caster);
        if (target == null) {
            return baseDir;
        }
        Vec3 toTarget = target.m_20182_().m_82546_(caster.m_20182_());
        Vec3 horizToTarget = new Vec3(toTarget.f_82479_, 0.0, toTarget.f_82481_);
        // When the target is almost directly above or below the caster, there is no usable
        // horizontal bearing, so the facing direction is returned.
        if (horizToTarget.m_82556_() < 1.0E-4) {
            return facing;
        }
        Vec3 toUnit = horizToTarget.m_82541_();
        // Rotates the bearing 90 degrees in the horizontal plane, mapping (x, z) to (-z, x). A
        // target due +X gives (0, 0, 1).
        Vec3 perpendicular = new Vec3(-toUnit.f_82481_, 0.0, toUnit.f_82479_);
        // A negative dot product means the perpendicular points against the current motion or
        // look. It is flipped so the dash strafes to the side the caster already favours, and
        // repeated casts circle the target.
        if (perpendicular.m_82526_(baseDir) < 0.0) {
            perpendicular = perpendicular.m_82490_(-1.0);
        }
        return perpendicular;
    }
}
