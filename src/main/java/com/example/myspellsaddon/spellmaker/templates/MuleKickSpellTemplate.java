/*
 * Casts a backward kick. It takes the caster's flat facing, reverses it into a "back" vector, and
 * sends the hooves prop and a particle burst along that vector. Every living entity that the cone
 * query returns behind the caster is damaged and launched, and then the caster is pushed a little
 * forward. The parameter list holds seven fixed entries plus the DoT, single-particle-slot and
 * spell-only groups from SpellMakerUtil.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MuleKickSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "mule_kick";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MELEE;
    }

    @Override
    public String displayName() {
        return "Mule Kick";
    }

    @Override
    public List<ParamDef> params() {
        // This is a mutable copy because List.of alone cannot accept the shared groups that are
        // appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_horse_armor", "Hooves Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 4.0f, "Kick Range (behind)"),
                ParamDef.floatParam("coneAngle", 60f, "Kick Cone Half-Angle"),
                ParamDef.floatParam("damage", 12.0f, "Kick Damage"),
                ParamDef.floatParam("launch", 1.6f, "Launch Strength"),
                ParamDef.floatParam("forwardHop", 0.5f, "Caster Forward Hop")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When the override helper reports true, the whole kick is skipped, including visuals,
        // damage and the hop.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // Scaling by -1 flips the flat forward vector to point behind the caster. The prop travels
        // 70% of the range along it, so the default range of 4 gives 2.8 blocks.
        Vec3 back = SpellFx.flatForward(caster).m_82490_(-1.0);
        // The kick starts at 40% of the caster's height above its feet, for example 0.72 for a
        // 1.8-tall body.
        Vec3 kickOrigin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.4, 0);

        // Kick animation: hooves travel from the caster out along the kick path behind it.
        SpellFx.travel(level, SpellVisualProp.spawn(level, kickOrigin, p, "mainVisual", "minecraft:iron_horse_armor", 10),
                kickOrigin, kickOrigin.m_82549_(back.m_82490_(p.getFloat("range", 4.0f) * 0.7)), 3, null,
                null);
        // Only the horizontal components of "back" are used here, so the 12-particle burst sits
        // 1.5 back-lengths behind the kick origin at the same height.
        SpellParticles.send(level, ParticleTypes.f_123796_,
                kickOrigin.f_82479_ + back.f_82479_ * 1.5, kickOrigin.f_82480_, kickOrigin.f_82481_ + back.f_82481_ * 1.5,
                12, 0.4, 0.3, 0.4, 0.05);

        float launch = p.getFloat("launch", 1.6f);
        for (LivingEntity target : SpellFx.cone(level, caster, kickOrigin, back,
                p.getFloat("range", 4.0f), p.getFloat("coneAngle", 60f))) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("damage", 12.0f),
                    p.getString("school", "irons_spellbooks:evocation"), p);
            // This replaces the target's velocity rather than adding to it. The horizontal part is
            // "back" times launch, and the upward part is fixed at 0.5.
            target.m_20334_(back.f_82479_ * launch, 0.5, back.f_82481_ * launch);
            // Marking the target as hurt makes the server send the new velocity to clients.
            target.f_19864_ = true;
        }

        // Kick recoil — a little hop forward.
        Vec3 hop = back.m_82490_(-p.getFloat("forwardHop", 0.5f));
        // Unlike the targets, the caster's hop is added to its current velocity, with a fixed 0.25
        // lift.
        caster.m_20256_(caster.m_20184_().m_82520_(hop.f_82479_, 0.25, hop.f_82481_));
        caster.f_19864_ = true;
        SpellMakerUtil.playSoundId(level, kickOrigin, "minecraft:entity.horse.angry", 1f, 1f);
        SpellMakerUtil.playSoundId(level, kickOrigin, "minecraft:entity.player.attack.knockback", 1.2f, 0.7f);
    }
}
