/*
 * Runs the whole spell within one call, with nothing scheduled: it sets the caster's velocity from
 * its horizontal facing and the two power parameters, applies a timed effect for
 * glideDurationTicks, and bursts particles at the caster's position.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// Launches the caster upward with a push along its facing direction, then
// grants slow falling so it can glide down.
public class SelfLaunchSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "self_launch"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }
    @Override public String displayName() { return "Self Launch"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Particle"),
                ParamDef.floatParam("upwardPower", 1.4f, "Upward Power"),
                ParamDef.floatParam("forwardPower", 0.6f, "Forward Power"),
                ParamDef.intParam("glideDurationTicks", 100, "Glide Duration (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports true, the caster is not moved and no effect is
        // given.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }

        float upwardPower = params.getFloat("upwardPower", 1.4f);
        float forwardPower = params.getFloat("forwardPower", 0.6f);
        // Floored at 1 so the effect duration stays positive for zero or negative input.
        int glideDuration = Math.max(1, params.getInt("glideDurationTicks", 100));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:cloud"));

        // Fixed upward launch (independent of where the caster is aiming),
        // with a configurable forward push in the caster's facing direction.
        Vec3 facing = caster.m_20154_();
        // The velocity is replaced, not added to, and the facing's vertical part is ignored:
        // facing along +X with default powers gives (0.6, 1.4, 0), while looking straight up gives
        // almost no forward push.
        caster.m_20334_(facing.f_82479_ * forwardPower, upwardPower, facing.f_82481_ * forwardPower);
        caster.f_19864_ = true;
        caster.f_19789_ = 0;

        // Amplifier 0, third flag false and last flag true, with the duration from
        // glideDurationTicks.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, glideDuration, 0, false, true));

        // An unresolved particle only skips the burst; the launch and the effect have already been
        // applied.
        if (particle != null) {
            Vec3 pos = caster.m_20182_();
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, params, particle);
        }
    }
}
