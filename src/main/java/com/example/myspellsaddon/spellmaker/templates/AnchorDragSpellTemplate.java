/*
 * Drops a visual anchor on a ground point near enemies, then hauls it back toward the caster,
 * carrying enemies with it. cast spawns a SpellVisualProp 12 blocks above the point and moves it
 * down over 8 ticks with SpellFx.travel. On arrival it damages enemies within dropRadius and
 * schedules drag twelve ticks later. drag is a per-tick self-rescheduling loop that passes the
 * anchor position, a shared hooked list and a tick counter from call to call. Each step moves the
 * anchor horizontally toward the caster, snaps it to the ground, hooks new enemies within
 * hookWidth, and repositions every hooked enemy in a line behind it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code anchor_drag} — a falling anchor damages enemies where it lands, then is dragged along the
 * ground toward the caster, hooking enemies on its path and hauling them behind it.
 */
public class AnchorDragSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "anchor_drag"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Anchor Drag"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:anvil", "Anchor Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Drag Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20.0f, "Drop Range"),
                ParamDef.floatParam("dropDamage", 8.0f, "Drop Damage"),
                ParamDef.floatParam("dropRadius", 2.5f, "Drop Radius"),
                ParamDef.floatParam("dragSpeed", 0.45f, "Drag Speed (blocks/tick)"),
                ParamDef.floatParam("hookWidth", 1.6f, "Hook Width"),
                ParamDef.floatParam("dragDamage", 2.0f, "Drag Damage per Second")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 land = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 20.0f));
        SpellVisualProp prop = SpellVisualProp.spawn(
                level, land.m_82520_(0.0, 12.0, 0.0), values, "mainVisual", "minecraft:anvil", 600);

        // The prop travels from 12 blocks above to 0.3 above the landing point in 8 steps; the
        // per-step callback only places the prop. The completion callback's point is the centre
        // for drop damage and the starting position for drag.
        SpellFx.travel(level, null, land.m_82520_(0.0, 12.0, 0.0), land.m_82520_(0.0, 0.3, 0.0), 8,
                (at, ticks) -> prop.place(at, null), anchor -> {
            String school = values.getString("school", "irons_spellbooks:evocation");
            for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster, anchor,
                    values.getFloat("dropRadius", 2.5f))) {
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        values.getFloat("dropDamage", 8.0f), school, values);
            }
            SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.anvil.land", 1.5f, 0.6f);
            SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.chain.break", 1.5f, 0.5f);
            // The new ArrayList becomes the hooked list shared by every later drag call. It is
            // only appended to, so an enemy stays hooked until the loop ends.
            DelayedTaskScheduler.schedule(
                    () -> drag(level, caster, values, prop, anchor, new ArrayList<>(), 0), 12);
        });
    }

    private void drag(ServerLevel level, LivingEntity caster, ParamValues values,
                      SpellVisualProp prop, Vec3 anchor, List<LivingEntity> hooked, int ticks) {
        // Every exit path removes the prop. The counter cap allows at most 401 steps (ticks 0
        // through 400).
        if (!caster.m_6084_() || !prop.m_6084_() || ticks > 400) {
            prop.m_146870_();
            return;
        }
        Vec3 casterPos = caster.m_20182_();
        // The y difference is zeroed, so the arrival distance and the step direction are
        // horizontal only; height comes from groundSnap below.
        Vec3 toCaster = new Vec3(casterPos.f_82479_ - anchor.f_82479_, 0.0,
                casterPos.f_82481_ - anchor.f_82481_);
        // Drag speed has a floor of 0.1 blocks per step, so a 0 or negative setting still moves
        // the anchor.
        double step = Math.max(0.1, values.getFloat("dragSpeed", 0.45f));

        // Arrival is checked before moving, against a 2-block horizontal threshold.
        if (toCaster.m_82553_() <= 2.0) {
            // The anchor reaches the caster: everything still hooked is released with slowness.
            for (LivingEntity freed : hooked) {
                if (freed.m_6084_()) {
                    // Only hooked enemies that still pass m_6084_ get the effect, 30 ticks at
                    // amplifier 3, with the caster passed as its source.
                    freed.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 3), caster);
                }
            }
            SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.chain.fall", 1.5f, 0.8f);
            prop.m_146870_();
            return;
        }

        // The anchor moves step blocks along the horizontal direction, then groundSnap sets the
        // height. For a caster standing still 10 blocks away at a step of 0.45, the anchor needs
        // 18 steps to come within 2 blocks.
        Vec3 next = SpellMakerUtil.groundSnap(level, caster, anchor.m_82549_(toCaster.m_82541_().m_82490_(step)));
        // The prop is raised 0.3 above the snapped point, matching the landing height, and
        // oriented along toCaster.
        prop.place(next.m_82520_(0.0, 0.3, 0.0), toCaster);

        for (LivingEntity near : DrawnSpellUtil.enemiesNear(
                level, caster, next.m_82520_(0.0, 0.5, 0.0), values.getFloat("hookWidth", 1.6f))) {
            // The contains check keeps duplicates and repeated sounds out. Entries are never
            // removed, so an enemy that dies keeps its slot in the line.
            if (!hooked.contains(near)) {
                hooked.add(near);
                SpellMakerUtil.playSoundId(level, next, "minecraft:entity.fishing_bobber.retrieve", 1.0f, 0.6f);
            }
        }

        // Line hooked enemies up behind the anchor, each one a bit farther back.
        String school = values.getString("school", "irons_spellbooks:evocation");
        // This unit vector points away from the caster, scaled to 0.8 blocks.
        Vec3 dragHeading = toCaster.m_82541_().m_82490_(-0.8);
        for (int i = 0; i < hooked.size(); i++) {
            LivingEntity victim = hooked.get(i);
            if (!victim.m_6084_()) {
                continue;
            }
            // Enemy i sits 0.8 × (1 + 0.4i) blocks behind the anchor: 0.8, 1.12, then 1.44 blocks.
            // Skipped entries still use up their index, so their gaps remain.
            Vec3 drop = next.m_82549_(dragHeading.m_82490_(1.0 + i * 0.4));
            // The enemy takes the anchor's snapped height rather than the height of drop.
            victim.m_6021_(drop.f_82479_, next.f_82480_, drop.f_82481_);
            victim.m_20256_(Vec3.f_82478_);
            victim.f_19789_ = 0.0f;
            // Drag damage lands on ticks 0, 20, 40 and so on, so anyone hooked on the very first
            // step is hit at once.
            if (ticks % 20 == 0) {
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        values.getFloat("dragDamage", 2.0f), school, values);
            }
        }

        // Particles are sent on every other step and the chain sound on every eighth step.
        if (ticks % 2 == 0) {
            SpellParticles.send(level, SpellFx.particle(values, "particle", "minecraft:crit", ParticleTypes.f_123797_),
                    next.f_82479_, next.f_82480_ + 0.1, next.f_82481_, 2, 0.3, 0.0, 0.3, 0.02);
            SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123797_,
                    next.m_82520_(0.0, 0.5, 0.0), SpellMakerUtil.castOrigin(caster), 8);
        }
        if (ticks % 8 == 0) {
            SpellMakerUtil.playSoundId(level, next, "minecraft:block.chain.step", 1.0f, 0.6f);
        }
        // next becomes the anchor for the following call, and the same hooked list is passed
        // along.
        DelayedTaskScheduler.schedule(() -> drag(level, caster, values, prop, next, hooked, ticks + 1), 1);
    }
}
