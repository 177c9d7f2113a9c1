/*
 * Animates a whip across successive ticks. cast fixes a root point and a horizontal base angle.
 * whip then draws the tail, damages around its tip, and reschedules itself one tick later until
 * tick reaches totalTicks, when it also lands a larger crack hit. Each call rereads params and
 * checks caster.m_6084_(), stopping the chain when it is false. Root, base angle and particles
 * stay as cast set them, so moving or turning the caster afterwards does not move the tail.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Dragon Tail Crack (Unique): a whip-like tail strike whose swing amplitude decays
 * exponentially while the tail extends, ending in a "crack" with a localized
 * area hit at the tail's full length along the original facing.
 */
public class DragonTailCrackSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "dragon_tail_crack";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Dragon Tail Crack";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("tailParticle", "minecraft:crit", "Tail Particle"),
                ParamDef.particleParam("crackParticle", "minecraft:sweep_attack", "Crack Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("tailLength", 8.0F, "Tail Length"),
                ParamDef.floatParam("startAmplitudeDegrees", 70.0F, "Starting Whip Amplitude"),
                ParamDef.floatParam("decayRate", 0.35F, "Amplitude Decay Rate"),
                ParamDef.intParam("periodTicks", 3, "Oscillation Period Ticks"),
                ParamDef.intParam("totalTicks", 24, "Total Whip Ticks"),
                ParamDef.floatParam("tipDamage", 4.0F, "Per-Tick Tail Damage"),
                ParamDef.floatParam("crackDamage", 18.0F, "Final Crack Damage"),
                ParamDef.floatParam("crackRadius", 2.5F, "Final Crack Radius"),
                ParamDef.floatParam("collisionRadius", 1.3F, "Tail Tip Collision Thickness")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        Vec3 root = caster.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 away = caster.m_20154_();
        // Only x and z are used, so pitch is ignored and the tip always stays at root height.
        double baseAngle = Math.atan2(away.f_82481_, away.f_82479_);
        whip(level, caster, params, root, baseAngle,
                SpellMakerUtil.resolveParticle(params.getResourceLocation("tailParticle", "minecraft:crit")),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("crackParticle", "minecraft:sweep_attack")), 0);
    }

    private void whip(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 root, double baseAngle,
                      ParticleOptions tailParticle, ParticleOptions crackParticle, int tick) {
        if (!caster.m_6084_()) return;
        // Holding both values at 1 or more keeps the divisions below defined.
        int total = Math.max(1, params.getInt("totalTicks", 24));
        int period = Math.max(1, params.getInt("periodTicks", 3));
        double amp = Math.toRadians(params.getFloat("startAmplitudeDegrees", 70.0F));
        double decay = params.getFloat("decayRate", 0.35F);
        double length = params.getFloat("tailLength", 8.0F);
        float hitRadius = params.getFloat("collisionRadius", 1.3F);

        // Oscillation angle decays exponentially while the tail length grows from
        // 60% to its full length over the whip.
        double angle = baseAngle + amp * Math.exp(-decay * tick) * Math.sin((2 * Math.PI * tick) / period);
        // tick / total goes from 0 to 1, so with tailLength 8 the tip is 4.8 blocks out at tick 0
        // and 8 at the last tick.
        double lengthScale = 0.6 + 0.4 * ((double) tick / total);
        Vec3 tip = root.m_82520_(Math.cos(angle) * length * lengthScale, 0, Math.sin(angle) * length * lengthScale);

        if (tailParticle != null) {
            BranchingParticleUtil.drawPath(level, tailParticle, t -> root.m_165921_(tip, t), 14);
        }
        // Tip hitbox, re-checked every tick as the whip sweeps.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(tip.f_82479_ - hitRadius, tip.f_82480_ - 1.5, tip.f_82481_ - hitRadius,
                        tip.f_82479_ + hitRadius, tip.f_82480_ + 1.5, tip.f_82481_ + hitRadius),
                e -> e != caster && e.m_6084_())) {
            // Damage repeats on every tick the tip box overlaps an entity, so one entity can take
            // tipDamage up to totalTicks + 1 times.
            SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("tipDamage", 4.0F),
                    params.getString("school", "irons_spellbooks:nature"), false, 0, 0);
        }
        // tick runs from 0 to total inclusive, which is 25 calls with defaults, and the last call
        // applies tip damage before the crack.
        if (tick >= total) {
            // Final tick: the crack at full tail length along the original facing.
            Vec3 crack = root.m_82520_(Math.cos(baseAngle) * length, 0, Math.sin(baseAngle) * length);
            // With defaults, 24 is a multiple of 3, so the last tip also lies on baseAngle at full
            // length, the same point as the crack.
            if (crackParticle != null) {
                SpellParticles.send(level, crackParticle, crack.f_82479_, crack.f_82480_, crack.f_82481_,
                        40, 0.5, 0.3, 0.5, 0.05);
            }
            BranchingParticleUtil.damageArea(level, caster, crack, params.getFloat("crackRadius", 2.5F),
                    params.getFloat("crackDamage", 18.0F), params.getString("school", "irons_spellbooks:nature"));
            return;
        }
        // One-tick spacing makes the whole whip span totalTicks ticks after the cast.
        DelayedTaskScheduler.schedule(() -> whip(level, caster, params, root, baseAngle, tailParticle, crackParticle, tick + 1), 1);
    }
}
