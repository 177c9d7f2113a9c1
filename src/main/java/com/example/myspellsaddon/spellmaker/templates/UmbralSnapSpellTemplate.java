/*
 * Damages every enemy that DrawnSpellUtil.enemiesNear returns around the caster, scaled by the
 * light level at each enemy's block position. Enemies that meet the light condition take base
 * damage times darkMultiplier. They also get the MobEffects.f_19610_ effect, a visual prop and a
 * particle burst, while the rest take plain base damage. The shriek sound plays once after the
 * loop, whether or not any enemy was found.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class UmbralSnapSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "umbral_snap";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.INSTANT_CAST;
    }

    @Override
    public String displayName() {
        return "Umbral Snap";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:sculk", "Shade Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("radius", 10f, "Radius"),
                ParamDef.floatParam("damage", 4f, "Base Damage"),
                ParamDef.floatParam("darkMultiplier", 3f, "Damage Multiplier in Shadow"),
                ParamDef.intParam("darkThreshold", 7, "Light Level Counted as Shadow (0-15)"),
                ParamDef.boolParam("punishLight", false, "Reverse: Punish Enemies in Bright Light Instead"),
                ParamDef.intParam("blindTicks", 60, "Blindness on Punished Enemies (ticks)")
        ));
        // The same params object is later passed to each applyDamage call, so the DoT entries
        // added here travel with every hit.
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sculk_soul"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        int threshold = params.getInt("darkThreshold", 7);
        boolean punishLight = params.getBoolean("punishLight", false);
        String school = params.getString("school", "irons_spellbooks:eldritch");
        float baseDamage = params.getFloat("damage", 4f);

        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), params.getFloat("radius", 10f))) {
            int light = level.m_46803_(target.m_20183_());
            // In reverse mode the threshold is mirrored from the top of the 0-15 light scale
            boolean trigger = punishLight ? light > 15 - threshold : light <= threshold;

            // With the default threshold 7, normal mode triggers at light 0-7, and reverse mode
            // triggers only above 8, meaning light 9-15. In reverse mode a threshold of 0 needs
            // light above 15 and so never triggers, while 15 triggers at any light above 0.
            if (trigger) {
                // Triggered damage is baseDamage times darkMultiplier, for example 4 × 3 = 12 with
                // the defaults. A multiplier below 1 would make this hit weaker than the
                // untriggered one.
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        baseDamage * params.getFloat("darkMultiplier", 3f), school, params);
                // blindTicks is clamped to at least 1 tick, and the effect is applied at amplifier
                // 0.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                        Math.max(1, params.getInt("blindTicks", 60)), 0));
                // Visuals are centred halfway up the target, using half its m_20206_ value as the
                // vertical offset.
                Vec3 mid = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                SpellVisualProp.spawn(level, mid, params, "mainVisual", "minecraft:sculk", 10);
                // The particle type switches with punishLight, so the two modes look different.
                SpellParticles.send(level, punishLight ? ParticleTypes.f_123810_ : ParticleTypes.f_235898_,
                        mid.f_82479_, mid.f_82480_, mid.f_82481_, 12, 0.3, 0.4, 0.3, 0.05);
            } else {
                // Enemies outside the light condition are still hit, only without the multiplier,
                // effect or visuals.
                SpellMakerUtil.applyDamage(level, caster, caster, target, baseDamage, school, params);
            }
        }

        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.sculk_shrieker.shriek", 0.8f, 1.3f);
    }
}
