/*
 * Implements a continuous spell that builds charge while held and fires a lance along the look
 * line. Each cast call goes through HoldTracker.pulse with the template id and a 15-tick interval,
 * passing a callback that fires with the charge clamped to maxCharge. The returned count drives a
 * slow effect, a shrinking particle ring and a rising pitch. fire scales damage and width linearly
 * with charge, sends a visual prop travelling to the aimed point, draws a spark line and damages
 * every entity SpellFx.line returns.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Charged Lance: holding builds charge levels; the lance then fires along the look line, with damage and width growing per charge level. */
public class ChargedLanceSpellTemplate implements SpellMakerTemplate {
    /**
     * Interval passed to HoldTracker.pulse; the slow effect lasts one tick less.
     */
    private static final int FIRE_INTERVAL = 15;

    @Override public String id() { return "charged_lance"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Charged Lance (Hold, Release to Fire)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:trident", "Lance Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 36f, "Range"),
                ParamDef.intParam("maxCharge", 8, "Max Charge Levels (one per ~half second held)"),
                ParamDef.floatParam("baseDamage", 4f, "Damage at No Charge"),
                ParamDef.floatParam("damagePerCharge", 4f, "Extra Damage per Charge Level"),
                ParamDef.floatParam("baseWidth", 0.4f, "Width at No Charge"),
                ParamDef.floatParam("widthPerCharge", 0.15f, "Extra Width per Charge Level")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // At least 1, which also keeps the ring-radius division below from dividing by zero.
        int max = Math.max(1, v.getInt("maxCharge", 8));
        // The count HoldTracker returns is clamped to max, so ring and pitch stop changing once
        // full charge is reached.
        int level2 = Math.min(HoldTracker.pulse(caster, id(), FIRE_INTERVAL, n -> fire(level, caster, v, Math.min(n, max))), max);
        // Slow the caster while charging; the ring tightens as the charge climbs.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, FIRE_INTERVAL - 1, 1, false, false));
        // Radius falls from 2.0 at no charge to 0.5 at full charge, and particle count grows by 3
        // per level; with max 8 and level 4 the ring has radius 1.25 and 20 particles.
        SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_175830_,
                caster.m_20182_().m_82520_(0, 1, 0), 2.0 - 1.5 * level2 / max, 8 + level2 * 3);
        // Pitch rises 0.15 per level, reaching 1.8 at level 8.
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.beacon.power_select", 0.5f, 0.6f + level2 * 0.15f);
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues v, int charge) {
        Vec3 eye = caster.m_146892_();
        Vec3 point = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 36f));
        // With defaults, charge 3 gives 4 + 3 × 4 = 16 damage and 0.4 + 3 × 0.15 = 0.85 width.
        float damage = v.getFloat("baseDamage", 4f) + charge * v.getFloat("damagePerCharge", 4f);
        double width = v.getFloat("baseWidth", 0.4f) + charge * v.getFloat("widthPerCharge", 0.15f);
        // Travel steps number one per 4 blocks of eye-to-point distance, at least 2, so a 36-block
        // shot takes 9.
        SpellFx.travel(level,
                SpellVisualProp.spawn(level, SpellMakerUtil.castOrigin(caster), v, "mainVisual", "minecraft:trident", 20),
                SpellMakerUtil.castOrigin(caster), point, Math.max(2, (int) (eye.m_82554_(point) / 4.0)), null, null);
        SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_175830_, SpellMakerUtil.castOrigin(caster), point, 20 + charge * 4);
        // Hits are gathered from the eye position, while the visuals start at the cast origin.
        for (LivingEntity hit : SpellFx.line(level, caster, eye, point, width)) {
            hit.f_19802_ = 0; // Clear the hit cooldown so the lance always lands.
            SpellMakerUtil.applyDamage(level, caster, caster, hit, damage,
                    v.getString("school", "irons_spellbooks:lightning"), v);
        }
        SpellMakerUtil.playSoundId(level, eye,
                charge >= 4 ? "minecraft:item.trident.thunder" : "minecraft:item.trident.throw", 1f, 1f);
    }
}
