package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Melee blink strike:
 * - Acquire the nearest living target in range
 * - Teleport slightly behind it and strike with the backstab multiplier
 * - No valid target -> forward blink
 */
public class BlinkStrikeSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "blink_strike"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Blink Strike"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Blink Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 14f, "Target Acquire Range"),
                ParamDef.floatParam("behindDistance", 1.5f, "How Far Behind the Target You Land"),
                ParamDef.floatParam("strikeDamage", 8f, "Strike Damage"),
                ParamDef.floatParam("backstabMultiplier", 2f, "Backstab Multiplier"),
                ParamDef.floatParam("blankBlink", 6f, "Forward Blink Distance With No Target"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:portal"));
        // Captured before teleporting so the departure burst shows where the caster started.
        Vec3 from = caster.m_20182_();
        // The search centre sits 2 blocks ahead of the eyes, so targets in front are favoured over
        // ones behind at the same distance.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level,
                caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)),
                v.getFloat("range", 14f), caster);

        // With no target, the blink moves the caster along the look vector, including its
        // vertical part, and deals no damage. It stops half a block short of the first solid block
        // that the eyes, or a ray from half a block above the feet down to the end of the blink,
        // would pass through; where that feet ray meets the top of a block, the caster stands on it
        // instead. The end is never higher than the start or the path at that point, so the head
        // keeps the room it had, nor lower than a block top that feet ray met.
        if (target == null) {
            Vec3 path = caster.m_20154_().m_82490_(v.getFloat("blankBlink", 6f));
            Vec3 feet = from.m_82520_(0, 0.5, 0);
            Vec3 drop = path.m_82520_(0, -0.5, 0);
            double travel = drop.m_82553_();
            double ground = -Double.MAX_VALUE;
            for (Vec3 start : new Vec3[]{feet, caster.m_146892_()}) {
                BlockHitResult hit = level.m_45547_(new ClipContext(start, start.m_82549_(start == feet ? drop : path),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    boolean top = start == feet && hit.m_82434_() == Direction.UP;
                    if (top) ground = hit.m_82450_().f_82480_;
                    travel = Math.min(travel, Math.max(0.0, start.m_82554_(hit.m_82450_()) - (top ? 0.0 : 0.5)));
                }
            }
            double part = travel / drop.m_82553_();
            Vec3 to = feet.m_82549_(drop.m_82490_(part));
            to = new Vec3(to.f_82479_, Math.max(ground, Math.min(to.f_82480_,
                    from.f_82480_ + Math.max(0.0, path.f_82480_ * part))), to.f_82481_);
            blinkParticles(level, v, particle, from, to);
            caster.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            return;
        }
        // land behind the target relative to its facing direction
        Vec3 forwardFlat = new Vec3(target.m_20154_().f_82479_, 0.0, target.m_20154_().f_82481_);
        // A target looking almost straight up or down has no usable flat facing, so it falls back
        // to +Z instead of normalising a near-zero vector.
        Vec3 f = forwardFlat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : forwardFlat.m_82541_();
        Vec3 dest = target.m_20182_().m_82546_(f.m_82490_(v.getFloat("behindDistance", 1.5f)));
        blinkParticles(level, v, particle, from, dest);
        caster.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        // The backstab multiplier always applies, because landing behind the target is guaranteed.
        SpellMakerUtil.applyDamage(level, caster, caster, target,
                v.getFloat("strikeDamage", 8f) * v.getFloat("backstabMultiplier", 2f),
                v.getString("school", "irons_spellbooks:ender"), v);
    }

    private void blinkParticles(ServerLevel level, ParamValues v, ParticleOptions p, Vec3 from, Vec3 to) {
        if (p == null) return;
        SpellMakerUtil.sendParticleBurst(level, from.f_82479_, from.f_82480_ + 1.0, from.f_82481_, v, p);
        SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_ + 1.0, to.f_82481_, v, p);
    }
}
