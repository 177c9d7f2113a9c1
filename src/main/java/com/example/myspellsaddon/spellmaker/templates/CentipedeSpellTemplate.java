/*
 * Runs a ground-crawling creature built from visual props. cast spawns a head prop and a starting
 * stack of body-segment props in front of the caster, then runs tick, which reschedules itself
 * once per tick until the duration ends or the caster dies. Each tick steers the head toward the
 * nearest eligible enemy, or wobbles when there is none, and appends the new head position to a
 * trail list. Segments are placed on older trail samples, so the body follows the head's path. The
 * trail, the hit-cooldown map and the bitten set are created once in cast and shared by every
 * tick, and each newly bitten enemy adds one segment.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Unique: a multi-segment body that crawls across the ground, steering toward and snapping at the nearest hostile. */
public class CentipedeSpellTemplate implements SpellMakerTemplate {
    public String id() { return "centipede"; }
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    public String displayName() { return "Centipede"; }

    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:spider_eye", "Head Visual"),
                ParamDef.itemParam("segmentVisual", "minecraft:mud_bricks", "Body Segment Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("durationTicks", 240, "Duration (ticks)"),
                ParamDef.intParam("startSegments", 3, "Starting Body Segments"),
                ParamDef.intParam("maxSegments", 14, "Max Body Segments"),
                ParamDef.floatParam("speed", 0.35F, "Crawl Speed (blocks/tick)"),
                ParamDef.floatParam("turnRate", 0.15F, "Turn Rate"),
                ParamDef.floatParam("searchRadius", 16F, "Hunt Radius"),
                ParamDef.floatParam("biteDamage", 6F, "Head Bite Damage"),
                ParamDef.floatParam("bodyDamage", 2F, "Body Lash Damage")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Duration is clamped to at least 1 tick. Props live duration + 5 ticks, so they outlast
        // the loop, which discards them itself.
        int duration = Math.max(1, params.getInt("durationTicks", 240));
        Vec3 forward = SpellFx.flatForward(caster);
        // The start point is 1.5 blocks ahead along the flattened facing, raised 1 block and then
        // ground-snapped, the same way every later head step is placed.
        Vec3 head = SpellMakerUtil.groundSnap(level, caster, caster.m_20182_().m_82549_(forward.m_82490_(1.5)).m_82520_(0, 1, 0));
        SpellVisualProp headProp = SpellVisualProp.spawn(level, head, params, "mainVisual", "minecraft:spider_eye", duration + 5);
        List<SpellVisualProp> segments = new ArrayList<>();
        // A negative startSegments is clamped to 0. All starting segments spawn on the head and
        // spread out only once the trail holds enough samples.
        for (int i = 0; i < Math.max(0, params.getInt("startSegments", 3)); i++) {
            segments.add(SpellVisualProp.spawn(level, head, params, "segmentVisual", "minecraft:mud_bricks", duration + 5));
        }
        // The head leaves a trail of past positions that the body segments follow, spaced apart.
        List<Vec3> trail = new ArrayList<>();
        trail.add(head);
        SpellMakerUtil.playSoundId(level, head, "minecraft:entity.silverfish.ambient", 1F, 0.6F);
        // Tick 0 runs right away inside cast, and the caster's flat forward vector seeds the
        // heading.
        tick(level, caster, params, headProp, segments, trail, forward, new HashMap<>(), new HashSet<>(), 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp headProp,
                      List<SpellVisualProp> segments, List<Vec3> trail, Vec3 heading, Map<UUID, Integer> hitCooldown,
                      Set<LivingEntity> bitten, int tick, int duration) {
        // Every prop is discarded here, including segments added by bites, and nothing is
        // rescheduled, which ends the loop.
        if (tick >= duration || !caster.m_6084_()) {
            headProp.m_146870_();
            segments.forEach(Entity::m_146870_);
            return;
        }
        // The last trail element is always the current head, because cast seeds it and each tick
        // appends one.
        Vec3 head = trail.get(trail.size() - 1);
        // Bitten enemies are skipped unless their invulnerability timer is back to 0. This lets
        // the head move on while a fresh victim is still in its hurt window. The nearest remaining
        // enemy by squared distance wins.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, head, params.getFloat("searchRadius", 16F))
                .stream().filter(e -> !bitten.contains(e) || e.f_19802_ == 0)
                .min(Comparator.comparingDouble(e -> e.m_20238_(head))).orElse(null);
        Vec3 dir = heading;
        if (target != null) {
            Vec3 toward = new Vec3(target.m_20185_() - head.f_82479_, 0, target.m_20189_() - head.f_82481_);
            // Steering is horizontal only. The heading lerps toward the target by turnRate and is
            // renormalised, so at 0.15 it moves 15% of the way each tick. A target almost exactly
            // at the head leaves the heading unchanged, which avoids normalising a near-zero
            // vector.
            if (toward.m_82556_() > 1.0E-4) dir = heading.m_165921_(toward.m_82541_(), params.getFloat("turnRate", 0.15F)).m_82541_();
        } else {
            // No target: wander in a gentle sine wobble.
            double wobble = Math.sin(tick * 0.2) * 0.1;
            // Adds the heading rotated 90° times wobble (at most ±0.1) and renormalises. The path
            // weaves with a period of about 31 ticks (2π / 0.2).
            dir = new Vec3(heading.f_82479_ - heading.f_82481_ * wobble, 0, heading.f_82481_ + heading.f_82479_ * wobble).m_82541_();
        }
        Vec3 newHead = SpellMakerUtil.groundSnap(level, caster, head.m_82549_(dir.m_82490_(params.getFloat("speed", 0.35F))).m_82520_(0, 1, 0));
        trail.add(newHead);
        headProp.place(newHead.m_82520_(0, 0.2, 0), dir);
        // Body segments follow the trail at a fixed spacing of past samples.
        int spacing = 4;
        // Segment i reads the sample (i + 1) * 4 places behind the newest one, clamped to the
        // oldest. For example, with 20 samples segment 0 uses index 15 and segment 1 uses index
        // 11.
        for (int i = 0; i < segments.size(); i++) {
            int behind = Math.max(0, trail.size() - 1 - (i + 1) * spacing);
            Vec3 segPos = trail.get(behind);
            Vec3 ahead = trail.get(Math.min(trail.size() - 1, behind + 1));
            segments.get(i).place(segPos.m_82520_(0, 0.2, 0), ahead.m_82546_(segPos));
            // Enemies touching a body segment take the weaker lash damage.
            for (LivingEntity body : DrawnSpellUtil.enemiesNear(level, caster, segPos.m_82520_(0, 0.5, 0), 0.9)) {
                // Lashes and bites share one map of last-hit tick per UUID. A lash is skipped if
                // either kind of hit struck that entity within the last 15 ticks.
                if (hitCooldown.containsKey(body.m_20148_()) && tick - hitCooldown.get(body.m_20148_()) < 15) continue;
                hitCooldown.put(body.m_20148_(), tick);
                // Clearing the invulnerability timer lets this damage land even right after other
                // damage.
                body.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, body, params.getFloat("bodyDamage", 2F),
                        params.getString("school", "irons_spellbooks:nature"), params);
            }
        }
        // The trail keeps enough samples for the deepest possible segment plus a margin, dropping
        // the oldest from the front. For example, maxSegments 14 gives (14 + 2) * 4 + 4 = 68
        // samples.
        int trailCap = (params.getInt("maxSegments", 14) + 2) * spacing + 4;
        while (trail.size() > trailCap) trail.remove(0);
        // Head bite on contact.
        for (LivingEntity bite : DrawnSpellUtil.enemiesNear(level, caster, newHead.m_82520_(0, 0.5, 0), 1.1)) {
            // Bites have a shorter 10-tick window but use the same map, so a lash this tick also
            // blocks a bite this tick.
            if (hitCooldown.containsKey(bite.m_20148_()) && tick - hitCooldown.get(bite.m_20148_()) < 10) continue;
            hitCooldown.put(bite.m_20148_(), tick);
            bite.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, bite, params.getFloat("biteDamage", 6F),
                    params.getString("school", "irons_spellbooks:nature"), params);
            SpellParticles.send(level, ParticleTypes.f_123797_, bite.m_20185_(), bite.m_20186_() + 0.5, bite.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
            SpellMakerUtil.playSoundId(level, newHead, "minecraft:entity.spider.hurt", 0.8F, 1.4F);
            // Each new bite grows the body by one segment, up to the cap.
            if (bitten.add(bite) && segments.size() < Math.max(0, params.getInt("maxSegments", 14))) {
                // Set.add is false for an enemy already bitten, so only a first bite grows the
                // body. The new segment spawns at the head and lives for the remaining ticks + 5.
                segments.add(SpellVisualProp.spawn(level, newHead, params, "segmentVisual", "minecraft:mud_bricks", duration - tick + 5));
            }
        }
        // A final copy is needed because dir is reassigned above and cannot be captured by the
        // lambda.
        final Vec3 nextDir = dir;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, headProp, segments, trail, nextDir, hitCooldown,
                bitten, tick + 1, duration), 1);
    }
}
