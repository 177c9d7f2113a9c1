/*
 * At cast time the caster gets one long status effect and an upward leap, and every later step of
 * the dance is scheduled at once at a fixed delay. For each flurry there is one startBurst task
 * and slashesPerBurst slash tasks. The tasks share only the caster and the parameters, and each
 * one checks m_6084_ on the caster itself, so a dance can stop part-way through.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Boss drill: the caster leaps, then performs several flurries of repeated
 * slashes around itself, lunging toward the nearest enemy before each flurry
 * after the first. No projectile; damage is the caster's own slash radius.
 */
public class WaterfowlDanceSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "waterfowl_dance";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Waterfowl Dance";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:sweep_attack", "Slash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("leapStrength", 0.9f, "Opening Leap Strength"),
                ParamDef.intParam("bursts", 3, "Flurries"),
                ParamDef.intParam("slashesPerBurst", 6, "Slashes Per Flurry"),
                ParamDef.intParam("slashIntervalTicks", 2, "Ticks Between Slashes"),
                ParamDef.intParam("burstGapTicks", 10, "Ticks Between Flurries"),
                ParamDef.floatParam("slashRadius", 4.0f, "Slash Radius"),
                ParamDef.floatParam("slashDamage", 3.0f, "Damage Per Slash"),
                ParamDef.floatParam("lungeStrength", 1.1f, "Lunge Toward Nearest Enemy Between Flurries"),
                ParamDef.floatParam("lungeSearchRadius", 10.0f, "Lunge Search Radius"),
                ParamDef.boolParam("damageOverTime", true, "Damage Over Time (Bleed)"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        // The floors keep the scheduling loop and the effect length sane: at least one flurry, one
        // slash, one tick between slashes and no negative gap.
        int bursts = Math.max(1, p.getInt("bursts", 3));
        int slashesPerBurst = Math.max(1, p.getInt("slashesPerBurst", 6));
        int slashInterval = Math.max(1, p.getInt("slashIntervalTicks", 2));
        int burstGap = Math.max(0, p.getInt("burstGapTicks", 10));

        // Effect lasting the whole dance, then one leap to open.
        caster.m_7292_(new MobEffectInstance(
                MobEffects.f_19591_,
                (bursts * (slashesPerBurst * slashInterval + burstGap)) + 20,
                0,
                false,
                false,
                false
        ));
        // The opening leap keeps the caster's horizontal velocity and replaces only the vertical
        // component with leapStrength.
        caster.m_20334_(caster.m_20184_().f_82479_, p.getFloat("leapStrength", 0.9f), caster.m_20184_().f_82481_);
        caster.f_19864_ = true;
        SpellParticles.send(level, ParticleTypes.f_123796_, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 12, 0.4, 0.1, 0.4, 0.05);
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.player.attack.sweep", 1.0F, 0.6F);

        // With the defaults, flurry 0 starts at tick 8 and slashes at 9, 11, …, 19. Flurry 1
        // starts at 8 + 12 + 10 = 30 and slashes at 31 to 41, and flurry 2 starts at 52 and
        // slashes at 53 to 63.
        int burstStartDelay = 8; // small wind-up before the first flurry
        for (int b = 0; b < bursts; b++) {
            final int burstIndex = b;
            DelayedTaskScheduler.schedule(() -> startBurst(level, caster, p, burstIndex), burstStartDelay);

            for (int s = 0; s < slashesPerBurst; s++) {
                // The +1 puts each flurry's first slash one tick after its startBurst, so the
                // lunge is applied before that slash lands.
                int delay = burstStartDelay + 1 + (s * slashInterval);
                DelayedTaskScheduler.schedule(() -> slash(level, caster, p), delay);
            }

            burstStartDelay += (slashesPerBurst * slashInterval) + burstGap;
        }
    }

    private void startBurst(ServerLevel level, LivingEntity caster, ParamValues p, int burstIndex) {
        if (!caster.m_6084_() || burstIndex == 0) {
            return; // the opening flurry needs no repositioning
        }

        LivingEntity target = SpellMakerUtil.findNearestLiving(
                level,
                caster.m_20182_(),
                p.getFloat("lungeSearchRadius", 10.0f),
                caster
        );
        if (target == null) {
            return;
        }

        // Only the horizontal direction to the target is used. A target directly above or below
        // yields a near-zero vector, which is rejected before it is normalized.
        Vec3 direction = target.m_20182_().m_82546_(caster.m_20182_());
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        if (horizontal.m_82556_() < 0.0001) {
            return;
        }
        Vec3 lunge = horizontal.m_82541_().m_82490_(p.getFloat("lungeStrength", 1.1f));
        // The horizontal speed is lungeStrength and the vertical lift is a fixed 0.35, replacing
        // the caster's current velocity.
        caster.m_20334_(lunge.f_82479_, 0.35, lunge.f_82481_);
        caster.f_19864_ = true;
    }

    private void slash(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (!caster.m_6084_()) {
            return;
        }

        float radius = p.getFloat("slashRadius", 4.0f);
        float damage = p.getFloat("slashDamage", 3.0f);
        String school = p.getString("school", "irons_spellbooks:blood");

        // The slash sphere is centred at half the caster's height instead of at its feet.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        List<LivingEntity> touched = SpellMakerUtil.gatherInRadius(level, center, radius, caster);
        for (LivingEntity target : touched) {
            target.f_19802_ = 0; // reset invulnerability so rapid slashes each apply
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
        }

        ParticleOptions slashParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:sweep_attack"));
        if (slashParticle != null) {
            // The effect appears at a random angle, 0.6 of the slash radius out from the center:
            // 2.4 blocks at the default radius of 4.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double offsetDistance = radius * 0.6;
            SpellMakerUtil.sendParticleBurst(
                    level,
                    center.f_82479_ + Math.cos(angle) * offsetDistance,
                    center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * offsetDistance,
                    p,
                    slashParticle
            );
        }
        // The pitch varies randomly from 1.3 up to 1.7 so that rapid slashes don't sound
        // identical.
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.player.attack.sweep", 0.6F, 1.3F + level.f_46441_.m_188501_() * 0.4F);

        // Clear accumulated fall distance.
        caster.f_19789_ = 0.0F;
    }
}
