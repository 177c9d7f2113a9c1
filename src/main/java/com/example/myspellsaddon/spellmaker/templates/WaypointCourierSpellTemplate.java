/*
 * Lets the caster plan a route by holding their aim still, then flies a visual courier along it.
 * planTick runs once a tick through DelayedTaskScheduler, sampling the aimed point and pinning it
 * as a waypoint after dwellTicks of steady aim; the same waypoints list is mutated and carried
 * into each call. When DrawnSpellUtil.finished reports the plan over, or the route is full, launch
 * builds a route from the caster plus the raised waypoints, spawns the courier prop and hands off
 * to flyTick. flyTick moves the courier a fixed step each tick, damaging non-allies along the way
 * once per flight and dealing a burst at every waypoint it reaches.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Drawn: pin a route of up to maxWaypoints by pausing at each spot, then launch a courier that flies the whole path — damaging anything along the way and dealing burst damage at every waypoint. Crouch to launch the route early.
 * - Params:
 *   - mainVisual: ResourceLocation — Courier visual (default item: ender_eye)
 *   - particle: ResourceLocation — En-route trail particle (default: portal)
 *   - range: float — Max waypoint distance
 *   - planTicks: int — Auto-launch cap
 *   - dwellTicks: int — Stillness required to pin
 *   - dwellRadius: float — Movement tolerance (anti-jitter)
 *   - maxWaypoints: int — Route length cap
 *   - speed: float — Courier speed
 *   - pathDamage: float — Damage to entities along the route
 *   - pathWidth: float — en-route hit radius
 *   - school: String — School
 *   - burstDamage: float — Arrival burst damage
 *   - burstRadius: float — Burst radius
 *   - From SpellMakerUtil.dotParams(false)
 *   - From SpellMakerUtil.particleSlotParams(1, "minecraft:portal")
 *   - From SpellMakerUtil.spellOnlyParams()
 */
public class WaypointCourierSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "waypoint_courier";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DRAWN;
    }

    @Override
    public String displayName() {
        return "Waypoint Courier";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:ender_eye", "Courier Visual"),
                ParamDef.particleParam("particle", "minecraft:portal", "Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 30f, "Max Waypoint Distance"),
                ParamDef.intParam("planTicks", 100, "Planning Time (ticks, crouch to launch early)"),
                ParamDef.intParam("dwellTicks", 10, "Ticks to Hold the Crosshair Still to Pin a Waypoint"),
                ParamDef.floatParam("dwellRadius", 1.2f, "How Still the Crosshair Must Stay"),
                ParamDef.intParam("maxWaypoints", 5, "Max Waypoints"),
                ParamDef.floatParam("speed", 1.2f, "Courier Speed (blocks/tick)"),
                ParamDef.floatParam("pathDamage", 6f, "Damage Along the Route"),
                ParamDef.floatParam("pathWidth", 1.0f, "Route Hit Width"),
                ParamDef.floatParam("burstDamage", 5f, "Burst Damage at Each Waypoint"),
                ParamDef.floatParam("burstRadius", 2.5f, "Burst Radius")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound-spell override handles the cast, no planning starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        int planTicks = Math.max(1, values.getInt("planTicks", 100));
        // The first candidate point is wherever the caster aims at cast time, so dwell counting
        // starts from there.
        Vec3 pinned = DrawnSpellUtil.lookPoint(level, caster, values.getFloat("range", 30f));
        planTick(level, caster, values, new ArrayList<>(), pinned, 0, 0, planTicks);
    }

    private void planTick(ServerLevel level, LivingEntity caster, ParamValues values,
                          List<Vec3> waypoints, Vec3 pinned, int dwell, int elapsed, int planTicks) {
        // maxWaypoints is floored at 1 and read again on every tick.
        int maxWaypoints = Math.max(1, values.getInt("maxWaypoints", 5));
        if (DrawnSpellUtil.finished(caster, elapsed, planTicks) || waypoints.size() >= maxWaypoints) {
            // Planning that ends with no pinned waypoints launches nothing.
            if (!waypoints.isEmpty()) launch(level, caster, values, waypoints);
            return;
        }

        Vec3 aim = DrawnSpellUtil.lookPoint(level, caster, values.getFloat("range", 30f));
        int newDwell = dwell;
        Vec3 newPinned = pinned;
        // Aim that drifts beyond dwellRadius from the candidate makes the aimed point the new
        // candidate and restarts the count.
        if (aim.m_82554_(pinned) > values.getFloat("dwellRadius", 1.2f)) {
            newPinned = aim;
            newDwell = 0;
        } else if (++newDwell >= Math.max(1, values.getInt("dwellTicks", 10))) {
            waypoints.add(pinned);
            // -1000 leaves the counter far below the threshold, so the same spot cannot be pinned
            // again until aim leaves dwellRadius and resets the count to 0.
            newDwell = -1000; // must move away before pinning again
            // Chime pitch climbs 0.15 per waypoint: 0.95 for the first and 1.1 for the second.
            SpellMakerUtil.playSoundId(level, pinned, "minecraft:block.note_block.chime", 1.0f, 0.8f + waypoints.size() * 0.15f);
        }

        // Pinned waypoints get a marker every fourth tick.
        for (int i = 0; i < waypoints.size(); i++) {
            Vec3 point = waypoints.get(i);
            if (elapsed % 4 == 0) {
                SpellParticles.send(level, ParticleTypes.f_123810_,
                        point.f_82479_, point.f_82480_ + 0.3, point.f_82481_, 2, 0.1, 0.3, 0.1, 0.0);
            }
        }
        // The candidate marker shows only while a count is building, so it is hidden right after a
        // pin and while the aim is moving.
        if (newDwell > 0 && elapsed % 2 == 0) {
            SpellParticles.send(level, ParticleTypes.f_123809_, newPinned.f_82479_, newPinned.f_82480_ + 0.3, newPinned.f_82481_,
                    3, 0.2, 0.2, 0.2, 0.2);
        }

        // Copies that are effectively final, as the lambda requires.
        Vec3 fNewPinned = newPinned;
        int fDwell = newDwell;
        DelayedTaskScheduler.schedule(() -> planTick(level, caster, values,
                waypoints, fNewPinned, fDwell, elapsed + 1, planTicks), 1);
    }

    private void launch(ServerLevel level, LivingEntity caster, ParamValues values, List<Vec3> waypoints) {
        // The route starts 0.3 below the point m_146892_ gives for the caster, and each waypoint
        // is lifted 0.8 before the courier flies to it.
        List<Vec3> route = new ArrayList<>();
        route.add(caster.m_146892_().m_82492_(0.0, 0.3, 0.0));
        for (Vec3 point : waypoints) route.add(point.m_82520_(0, 0.8, 0));

        double totalDistance = 0;
        for (int i = 1; i < route.size(); i++) totalDistance += route.get(i - 1).m_82554_(route.get(i));
        double speed = Math.max(0.2, values.getFloat("speed", 1.2f));
        // Prop lifetime covers the full route at the floored speed plus 20 ticks of slack: 24
        // blocks at 1.2 gives 20 + 20 = 40 ticks. flyTick stops if the prop is gone first.
        int maxTicks = (int) (totalDistance / speed) + 20;

        SpellVisualProp courier = SpellVisualProp.spawn(level, route.get(0), values,
                "mainVisual", "minecraft:ender_eye", maxTicks);
        SpellMakerUtil.playSoundId(level, route.get(0), "minecraft:entity.ender_eye.launch", 1.0f, 1.0f);
        // Flight starts at route[0] heading for index 1, with one empty hit set shared by the
        // whole flight.
        flyTick(level, caster, values, courier, route, 1, route.get(0), new HashSet<>());
    }

    private void flyTick(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp courier,
                         List<Vec3> route, int index, Vec3 previous, Set<LivingEntity> hitDuring) {
        // Ends after the last waypoint or once the prop is no longer alive, and the prop is
        // discarded either way.
        if (index >= route.size() || !courier.m_6084_()) {
            courier.m_146870_();
            return;
        }
        Vec3 target = route.get(index);
        double speed = Math.max(0.2, values.getFloat("speed", 1.2f));
        Vec3 toTarget = target.m_82546_(previous);
        // A step never overshoots: within one step of the target the courier snaps onto it,
        // otherwise it moves exactly speed blocks. From 3 blocks away at 1.2, the steps are 1.2,
        // 1.2, then a snap over the remaining 0.6, and leftover movement is not carried into the
        // next leg.
        boolean reached = toTarget.m_82553_() <= speed;
        Vec3 current = reached ? target : previous.m_82549_(toTarget.m_82541_().m_82490_(speed));
        courier.place(current, toTarget);

        String school = values.getString("school", "irons_spellbooks:ender");
        // Hits are swept along the segment moved this tick. hitDuring.add returns false for an
        // entity already in the set, so each victim takes path damage at most once per flight, and
        // allies are skipped.
        for (LivingEntity victim : SpellMakerUtil.gatherAlongLine(level, previous, current, caster, values.getFloat("pathWidth", 1.0f))) {
            if (DrawnSpellUtil.isAlly(caster, victim) || !hitDuring.add(victim)) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, victim, values.getFloat("pathDamage", 6f), school, values);
        }
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));
        if (particle != null) {
            SpellParticles.send(level, particle, current.f_82479_, current.f_82480_, current.f_82481_, 3, 0.1, 0.1, 0.1, 0.05);
        }

        final int nextIndex;
        if (reached) {
            // Burst damage hits every enemy near the waypoint on each arrival, so the same entity
            // can be hit at several waypoints; f_19802_ is zeroed on each victim first, just after
            // path damage may have hit it in this tick.
            for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster, target, values.getFloat("burstRadius", 2.5f))) {
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, values.getFloat("burstDamage", 5f), school, values);
            }
            SpellParticles.send(level, ParticleTypes.f_123789_,
                    target.f_82479_, target.f_82480_, target.f_82481_, 25, 0.6, 0.6, 0.6, 0.1);
            SpellMakerUtil.playSoundId(level, target, "minecraft:entity.enderman.teleport", 0.8f, 1.3f);
            // Move on to the next leg only on arrival; otherwise keep chasing the same waypoint
            // from the new position.
            nextIndex = index + 1;
        } else {
            nextIndex = index;
        }

        // current becomes the next tick's previous, which chains the segments together.
        DelayedTaskScheduler.schedule(() -> flyTick(level, caster, values, courier, route, nextIndex, current, hitDuring), 1);
    }
}
