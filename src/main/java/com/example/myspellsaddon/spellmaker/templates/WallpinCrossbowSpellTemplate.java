/*
 * Fires a crossbow bolt. cast picks the entity on the aim line nearest the cast origin and moves a
 * bolt prop to it with SpellFx.travel. On arrival, a target that passes the check is damaged,
 * shoved along the bolt direction and handed to watch, which follows it one tick at a time. If the
 * field watch tests on the target becomes true within the pin window, pin deals wall damage and
 * hold keeps the target at an anchor for pinTicks. The bolt prop is removed on every path: no
 * target on arrival, the target failing the check, the window running out, or the hold ending.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A crossbow bolt that hits the first entity along the aim line and shoves it
 * in the bolt's direction. If the target runs into a wall within the pin
 * window, it takes wall impact damage and is held in place for a while.
 */
public class WallpinCrossbowSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wallpin_crossbow"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Wallpin Crossbow"; }

    @Override
    public List<ParamDef> params() {
        // The template's own parameters come first, followed by the shared DoT group, one particle
        // slot and the spell-only group.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:arrow", "Bolt Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 32f, "Range"),
                ParamDef.floatParam("damage", 8f, "Bolt Damage"),
                ParamDef.floatParam("shove", 1.8f, "Shove Strength"),
                ParamDef.intParam("pinWindow", 12, "Pin Window (ticks)"),
                ParamDef.floatParam("pinDamage", 8f, "Wall Impact Damage"),
                ParamDef.intParam("pinTicks", 60, "Pinned For (ticks)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        Vec3 impact = DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 32f));
        // The line starts at the caster's eye position with a thickness of 0.6, but candidates are
        // ranked by distance from the cast origin.
        LivingEntity target = SpellFx.line(level, caster, caster.m_146892_(), impact, 0.6).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(from))).orElse(null);
        // dir points from the cast origin toward the look point, not toward the target; the shove,
        // the bolt facing and its offset behind the target all use it.
        Vec3 dir = impact.m_82546_(from).m_82541_();
        // A target is struck at half its height; with no target, the bolt flies to the look point
        // and is removed on arrival.
        Vec3 stuckAt = target != null ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0) : impact;
        SpellVisualProp bolt = SpellVisualProp.spawn(level, from, v, "mainVisual", "minecraft:arrow", 200);
        SpellMakerUtil.playSoundId(level, from, "minecraft:item.crossbow.shoot", 1.5f, 0.7f);
        // Uses one step per 2.5 blocks, with at least one: a 20-block flight takes 8 steps.
        SpellFx.travel(level, null, from, stuckAt,
                Math.max(1, (int) (from.m_82554_(stuckAt) / 2.5)),
                (p, i) -> bolt.place(p, dir),
                hit -> {
                    if (target != null && target.m_6084_()) {
                        // This field is set to 0 right before applyDamage, as pin also does before
                        // its own damage.
                        target.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, target,
                                v.getFloat("damage", 8f), v.getString("school", "irons_spellbooks:evocation"), v);
                        double shove = v.getFloat("shove", 1.8f);
                        // The shove is horizontal along dir, scaled by shove, with a fixed 0.15
                        // upward; dir (0.6,0,0.8) and the default 1.8 give (1.08,0.15,1.44).
                        target.m_20334_(dir.f_82479_ * shove, 0.15, dir.f_82481_ * shove);
                        target.f_19864_ = true;
                        SpellMakerUtil.playSoundId(level, hit, "minecraft:entity.arrow.hit", 1.2f, 0.6f);
                        watch(level, caster, v, bolt, target, dir, 0);
                    } else {
                        bolt.m_146870_();
                    }
                });
    }

    /** The bolt rides along with the shoved target; if the target hits a wall
     *  within the pin window it gets pinned, otherwise the bolt vanishes. */
    private void watch(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp bolt,
                       LivingEntity t, Vec3 dir, int ticks) {
        if (!t.m_6084_()) { bolt.m_146870_(); return; }
        // The bolt is placed 0.4 behind the target's middle along dir, so it stays at the entry
        // side while the target moves.
        bolt.place(t.m_20182_().m_82520_(0, t.m_20206_() * 0.5, 0).m_82549_(dir.m_82490_(-0.4)), dir);
        if (t.f_19862_) {
            pin(level, caster, v, bolt, t, dir);
            return;
        }
        // This check comes after the flag test, so contact on the last tick still pins. With the
        // default of 12, watch checks on ticks 0 through 12, 13 times in all.
        if (ticks >= Math.max(1, v.getInt("pinWindow", 12))) {
            bolt.m_146870_();
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> watch(level, caster, v, bolt, t, dir, ticks + 1), 1);
    }

    private void pin(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp bolt,
                     LivingEntity t, Vec3 dir) {
        // The anchor is the target's position at the moment of impact; hold returns it there every
        // tick.
        Vec3 anchor = t.m_20182_();
        // The wall impact deals its own damage on top of the bolt hit.
        t.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, t, v.getFloat("pinDamage", 8f),
                v.getString("school", "irons_spellbooks:evocation"), v);
        Vec3 impact = anchor.m_82520_(0, t.m_20206_() * 0.5, 0);
        SpellMakerUtil.sendParticleBurst(level, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                v, SpellFx.particle(v, "particle", "minecraft:crit", ParticleTypes.f_123797_));
        SpellMakerUtil.playSoundId(level, impact, "minecraft:item.trident.hit_ground", 1.5f, 0.6f);
        // pinTicks is raised to at least 1, so a pin always holds for at least two ticks.
        hold(level, t, bolt, anchor, dir, 0, Math.max(1, v.getInt("pinTicks", 60)));
    }

    /** Keeps the target at the anchor each tick until the pin runs out or it dies, then removes the bolt. */
    private void hold(ServerLevel level, LivingEntity t, SpellVisualProp bolt,
                      Vec3 anchor, Vec3 dir, int held, int duration) {
        // Since the test is held > duration, hold runs duration+1 times: held 0 through 60 with
        // the default.
        if (!t.m_6084_() || held > duration) {
            bolt.m_146870_();
            return;
        }
        // The target is moved back to the anchor each tick, which undoes any movement since the
        // last tick.
        t.m_6021_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        t.m_20256_(Vec3.f_82478_);
        t.f_19864_ = true;
        bolt.place(anchor.m_82520_(0, t.m_20206_() * 0.5, 0).m_82549_(dir.m_82490_(-0.4)), dir);
        DelayedTaskScheduler.schedule(
                () -> hold(level, t, bolt, anchor, dir, held + 1, duration), 1);
    }
}
