/*
 * Runs a flail-like lantern for a set number of ticks. cast spawns the display prop at a point
 * ahead of the caster's eyes and starts a tick loop that reschedules itself one tick at a time.
 * Each tick eases the lantern toward a freshly computed anchor, takes its speed from how far it
 * moved, draws the chain every other tick, and damages nearby enemies in proportion to that speed.
 * The previous position and a per-target hit map are passed along from call to call. The loop ends
 * by removing the prop once DrawnSpellUtil reports the cast finished.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Tethered Lantern</b> — DRAWN. A lantern on a long chain anchored in
 * front of the caster; the chain swings and follows behind as you move like a
 * flail, and whatever it whips through takes hits — scaled by swing speed, so
 * a fast sweep hurts more than a gentle drift. The lantern is a
 * {@link SpellVisualProp}; the chain is drawn as particle lines. Each target is
 * re-hittable every {@code rehitTicks}, so circling an enemy keeps grinding them down.
 */
public class TetheredLanternSpellTemplate implements SpellMakerTemplate {
    @Override public String id()                 { return "tethered_lantern"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName()        { return "Tethered Lantern"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:soul_lantern", "Lantern Visual"),
                ParamDef.particleParam("particle", "minecraft:soul_fire_flame", "Rope / Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.intParam("durationTicks", 120, "Duration (ticks, crouch to drop early)"),
                ParamDef.floatParam("tetherLength", 6.0f, "Tether Length"),
                ParamDef.floatParam("follow", 0.35f, "Follow Speed (0-1, lower = heavier swing)"),
                ParamDef.floatParam("hitRadius", 1.3f, "Hit Radius"),
                ParamDef.floatParam("maxDamage", 12.0f, "Damage at Full Swing Speed"),
                ParamDef.floatParam("fullSpeed", 1.5f, "Swing Speed for Full Damage (blocks/tick)"),
                ParamDef.floatParam("minSpeed", 0.25f, "Minimum Swing Speed to Hit"),
                ParamDef.intParam("rehitTicks", 10, "Ticks Before the Same Target Can Be Hit Again"),
                ParamDef.intParam("igniteSeconds", 3, "Ignite Seconds (0 = none)")));
        l.addAll(SpellMakerUtil.dotParams(false));
        l.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul_fire_flame"));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    /**
     * Recomputed on every call from the caster's current eyes and look direction, so the anchor
     * moves and turns with them; tetherLength is the distance along the look, e.g. 6 blocks
     * straight ahead.
     */
    private static Vec3 anchor(LivingEntity caster, ParamValues v) {
        return caster.m_146892_().m_82549_(
                caster.m_20154_().m_82490_(v.getFloat("tetherLength", 6.0f)));
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Floored at 1 so a zero or negative setting still gives the loop a positive length.
        int duration = Math.max(1, v.getInt("durationTicks", 120));
        Vec3 a = anchor(caster, v);
        // duration + 10 is passed as the prop's lifetime argument, leaving slack beyond the loop's
        // own duration.
        SpellVisualProp lantern = SpellVisualProp.spawn(level, a, v, "mainVisual",
                "minecraft:soul_lantern", duration + 10);
        SpellMakerUtil.playSoundId(level, a, "minecraft:block.chain.place", 1.0f, 0.8f);
        // The first call gets prev equal to the anchor it just computed, so unless the caster
        // moves in between, tick 0 has zero speed and hits nothing; each cast gets its own fresh
        // hit map.
        tick(level, caster, v, lantern, a, new HashMap<>(), 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      SpellVisualProp lantern, Vec3 prev, Map<UUID, Integer> hitAt,
                      int tick, int duration) {
        if (DrawnSpellUtil.finished(caster, tick, duration)) {
            lantern.m_146870_();
            return;
        }
        // follow is clamped to 0.05..1 and is the fraction of the gap to the anchor closed each
        // tick: at 1 the lantern snaps to the anchor, at 0.05 it trails far behind, giving the
        // heavy swing.
        float follow = Math.max(0.05f, Math.min(1.0f, v.getFloat("follow", 0.35f)));
        Vec3 target = anchor(caster, v);
        Vec3 pos = prev.m_165921_(target, follow);
        // Velocity is the displacement over one tick, so speed is in blocks per tick, the same
        // unit as minSpeed and fullSpeed; e.g. 4 blocks from the anchor with follow 0.35 moves
        // 1.4, speed 1.4.
        Vec3 vel = pos.m_82546_(prev);
        double speed = vel.m_82553_();
        lantern.place(pos, vel);

        ParticleOptions trail = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:soul_fire_flame"));
        if (tick % 2 == 0) {
            // The chain: a particle line from just below the caster's eyes to the lantern, every other tick.
            SpellMakerUtil.spawnParticleLine(level, trail, caster.m_146892_().m_82492_(0.0, 0.4, 0.0), pos, 6);
        }
        // Below minSpeed nothing is hit, so a lantern resting against an enemy does no damage.
        if (speed >= v.getFloat("minSpeed", 0.25f)) {
            float ratio = Math.max(0.1f, v.getFloat("fullSpeed", 1.5f));
            // Damage rises linearly with speed and caps at fullSpeed: with defaults, speed 1.4
            // gives 12 × 1.4 / 1.5 = 11.2 and speed 3 gives 12; fullSpeed is floored at 0.1 so the
            // divisor stays positive.
            float damage = (float) (v.getFloat("maxDamage", 12.0f) * Math.min(1.0, speed / ratio));
            int rehit = Math.max(1, v.getInt("rehitTicks", 10));
            int igniteSeconds = v.getInt("igniteSeconds", 3);
            String school = v.getString("school", "irons_spellbooks:fire");
            for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, pos, v.getFloat("hitRadius", 1.3f))) {
                Integer last = hitAt.get(e.m_20148_());
                // A target hit on tick t is skipped until tick t + rehit, e.g. hit on 20 with
                // rehit 10 means again from 30.
                if (last != null && tick - last < rehit) continue;
                hitAt.put(e.m_20148_(), tick);
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, v);
                if (igniteSeconds > 0) e.m_20254_(igniteSeconds);
                // The push follows the lantern's direction of travel, 0.6 horizontally with a
                // fixed 0.25 upward.
                Vec3 dir = vel.m_82541_();
                e.m_5997_(dir.f_82479_ * 0.6, 0.25, dir.f_82481_ * 0.6);
                e.f_19864_ = true;
                SpellMakerUtil.playSoundId(level, pos, "minecraft:block.anvil.land", 0.5f, 1.6f);
            }
        }
        // Passing pos as the next prev and the same map carries velocity and hit timing into the
        // next tick.
        DelayedTaskScheduler.schedule(() ->
                tick(level, caster, v, lantern, pos, hitAt, tick + 1, duration), 1);
    }
}
