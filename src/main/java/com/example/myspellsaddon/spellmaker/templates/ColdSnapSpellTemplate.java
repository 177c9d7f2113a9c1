/*
 * Casts an instant frost cone from the caster's eyes. A bound spell may take over; otherwise
 * decorative particles scatter along the look direction. Each entity from the cone query is then
 * judged by its state: frozen ticks above zero or the checked mob effect means a shatter hit,
 * which clears both and deals multiplied damage with ice visuals. Any other entity takes base
 * damage and is frozen, so a target frozen by one cast shatters on the next while it stays frozen.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Instant-cast frost-and-shatter cone. Enemies already chilled shatter for a
 * multiple of the base damage and lose their freeze; fresh targets just get
 * frosted.
 */
public class ColdSnapSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "cold_snap"; }

    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }

    @Override public String displayName() { return "Cold Snap"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ice", "Shatter Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("range", 9f, "Cone Range"),
                ParamDef.floatParam("coneAngle", 40f, "Cone Half-Angle (degrees)"),
                ParamDef.floatParam("damage", 5f, "Base Damage"),
                ParamDef.floatParam("shatterMultiplier", 3f, "Shatter Damage Multiplier"),
                ParamDef.intParam("frostTicks", 160, "Frost Applied to Unchilled Enemies (ticks)")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The eye position and look vector are used unchanged, so the particle spray and the cone
        // both follow the caster's view.
        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        float range = p.getFloat("range", 9f);
        String school = p.getString("school", "irons_spellbooks:ice");
        float damage = p.getFloat("damage", 5f);

        // The 24 particles are cosmetic only. Each direction is jittered by up to 0.35 on x and z
        // and 0.2 on y, then scaled by a random fraction of range, so points scatter from the eyes
        // out to about the cone's reach.
        for (int i = 0; i < 24; i++) {
            Vec3 pt = origin.m_82549_(dir
                    .m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.7,
                            (level.f_46441_.m_188500_() - 0.5) * 0.4,
                            (level.f_46441_.m_188500_() - 0.5) * 0.7)
                    .m_82490_(level.f_46441_.m_188500_() * range));
            SpellParticles.send(level, ParticleTypes.f_175821_,
                    pt.f_82479_, pt.f_82480_, pt.f_82481_, 1, 0, 0, 0, 0);
        }

        for (LivingEntity hit : SpellFx.cone(level, caster, origin, dir, range,
                p.getFloat("coneAngle", 40f))) {
            // The state is read before either branch changes it: the shatter branch clears it and
            // the other branch sets it.
            boolean shatter = hit.m_146888_() > 0 || hit.m_21023_(MobEffects.f_19597_);
            if (shatter) {
                // Clearing frozen ticks and the effect means one chill pays off only once. With
                // defaults the shatter deals 5 × 3 = 15.
                hit.m_146917_(0);
                hit.m_21195_(MobEffects.f_19597_);
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage
                        * p.getFloat("shatterMultiplier", 3f), school, p);
                Vec3 at = hit.m_20182_().m_82520_(0, hit.m_20206_() * 0.5, 0);
                SpellVisualProp.spawn(level, at, p, "mainVisual", "minecraft:ice", 8);
                SpellParticles.send(level, ParticleTypes.f_123754_,
                        at.f_82479_, at.f_82480_, at.f_82481_, 20, 0.4, 0.4, 0.4, 0.1);
                SpellMakerUtil.playSoundId(level, at, "minecraft:block.glass.break", 1.0f, 1.2f);
            } else {
                SpellMakerUtil.applyDamage(level, caster, caster, hit, damage, school, p);
                // This branch is reached only with frozen ticks at or below zero, so frostTicks
                // (160 by default) is what gets set unless it is negative.
                hit.m_146917_(Math.max(hit.m_146888_(), p.getInt("frostTicks", 160)));
            }
        }
        // The closing sound plays at the eyes whether or not anything was hit.
        SpellMakerUtil.playSoundId(level, origin, "minecraft:block.powder_snow.break", 1.2f, 0.8f);
    }
}
