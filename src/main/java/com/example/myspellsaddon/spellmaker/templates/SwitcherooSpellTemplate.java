/*
 * Swaps the positions of the two enemies nearest a point the caster aims at, then damages, slows
 * and debuffs both. cast gets the aim point from DrawnSpellUtil, collects enemies within
 * searchRadius of it, and does nothing unless at least two are found. It records both positions
 * before moving either one. Then it applies the same damage and effects to each, and plays visuals
 * and sounds at both original spots.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The two enemies closest to where the caster aims swap places; both take
 * damage, are briefly disoriented and lose their current target.
 */
public class SwitcherooSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "switcheroo"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Switcheroo"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:ender_pearl", "Swap Flash Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("range", 32f, "Range"),
            ParamDef.floatParam("searchRadius", 10f, "How Far From the Crosshair to Find the Pair"),
            ParamDef.floatParam("damage", 4f, "Swap Damage"),
            ParamDef.intParam("disorientTicks", 80, "Disorient Duration (ticks)")
        ));
        // Damage-over-time options are appended, followed by a portal particle slot and the
        // bound-spell options.
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // Example: the defaults search within 10 blocks of an aim point found up to 32 blocks out.
        Vec3 aimPoint = DrawnSpellUtil.enemyAimPoint(level, caster, p.getFloat("range", 32f));
        List<LivingEntity> nearby = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, aimPoint,
                p.getFloat("searchRadius", 10f)));
        // Fewer than two candidates means no swap, no damage and no visuals.
        if (nearby.size() < 2) return;

        // The sort puts the smallest m_20238_ value from the aim point first, so a and b are the
        // two nearest candidates.
        nearby.sort(Comparator.comparingDouble(e -> e.m_20238_(aimPoint)));
        LivingEntity a = nearby.get(0);
        LivingEntity b = nearby.get(1);

        // Both positions are captured before either move. Without this, b would be sent to the
        // spot a had just moved into.
        Vec3 posA = a.m_20182_();
        Vec3 posB = b.m_20182_();
        a.m_6021_(posB.f_82479_, posB.f_82480_, posB.f_82481_);
        b.m_6021_(posA.f_82479_, posA.f_82480_, posA.f_82481_);

        int disorientTicks = Math.max(1, p.getInt("disorientTicks", 80));
        String school = p.getString("school", "irons_spellbooks:ender");
        for (LivingEntity swapped : List.of(a, b)) {
            swapped.m_20256_(Vec3.f_82478_);
            swapped.f_19864_ = true;
            // The same field the sweep templates set to zero before each hit, set here just before
            // the swap damage.
            swapped.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, swapped,
                    p.getFloat("damage", 4f), school, p);
            // The first effect lasts disorientTicks at amplifier 0. The second lasts half as long
            // at amplifier 1; for example 80 gives 40.
            swapped.m_7292_(new MobEffectInstance(MobEffects.f_19604_, disorientTicks, 0));
            swapped.m_7292_(new MobEffectInstance(MobEffects.f_19597_, disorientTicks / 2, 1));
            // Only Mob instances have their target cleared; other living entities keep theirs.
            if (swapped instanceof Mob mob) mob.m_6710_(null);
        }

        // The visuals use the original positions, each now held by the other enemy, so both
        // arrival points get a flash.
        for (Vec3 pos : List.of(posA, posB)) {
            SpellVisualProp.spawn(level, pos.m_82520_(0, 1, 0), p,
                    "mainVisual", "minecraft:ender_pearl", 10);
            SpellParticles.send(level, ParticleTypes.f_123760_, pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_, 30, 0.4, 0.6, 0.4, 0.4);
        }
        SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123789_, posA.m_82520_(0, 1, 0), posB.m_82520_(0, 1, 0), 16);
        // The two sounds share a volume but use different pitches, 1.2 and 0.9, one at each end of
        // the swap.
        SpellMakerUtil.playSoundId(level, posA, "minecraft:entity.enderman.teleport", 1f, 1.2f);
        SpellMakerUtil.playSoundId(level, posB, "minecraft:entity.enderman.teleport", 1f, 0.9f);
    }
}
