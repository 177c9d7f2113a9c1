/*
 * Marks a single enemy so it takes back a fraction of the damage it deals for a set time. cast
 * finds a target with acquire and registers it with MirrorDuelTracker using a reflect fraction
 * clamped to between 0 and 1 and a duration of at least 1 tick. It can then add two status effects
 * for the same duration, show a particle burst on the target, and tell a player caster the result.
 * The tracker keeps the mark itself, and this template only registers it and adds the visuals. If
 * no target is found, nothing is marked, and a player caster gets a message.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.MirrorDuelTracker;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class MirrorDuelSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "mirror_duel"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Mirror Duel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Mark Particle"),
                ParamDef.floatParam("acquireRange", 16f, "Range to Mark an Enemy"),
                ParamDef.floatParam("reflectPercent", 0.6f, "Fraction of Its Own Damage It Takes Back (0-1)"),
                ParamDef.intParam("durationTicks", 160, "Mark Duration (ticks)"),
                ParamDef.boolParam("glowMark", true, "Make the Marked Enemy Glow"),
                ParamDef.boolParam("applyWeakness", true, "Also Sap the Marked Enemy With Weakness"),
                ParamDef.intParam("weaknessAmplifier", 1, "Weakness Amplifier (0 = Weakness I)")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchanted_hit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        LivingEntity target = acquire(level, caster, v.getFloat("acquireRange", 16f));
        // Non-player casters fail silently here, because only players receive the no-target
        // message.
        if (target == null) {
            if (caster instanceof Player player) {
                player.m_5661_(Component.m_237113_("Mirror Duel: no enemy in range."), true);
            }
            return;
        }
        int duration = Math.max(1, v.getInt("durationTicks", 160));
        // The fraction is clamped to between 0 and 1, so 1.5 becomes 1 and a negative value
        // becomes 0 before it reaches the tracker and the message.
        float percent = Math.max(0f, Math.min(1f, v.getFloat("reflectPercent", 0.6f)));
        MirrorDuelTracker.mark(target, percent, duration);

        if (v.getBoolean("glowMark", true)) {
            // This effect lasts for the whole mark duration at amplifier 0, and it is added only
            // when glowMark is set.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19619_, duration, 0, false, false, true));
        }
        if (v.getBoolean("applyWeakness", true)) {
            // The amplifier is clamped to 0 or more, so a negative setting becomes the lowest
            // level.
            int amp = Math.max(0, v.getInt("weaknessAmplifier", 1));
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_, duration, amp, false, true, true));
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:enchanted_hit"));
        if (particle != null) {
            // The burst is centered at 60% of the target's height.
            SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.6,
                    target.m_20189_(), v, particle);
        }
        if (caster instanceof Player player) {
            // The percentage is rounded (0.6 becomes 60), and the seconds use integer division by
            // 20, so 160 ticks shows as 8s and 30 ticks shows as 1s.
            int pct = Math.round(percent * 100f);
            player.m_5661_(Component.m_237113_("Mirror Duel: " + target.m_7755_().getString()
                    + " will take back " + pct + "% of the damage it deals for " + duration / 20 + "s."), true);
        }
    }

    /**
     * Looks for a target in two stages. First it takes the nearest living entity within 3 blocks
     * of the aim point. Failing that, it searches a wider area centered half the range out from
     * the caster with a radius of half the range, which covers the distance from the caster to the
     * full range (an 8-block radius around a point 8 ahead for range 16).
     */
    private static LivingEntity acquire(ServerLevel level, LivingEntity caster, float range) {
        Vec3 probe = DrawnSpellUtil.enemyAimPoint(level, caster, range);
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, probe, 3.0, caster);
        if (target != null) return target;
        Vec3 wide = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(range * 0.5));
        return SpellMakerUtil.findNearestLiving(level, wide, range * 0.5, caster);
    }
}
