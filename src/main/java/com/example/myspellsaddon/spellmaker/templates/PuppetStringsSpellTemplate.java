/*
 * Puppet Strings spell template: the cast picks an anchor with DrawnSpellUtil.enemyFeetPoint,
 * tethers each entity gathered within catchRadius of it, and starts a per-tick loop that pulls
 * those entities toward the anchor. Three UUID-keyed collections are created once in cast and
 * shared by every scheduled tick call: the tethered set, each entity's distance drawn toward the
 * anchor since its last hit, and its position on the previous tick. Every damageIntervalTicks the
 * accumulated drag becomes extra damage and is reset. Only entities caught at cast time are ever
 * affected.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tethers all targets near an aim point; they get reeled in toward the anchor over time,
 * building up drag-based damage.
 */
public class PuppetStringsSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "puppet_strings"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Puppet Strings"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("stringParticle", "minecraft:end_rod", "String Particle"),
                ParamDef.particleParam("anchorParticle", "minecraft:witch", "Anchor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range for the Anchor"),
                ParamDef.floatParam("catchRadius", 6f, "Initial Tether Catch Radius"),
                ParamDef.floatParam("reelStrength", 0.3f, "Reel-In Force Per Tick"),
                ParamDef.intParam("durationTicks", 80, "Tether Duration (ticks)"),
                ParamDef.intParam("damageIntervalTicks", 10, "Damage Tick Interval"),
                ParamDef.floatParam("baseDamage", 2f, "Base Damage Per Interval"),
                ParamDef.floatParam("dragScale", 3f, "Extra Damage Per Block Dragged"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        net.minecraft.world.phys.Vec3 anchor = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("aimRange", 18f));
        float catchRadius = params.getFloat("catchRadius", 6f);

        Set<UUID> tethered = new HashSet<>();
        Map<UUID, Double> dragged = new HashMap<>();
        Map<UUID, net.minecraft.world.phys.Vec3> lastPos = new HashMap<>();

        // Drag starts at zero, and the current position is the baseline for the first tick's
        // movement.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, anchor, catchRadius, caster)) {
            tethered.add(t.m_20148_());
            dragged.put(t.m_20148_(), 0.0);
            lastPos.put(t.m_20148_(), t.m_20182_());
        }
        // With nothing caught, no loop is started.
        if (tethered.isEmpty()) return;

        tick(level, caster, params, anchor, tethered, dragged, lastPos,
                0, Math.max(1, params.getInt("durationTicks", 80)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      net.minecraft.world.phys.Vec3 anchor, Set<UUID> tethered,
                      Map<UUID, Double> dragged, Map<UUID, net.minecraft.world.phys.Vec3> lastPos,
                      int tick, int total) {
        // Stops when the caster fails the m_6084_ check or the duration is used up; tick runs from
        // 0 to total minus 1, one call per tick.
        if (!caster.m_6084_() || tick >= total || tethered.isEmpty()) return;

        float reelStrength = params.getFloat("reelStrength", 0.3f);
        int damageInterval = Math.max(1, params.getInt("damageIntervalTicks", 10));
        float baseDamage = params.getFloat("baseDamage", 2f);
        float dragScale = params.getFloat("dragScale", 3f);
        String school = params.getString("school", "irons_spellbooks:evocation");

        ParticleOptions stringParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("stringParticle", "minecraft:end_rod"));
        ParticleOptions anchorParticle = SpellMakerUtil.resolveParticle(params.getResourceLocation("anchorParticle", "minecraft:witch"));

        if (anchorParticle != null) {
            SpellParticles.send(level, anchorParticle, anchor.f_82479_, anchor.f_82480_ + 0.3, anchor.f_82481_, 3, 0.1, 0.1, 0.1, 0.01);
        }

        // Tick 0 never deals damage, so the first hit comes after a full interval: with 80 ticks
        // and interval 10, damage lands on ticks 10 through 70, seven times.
        boolean damageTick = tick > 0 && tick % damageInterval == 0;

        // A fixed 40-block cube around the anchor is searched; a tethered entity outside it is
        // skipped that tick but keeps its tether and its lastPos, and is handled again once back
        // inside.
        List<LivingEntity> tetheredEntities = level.m_6443_(LivingEntity.class,
                new AABB(anchor.f_82479_ - 40, anchor.f_82480_ - 40, anchor.f_82481_ - 40,
                        anchor.f_82479_ + 40, anchor.f_82480_ + 40, anchor.f_82481_ + 40),
                e -> e != caster && e.m_6084_() && tethered.contains(e.m_20148_()));

        for (LivingEntity entity : tetheredEntities) {
            net.minecraft.world.phys.Vec3 prev = lastPos.getOrDefault(entity.m_20148_(), entity.m_20182_());
            // Only progress toward the anchor counts: going from 5.0 to 4.6 blocks away adds 0.4,
            // while moving away adds nothing rather than subtracting; the pull and the entity's
            // own walking both count.
            double movedTowardAnchor = prev.m_82554_(anchor) - entity.m_20182_().m_82554_(anchor);
            dragged.merge(entity.m_20148_(), Math.max(0.0, movedTowardAnchor), Double::sum);
            // Moving the baseline every tick makes each tick measure only that tick's movement.
            lastPos.put(entity.m_20148_(), entity.m_20182_());

            // Reel the entity toward the anchor.
            net.minecraft.world.phys.Vec3 toAnchor = anchor.m_82546_(entity.m_20182_());
            // Below the 0.36 threshold no pull is added, which avoids normalizing a near-zero
            // vector for an entity already at the anchor.
            if (toAnchor.m_82556_() > 0.36) {
                net.minecraft.world.phys.Vec3 pull = toAnchor.m_82541_().m_82490_(reelStrength);
                // The pull is added to the current velocity, with its vertical part scaled by 0.4:
                // at reelStrength 0.3 straight up, 0.12 is added per tick.
                entity.m_20256_(entity.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_ * 0.4, pull.f_82481_));
                entity.f_19864_ = true;
            }

            if (stringParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, stringParticle, anchor,
                        entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.5, 0), 8);
            }

            if (damageTick) {
                // Damage is base plus dragScale per block dragged since the last hit: 2 blocks
                // with the defaults gives 2 + 3 × 2 = 8; resetting to zero afterwards keeps drag
                // from being counted twice.
                float damage = baseDamage + dragScale * dragged.getOrDefault(entity.m_20148_(), 0.0).floatValue();
                SpellMakerUtil.applyDamage(level, caster, caster, entity, damage, school, params);
                dragged.put(entity.m_20148_(), 0.0);
            }
        }

        DelayedTaskScheduler.schedule(() ->
                tick(level, caster, params, anchor, tethered, dragged, lastPos, tick + 1, total), 1);
    }
}
