/*
 * Fires a close-range cone blast that pushes the caster backwards. It first shows a brief muzzle
 * visual and scatters 30 particles ahead. Then it damages and knocks back every entity in the
 * cone, launches the caster opposite the look direction and plays an explosion sound. The
 * particles and cone start at the eye, while the visual sits 1.2 blocks ahead of castOrigin.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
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

public class RecoilBlastSpellTemplate implements SpellMakerTemplate {
    public String id() {
        return "recoil_blast";
    }

    public TemplateCategory category() {
        return TemplateCategory.INSTANT_CAST;
    }

    public String displayName() {
        return "Recoil Blast";
    }

    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Muzzle Flash Visual"),
            ParamDef.particleParam("particle", "minecraft:smoke", "Blast Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 7.0F, "Blast Range"),
            ParamDef.floatParam("coneAngle", 35.0F, "Cone Half-Angle (degrees)"),
            ParamDef.floatParam("damage", 9.0F, "Damage"),
            ParamDef.floatParam("knockback", 1.2F, "Enemy Knockback"),
            ParamDef.floatParam("recoil", 1.4F, "Caster Recoil Strength")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        SpellVisualProp.spawn(level, SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(1.2)),
            values, "mainVisual", "minecraft:fire_charge", 5);
        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:smoke",
            ParticleTypes.f_123762_);
        // Each particle jitters the look vector by up to ±0.3 per axis, then scales it by 1 to 1 +
        // range. With range 7 the particles land roughly 1 to 8 blocks out along the aim.
        for(int k = 0; k < 30; ++k) {
            Vec3 point = eye.m_82549_(look.m_82520_(
                (level.f_46441_.m_188500_() - 0.5) * 0.6,
                (level.f_46441_.m_188500_() - 0.5) * 0.6,
                (level.f_46441_.m_188500_() - 0.5) * 0.6)
                .m_82490_(1.0 + level.f_46441_.m_188500_() * (double)values.getFloat("range", 7.0F)));
            SpellParticles.send(level, particle, point.f_82479_, point.f_82480_, point.f_82481_,
                1, 0.0, 0.0, 0.0, 0.0);
        }
        float knockback = values.getFloat("knockback", 1.2F);
        // The cone uses range and a half-angle in degrees, so 35 means 35° either side of the look
        // direction.
        for(LivingEntity victim : SpellFx.cone(level, caster, eye, look,
            values.getFloat("range", 7.0F), values.getFloat("coneAngle", 35.0F))) {
            SpellMakerUtil.applyDamage(level, caster, caster, victim,
                values.getFloat("damage", 9.0F),
                values.getString("school", "irons_spellbooks:evocation"), values);
            // Knockback uses only the horizontal look components plus a fixed 0.3 lift; it is
            // added to the victim's motion rather than replacing it. f_19864_ marks the changed
            // motion so it reaches the client.
            victim.m_5997_(look.f_82479_ * (double)knockback, 0.3, look.f_82481_ * (double)knockback);
            victim.f_19864_ = true;
        }
        float recoil = values.getFloat("recoil", 1.4F);
        // This call replaces the caster's motion. Vertical speed is at least 0.3, and looking down
        // adds more, e.g. looking straight down with recoil 1.4 gives 0.84. Horizontal speed
        // points opposite the aim.
        caster.m_20334_(-look.f_82479_ * (double)recoil,
            Math.max(0.3, -look.f_82480_ * (double)recoil * 0.6),
            -look.f_82481_ * (double)recoil);
        caster.f_19864_ = true;
        // Clears the accumulated fall distance, so a downward-aimed launch starts counting the
        // fall afresh.
        caster.f_19789_ = 0.0F;
        // Applies a 20-tick effect at amplifier 0, with the ambient and visible flags both false.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 20, 0, false, false));
        SpellMakerUtil.playSoundId(level, eye, "minecraft:entity.generic.explode", 1.0F, 1.6F);
    }
}
