/*
 * Drops a visual warhead from above a ground point chosen near an enemy and runs a countdown of
 * marker particles and rising beeps while the warhead travels. On arrival it applies
 * distance-scaled damage and outward knockback. SpellFx.travel drives the timing: its per-tick
 * callback handles the countdown effects, and its final callback performs the blast at the
 * position it passes in.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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

/**
 * Tactical Payload — drops a single heavy warhead from the sky onto a ground point near the
 * enemy. A shrinking marker circle and arming beeps count down the descent; the blast deals
 * damage falling off from the center to the edge and knocks targets outward.
 */
public class TacticalPayloadSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "tactical_payload"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Tactical Payload"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tnt", "Payload Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 40f, "Range"),
                ParamDef.floatParam("dropHeight", 22f, "Drop Height"),
                ParamDef.intParam("descentTicks", 80, "Descent Time (ticks)"),
                ParamDef.floatParam("radius", 10f, "Blast Radius"),
                ParamDef.floatParam("centerDamage", 40f, "Damage at the Center"),
                ParamDef.floatParam("edgeDamage", 8f, "Damage at the Edge")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 impact = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 40f));
        // sky is impact offset by (0, dropHeight, 0), and the warhead travels from sky to impact.
        Vec3 sky = impact.m_82520_(0, v.getFloat("dropHeight", 22f), 0);
        // descent is kept at least 1 so the tick/descent ratios used for the circle and the beep
        // pitch stay finite. The warhead prop lives 10 ticks longer than descent.
        int descent = Math.max(1, v.getInt("descentTicks", 80));
        float radius = v.getFloat("radius", 10f);

        SpellVisualProp warhead = SpellVisualProp.spawn(level, sky, v, "mainVisual",
                "minecraft:tnt", descent + 10);

        // Target marker circle + arming beeps.
        SpellMakerUtil.playSoundId(level, impact, "minecraft:block.note_block.bit", 1.5f, 0.5f);

        SpellFx.travel(level, warhead, sky, impact, descent, (pos, tick) -> {
            if (tick % 4 == 0) {
                // Shrinking targeting circle converging on the blast point.
                double shrink = radius * (1.0 - 0.5 * tick / descent);
                SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_123744_, impact, shrink, 32);
                SpellParticles.send(level, ParticleTypes.f_123796_,
                        pos.f_82479_, pos.f_82480_ + 1.5, pos.f_82481_, 3, 0.6, 0.1, 0.6, 0);
            }
            // Beeps play every 20 ticks with a pitch that rises with progress: 0.5 at tick 0 and
            // 1.0 at tick 40 of 80.
            if (tick % 20 == 0) {
                SpellMakerUtil.playSoundId(level, impact, "minecraft:block.note_block.bit",
                        1.5f, 0.5f + (float) tick / descent);
            }
        }, (at) -> {
            float centerDmg = v.getFloat("centerDamage", 40f);
            float edgeDmg = v.getFloat("edgeDamage", 8f);
            String school = v.getString("school", "irons_spellbooks:fire");
            for (LivingEntity t : DrawnSpellUtil.enemiesNear(level, caster, at, radius)) {
                // f is t.m_20238_(at) divided by radius squared, capped at 1. Damage interpolates
                // on sqrt(f): with 40 at the centre and 8 at the edge, f = 0.25 gives 40 - 32 *
                // 0.5 = 24, and any entity at f = 1 takes 8.
                double f = Math.min(1.0, t.m_20238_(at) / (radius * radius));
                // Clear the hurt cooldown so the blast always lands.
                t.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, t,
                        (float) (centerDmg + (edgeDmg - centerDmg) * Math.sqrt(f)), school, v);
                Vec3 out = t.m_20182_().m_82546_(at);
                // Only the first and third components of out are kept. When out.m_165925_() is at
                // most 1e-4, the constant Vec3.f_82478_ is used instead of building a direction.
                // m_5997_ then receives 1.2 times that direction with a fixed 0.7 in the middle
                // component.
                Vec3 flat = out.m_165925_() > 1e-4
                        ? new Vec3(out.f_82479_, 0, out.f_82481_).m_82541_() : Vec3.f_82478_;
                t.m_5997_(flat.f_82479_ * 1.2, 0.7, flat.f_82481_ * 1.2);
                t.f_19864_ = true;
            }
            // The particle spread in the first and third components is radius * 0.3, which is 3 at
            // the default radius of 10.
            SpellParticles.send(level, ParticleTypes.f_123812_,
                    at.f_82479_, at.f_82480_ + 1, at.f_82481_, 3, radius * 0.3, 0.5, radius * 0.3, 0);
            SpellMakerUtil.playSoundId(level, at, "minecraft:entity.generic.explode", 3f, 0.6f);
        });
    }
}
