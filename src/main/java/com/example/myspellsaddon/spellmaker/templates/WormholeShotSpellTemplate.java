/*
 * Casts a two-portal trick shot: it picks the enemy nearest the aim point, places an exit portal
 * behind that enemy (or high above the aimed ground when there is none), and keeps both portal
 * rings drawn for a short time. A visual prop first flies from the cast origin into an entry
 * portal just ahead of the caster. Its arrival callback spawns a second prop at the exit portal
 * and sends it at the target, and that prop's impact callback deals the damage. The target and
 * both portal positions are fixed at cast time and captured by the nested callbacks, but the
 * target's position is read again when the shot emerges.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Fires a slow shot that leaves one portal and emerges from a second portal. */
public class WormholeShotSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wormhole_shot"; }

    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }

    @Override public String displayName() { return "Wormhole Shot"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ender_pearl", "Shot Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 32.0f, "Range"),
                ParamDef.floatParam("damage", 8.0f, "Damage"),
                ParamDef.floatParam("backstabMultiplier", 2.0f, "Damage Multiplier Through the Back"),
                ParamDef.floatParam("impactRadius", 1.5f, "Impact Radius")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    /**
     * Draws one portal ring of 20 particles, spaced 18 degrees apart on a 0.9-block circle centred
     * on center and lying across direction, so the ring faces along the shot's path; each particle
     * is sent singly with zero spread and speed.
     */
    private static void portalRing(ServerLevel level, Vec3 center, Vec3 direction) {
        Vec3 axis = direction.m_82541_();
        // When the axis is nearly vertical (y component above 0.9), the fixed x axis replaces the
        // up vector as the helper, so the ring's plane is not built from two nearly parallel
        // vectors.
        Vec3 r = Math.abs(axis.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).m_82537_(axis).m_82541_();
        Vec3 u = axis.m_82537_(r).m_82541_();
        for (int i = 0; i < 20; i++) {
            double a = Math.PI * 2 * i / 20.0;
            Vec3 p = center.m_82549_(r.m_82490_(Math.cos(a) * 0.9)).m_82549_(u.m_82490_(Math.sin(a) * 0.9));
            SpellParticles.send(level, ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A true result from the bound-spell override takes over the whole cast, and nothing below
        // runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 dir = caster.m_20154_();
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // The entry portal sits 2 blocks from the cast origin along dir, so the first flight is
        // short.
        Vec3 entry = origin.m_82549_(dir.m_82490_(2.0));
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, p.getFloat("range", 32.0f));
        // The target is the enemy within 6 blocks of the aim point that lies closest to it, or
        // null when there is none, which selects the fallback exit below.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 6.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        Vec3 exit;
        Vec3 exitDirection;
        if (target != null) {
            Vec3 behind = Vec3.m_82498_(0, target.m_6080_());
            // The exit portal is 2.2 blocks from the target's 60%-height point, offset against the
            // vector built from its m_6080_ rotation. exitDirection points from the portal back at
            // that point, so the ring faces the target.
            exit = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0).m_82546_(behind.m_82490_(2.2));
            exitDirection = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0).m_82546_(exit).m_82541_();
        } else {
            // With no target, the exit hangs 8 blocks above the ground-snapped aim point and faces
            // straight down.
            exit = SpellMakerUtil.groundSnap(level, caster, aim).m_82520_(0, 8, 0);
            exitDirection = new Vec3(0, -1, 0);
        }

        Vec3 portalAtExit = exit;
        Vec3 exitAxis = exitDirection;
        // Schedules seven redraws of both rings at delays 0, 2, 4 and so on up to 12, so the
        // portals stay visible while the shot travels.
        for (int i = 0; i < 14; i += 2) {
            DelayedTaskScheduler.schedule(() -> { portalRing(level, entry, dir); portalRing(level, portalAtExit, exitAxis); }, i);
        }
        SpellMakerUtil.playSoundId(level, entry, "minecraft:block.end_portal_frame.fill", 1.0f, 1.2f);

        // The first prop lives 40 ticks; SpellFx.travel carries it from origin to entry and runs
        // the callback on arrival.
        SpellVisualProp shot = SpellVisualProp.spawn(level, origin, p, "mainVisual", "minecraft:ender_pearl", 40);
        SpellFx.travel(level, shot, origin, entry, 4, null, arrived -> {
            SpellMakerUtil.playSoundId(level, portalAtExit, "minecraft:entity.enderman.teleport", 1.0f, 1.4f);
            // The emerging shot heads for the target's current 60%-height point. With no target it
            // heads for the ground found from 7 blocks below the portal, which is 1 block above
            // the ground the portal was raised from.
            Vec3 exitTarget = target != null
                    ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0)
                    : SpellMakerUtil.groundSnap(level, caster, portalAtExit.m_82492_(0, 7, 0));
            SpellVisualProp transformed = SpellVisualProp.spawn(level, portalAtExit, p, "mainVisual", "minecraft:ender_pearl", 30);
            SpellFx.travel(level, transformed, portalAtExit, exitTarget, 5, null, impacted -> {
                String school = p.getString("school", "irons_spellbooks:ender");
                float damage = p.getFloat("damage", 8.0f);
                // Only a target still alive at impact takes the multiplied hit, e.g. 8 damage x
                // 2.0 = 16 with the defaults; f_19802_ is cleared first.
                if (target != null && target.m_6084_()) {
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage * p.getFloat("backstabMultiplier", 2.0f), school, p);
                }
                // Other enemies within impactRadius of the impact point take the base damage; the
                // target is skipped so it is not hit twice.
                for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, impacted, p.getFloat("impactRadius", 1.5f))) {
                    if (e != target) { e.f_19802_ = 0; SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p); }
                }
                SpellParticles.send(level, ParticleTypes.f_123760_, impacted.f_82479_, impacted.f_82480_, impacted.f_82481_, 30, 0.3, 0.3, 0.3, 0.5);
            });
        });
    }
}
