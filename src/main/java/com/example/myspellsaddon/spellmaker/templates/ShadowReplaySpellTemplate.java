/*
 * Records the caster's position and look every tick and, after delayTicks, moves a shadow prop
 * along that recording one frame per tick, damaging living entities it touches. The frame queue,
 * the shadow and the per-target last-hit map are passed from one replayTick call to the next
 * through a task rescheduled every tick, so each cast keeps its own separate state. The run ends
 * when the tick reaches duration plus delay, when caster.m_6084_() is false or when
 * caster.m_9236_() is no longer this level; the shadow then gets m_146870_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ShadowReplaySpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "shadow_replay"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Shadow Replay"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:wither_skeleton_skull", "Shadow Visual"),
                ParamDef.particleParam("particle", "minecraft:squid_ink", "Shadow Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.intParam("delayTicks", 40, "How Far Behind the Shadow Follows (ticks)"),
                ParamDef.intParam("durationTicks", 160, "Replay Duration (ticks)"),
                ParamDef.floatParam("touchRadius", 1.5f, "Shadow Touch Radius"),
                ParamDef.floatParam("damage", 5.0f, "Touch Damage"),
                ParamDef.intParam("hitCooldownTicks", 15, "Ticks Before the Same Enemy Can Be Hit Again")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    /**
     * One recorded snapshot of the caster, replayed by the shadow exactly delay ticks later.
     */
    private record Frame(Vec3 pos, Vec3 look) {}

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Both values are clamped to at least 1 so the replay always has a delay and runs at least
        // one tick.
        int delay = Math.max(1, v.getInt("delayTicks", 40));
        int duration = Math.max(1, v.getInt("durationTicks", 160));
        SpellMakerUtil.playSoundId(level, caster.m_20182_(),
                "minecraft:entity.illusioner.mirror_move", 1.0f, 0.8f);
        // end is duration plus delay, so with defaults replayTick runs for ticks 0..199 and the
        // shadow moves during the last 160 of them.
        replayTick(level, caster, v, new ArrayDeque<>(), null,
                new HashMap<>(), 0, delay, duration + delay);
    }

    // Records the caster's position each tick; after the delay the shadow walks the recorded path
    private void replayTick(ServerLevel level, LivingEntity caster, ParamValues v,
                            Deque<Frame> frames, SpellVisualProp shadow,
                            Map<LivingEntity, Integer> lastHit, int tick, int delay, int end) {
        if (!caster.m_6084_() || caster.m_9236_() != level || tick >= end) {
            if (shadow != null) shadow.m_146870_();
            return;
        }
        // A frame is appended before any is polled, so after each poll the queue holds delay
        // frames and the polled frame is the one from tick - delay; at tick 40 with delay 40 it is
        // the tick 0 frame.
        frames.addLast(new Frame(caster.m_20182_(), caster.m_20154_()));
        if (tick >= delay && !frames.isEmpty()) {
            Frame frame = frames.pollFirst();
            // The shadow is spawned lazily on the first replay tick, with a lifetime covering the
            // remaining ticks plus 5; at tick 40 with end 200 that is 165.
            if (shadow == null) {
                shadow = SpellVisualProp.spawn(level, frame.pos().m_82520_(0.0, 0.8, 0.0), v,
                        "mainVisual", "minecraft:wither_skeleton_skull", end - tick + 5);
            }
            shadow.place(frame.pos().m_82520_(0.0, 0.8, 0.0), frame.look());
            ParticleOptions fx = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("particle", "minecraft:squid_ink"));
            // Trail particles appear only on even ticks.
            if (fx != null && tick % 2 == 0) {
                SpellParticles.send(level, fx, frame.pos().f_82479_, frame.pos().f_82480_ + 0.8, frame.pos().f_82481_,
                        2, 0.2, 0.4, 0.2, 0.0);
            }
            // These are re-read from v on every tick rather than cached at cast time.
            int hitCooldown = Math.max(1, v.getInt("hitCooldownTicks", 15));
            float damage = v.getFloat("damage", 5.0f);
            String school = v.getString("school", "irons_spellbooks:eldritch");
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level,
                    frame.pos().m_82520_(0.0, 0.8, 0.0), v.getFloat("touchRadius", 1.5f), caster)) {
                // lastHit stores the tick of each target's last hit; with cooldown 15, a target
                // hit at tick 50 is skipped until tick 65. The map lives only as long as this run.
                Integer previous = lastHit.get(target);
                if (previous != null && tick - previous < hitCooldown) continue;
                lastHit.put(target, tick);
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                if (fx != null) {
                    SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + 1.0,
                            target.m_20189_(), v, fx);
                }
            }
        }
        // shadow may have been assigned above, so the lambda needs this unchanging copy to pass
        // the current prop on to the next tick.
        SpellVisualProp nextShadow = shadow;
        DelayedTaskScheduler.schedule(() -> replayTick(level, caster, v,
                frames, nextShadow, lastHit, tick + 1, delay, end), 1);
    }
}
