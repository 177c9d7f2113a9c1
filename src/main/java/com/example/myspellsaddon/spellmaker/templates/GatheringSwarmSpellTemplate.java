/*
 * Runs a hold-to-cast swarm stored per caster in a shared map. Each cast call during a hold adds
 * members up to a cap. The first call also starts an orbit loop that runs every tick, placing
 * members in a spinning ring and brushing enemies for damage. When the hold ends, HoldTracker
 * calls launch. Launch takes the list out of the map, which also stops the orbit loop, and sends
 * each member along an arc to a target, dealing damage when it arrives.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** "Gathering Swarm" (Hold, Release to Launch): each pulse held adds visual props to a swarm
 * circling the caster, which brushes nearby enemies for light damage. Release launches them:
 * each member arcs to one of the nearest targets and deals damage on arrival. */
public class GatheringSwarmSpellTemplate implements SpellMakerTemplate {
    /**
     * Maps each caster's UUID to their live member list. The list object also acts as the orbit
     * loop's identity check.
     */
    private static final Map<UUID, List<SpellVisualProp>> SWARMS = new HashMap<>();

    @Override
    public String id() {
        return "gathering_swarm";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.HOLD_TO_CAST;
    }

    @Override
    public String displayName() {
        return "Gathering Swarm (Hold, Release to Launch)";
    }

    @Override
    public CastType castType() {
        return CastType.CONTINUOUS;
    }

    @Override
    public int maxHoldTicks() {
        return 240;
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:honeycomb", "Swarm Member Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("perPulse", 2, "Members Added per Pulse"),
                ParamDef.intParam("maxSwarm", 20, "Max Swarm Size"),
                ParamDef.floatParam("orbitRadius", 2.2f, "Circling Radius"),
                ParamDef.floatParam("brushDamage", 1f, "Damage to Enemies Touching the Swarm"),
                ParamDef.floatParam("searchRadius", 20f, "Launch Target Radius"),
                ParamDef.floatParam("diveDamage", 4f, "Damage per Member on Arrival")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:falling_honey"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        UUID casterId = caster.m_20148_();
        // Only the release callback matters here. Its tick argument is ignored by launch.
        HoldTracker.pulse(caster, id(), 15, tick -> launch(level, caster, p));

        List<SpellVisualProp> swarm = SWARMS.get(casterId);
        // started is true only when no list is stored, so one orbit loop runs per swarm rather
        // than one per pulse.
        boolean started = swarm == null;
        if (swarm == null) {
            swarm = new ArrayList<>();
            SWARMS.put(casterId, swarm);
        }
        int cap = Math.max(1, p.getInt("maxSwarm", 20));
        int add = Math.max(1, p.getInt("perPulse", 2));
        // Each call adds up to perPulse members while below the cap. With defaults 2 and 20 the
        // swarm is full after 10 pulses, and later pulses add nothing. Each member's lifetime is
        // 340 ticks.
        for (int i = 0; i < add && swarm.size() < cap; i++) {
            swarm.add(SpellVisualProp.spawn(level, caster.m_20182_().m_82520_(0, 1, 0), p,
                    "mainVisual", "minecraft:honeycomb", maxHoldTicks() + 100));
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.bee.loop_aggressive", 0.6f, 1f);
        if (started) {
            orbit(level, caster, p, swarm, new HashMap<>(), 0);
        }
    }

    private void orbit(ServerLevel level, LivingEntity caster, ParamValues p,
                       List<SpellVisualProp> swarm, Map<UUID, Integer> touchCooldown, int tick) {
        // Compared by reference: once launch removes the list, or a new list replaces it, the old
        // loop stops.
        if (SWARMS.get(caster.m_20148_()) != swarm) return;
        // If the caster fails the m_6084_ check, m_146870_ is called on every member and the entry
        // is dropped, so a later launch finds nothing and returns.
        if (!caster.m_6084_()) {
            swarm.forEach(SpellVisualProp::m_146870_);
            SWARMS.remove(caster.m_20148_());
            return;
        }
        double radius = p.getFloat("orbitRadius", 2.2f);
        Vec3 center = caster.m_20182_().m_82520_(0, 1.2, 0);
        for (int i = 0; i < swarm.size(); i++) {
            // Golden-angle spacing with a slow spin; the radius and height wobble per member.
            double angle = tick * 0.2 + i * 2.39996;
            // The ring radius wobbles between 0.7 and 1.0 of orbitRadius, so the default 2.2
            // ranges from 1.54 to 2.2. Height wobbles by ±0.7.
            double band = radius * (0.7 + 0.3 * Math.sin(i + tick * 0.07));
            Vec3 spot = center.m_82520_(Math.cos(angle) * band,
                    Math.sin(angle * 1.7 + i) * 0.7, Math.sin(angle) * band);
            // The vector (−sin, 0, cos) is tangent to the circle, giving each member a heading
            // along its path.
            swarm.get(i).place(spot, new Vec3(-Math.sin(angle), 0, Math.cos(angle)));
        }
        // Every 10 ticks, enemies within orbitRadius + 0.8 (3.0 by default) take brush damage.
        // touchCooldown records the last hit tick per enemy UUID and belongs to this loop only.
        if (tick % 10 == 0) {
            for (LivingEntity near : DrawnSpellUtil.enemiesNear(level, caster, center, radius + 0.8)) {
                Integer lastHit = touchCooldown.get(near.m_20148_());
                if (lastHit == null || tick - lastHit >= 10) {
                    touchCooldown.put(near.m_20148_(), tick);
                    near.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, near,
                            p.getFloat("brushDamage", 1f), p.getString("school", "irons_spellbooks:nature"), p);
                }
            }
        }
        // The loop reschedules itself one tick later, carrying the same list and cooldown map.
        DelayedTaskScheduler.schedule(() -> orbit(level, caster, p, swarm, touchCooldown, tick + 1), 1);
    }

    private void launch(ServerLevel level, LivingEntity caster, ParamValues p) {
        // Removing the entry here ends the orbit loop at its next run, since the map no longer
        // holds this list.
        List<SpellVisualProp> swarm = SWARMS.remove(caster.m_20148_());
        if (swarm == null) return;
        List<LivingEntity> targets = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), p.getFloat("searchRadius", 20f)));
        // Targets are sorted ascending by m_20280_ against the caster, so index 0 is the first in
        // round-robin order.
        targets.sort((a, b) -> Double.compare(a.m_20280_(caster), b.m_20280_(caster)));
        // With no targets in range, m_146870_ is called on every member and no damage is dealt.
        if (targets.isEmpty()) {
            swarm.forEach(SpellVisualProp::m_146870_);
            return;
        }
        String school = p.getString("school", "irons_spellbooks:nature");
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.bee.sting", 1.2f, 0.8f);
        for (int i = 0; i < swarm.size(); i++) {
            SpellVisualProp member = swarm.get(i);
            // Members are spread round-robin over the targets, nearest first.
            LivingEntity target = targets.get(i % targets.size());
            Vec3 from = member.m_20182_();
            Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            // Arcs aim at half the target's m_20206_ height. They take max(4, distance / 1.1)
            // steps, so 11 blocks gives 10 steps and 3 blocks gives the minimum of 4.
            SpellFx.arc(level, member, from, aim, Math.max(4, (int) (from.m_82554_(aim) / 1.1)), 1.0,
                    null, hit -> {
                // Damage lands only if the target still passes the m_6084_ check when the member
                // arrives. One target can take a hit from each member assigned to it.
                if (target.m_6084_()) {
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, target,
                            p.getFloat("diveDamage", 4f), school, p);
                }
            });
        }
    }
}
