/*
 * Marks up to maxTargets enemies around a point in front of the caster, records where each one
 * stands, and after a delay pulls each surviving mark back to that spot, with damage that grows
 * with how far it had moved. cast picks and trims the targets, then stores a start position and a
 * clock prop for each one in two maps keyed by m_20148_. It then drives tick, which reschedules
 * itself one step at a time through DelayedTaskScheduler until the rewind step runs once and the
 * chain ends.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RewindHexSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "rewind_hex";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CURSES;
    }

    @Override
    public String displayName() {
        return "Rewind Hex";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:clock", "Clock Visual"),
                ParamDef.particleParam("particle", "minecraft:reverse_portal", "Rewind Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 28.0f, "Cast Range"),
                ParamDef.floatParam("radius", 7.0f, "Mark Radius"),
                ParamDef.intParam("maxTargets", 6, "Max Targets"),
                ParamDef.intParam("rewindTicks", 60, "Rewind After (ticks)"),
                ParamDef.floatParam("baseDamage", 2.0f, "Base Damage"),
                ParamDef.floatParam("damagePerBlock", 1.5f, "Damage per Block Moved"),
                ParamDef.floatParam("maxDamage", 24.0f, "Max Damage")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A true result from the bound-spell override ends the cast here, so none of this
        // template's own effects run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("range", 28f));
        List<LivingEntity> targets = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, target, p.getFloat("radius", 7f)));
        // Sorting ascending by m_20238_ against the target point before truncating decides which
        // enemies survive the maxTargets cut.
        targets.sort(Comparator.comparingDouble(entity -> entity.m_20238_(target)));
        // Clamped to at least 1, so a maxTargets of 0 or a negative value still allows one target.
        int max = Math.max(1, p.getInt("maxTargets", 6));
        if (targets.size() > max) {
            targets = new ArrayList<>(targets.subList(0, max));
        }
        // Checked after trimming, so with no enemies in radius nothing is spawned or scheduled;
        // this also guarantees that tick can read targets.get(0).
        if (targets.isEmpty()) return;

        // Clamped to at least 10 steps, so a configured 3 becomes 10.
        int rewindTicks = Math.max(10, p.getInt("rewindTicks", 60));
        Map<UUID, Vec3> startPositions = new HashMap<>();
        Map<UUID, SpellVisualProp> visuals = new HashMap<>();
        for (LivingEntity victim : targets) {
            startPositions.put(victim.m_20148_(), victim.m_20182_());
            // Prop lifetime is rewindTicks + 10, longer than the tick chain, and the rewind step
            // also passes each prop to m_146870_.
            visuals.put(victim.m_20148_(), SpellVisualProp.spawn(level, victim.m_20182_().m_82520_(0.0, victim.m_20206_() + 0.8, 0.0),
                    p, "mainVisual", "minecraft:clock", rewindTicks + 10));
        }
        SpellMakerUtil.playSoundId(level, target, "minecraft:block.beacon.power_select", 1.2f, 1.6f);
        // Step 0 runs synchronously inside cast; every later step comes from the scheduler.
        tick(level, caster, p, targets, startPositions, visuals, 0, rewindTicks);
    }

    /**
     * Runs one step of the countdown. Below rewindTicks it animates the props and start markers
     * and reschedules itself with tick + 1; at rewindTicks it rewinds every target and stops. The
     * list and both maps are captured once per cast and shared by every scheduled call.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, List<LivingEntity> targets,
                      Map<UUID, Vec3> startPositions, Map<UUID, SpellVisualProp> visuals, int tick, int rewindTicks) {
        ParticleOptions particle = SpellFx.particle(p, "particle", "minecraft:reverse_portal", ParticleTypes.f_123789_);
        if (tick >= rewindTicks) {
            String school = p.getString("school", "irons_spellbooks:ender");
            for (LivingEntity victim : targets) {
                // Props are handled before the liveness check, so a prop above a target that fails
                // m_6084_ is still passed to m_146870_.
                SpellVisualProp prop = visuals.get(victim.m_20148_());
                if (prop != null) prop.m_146870_();
                // Targets failing m_6084_ get no pull-back, damage or effects.
                if (!victim.m_6084_()) continue;
                Vec3 start = startPositions.get(victim.m_20148_());
                // distance is taken before the position reset, so it measures the drift since the
                // mark rather than zero.
                double distance = victim.m_20182_().m_82554_(start);
                SpellMakerUtil.spawnParticleLine(level, particle, victim.m_20182_().m_82520_(0.0, 1.0, 0.0), start.m_82520_(0.0, 1.0, 0.0), 12);
                victim.m_6021_(start.f_82479_, start.f_82480_, start.f_82481_);
                victim.m_20256_(Vec3.f_82478_);
                victim.f_19789_ = 0.0f;
                victim.f_19864_ = true;
                // With defaults, a distance of 10 gives 2 + 1.5 × 10 = 17, and 20 gives 32, capped
                // to 24; a target that never moved still takes baseDamage.
                float damage = (float) Math.min(p.getFloat("maxDamage", 24f),
                        p.getFloat("baseDamage", 2f) + p.getFloat("damagePerBlock", 1.5f) * distance);
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, damage, school, p);
                SpellMakerUtil.sendParticleBurst(level, start.f_82479_, start.f_82480_ + 1.0, start.f_82481_, p, particle);
                SpellMakerUtil.playSoundId(level, start, "minecraft:entity.enderman.teleport", 1.0f, 0.5f);
            }
            return;
        }
        for (LivingEntity victim : targets) {
            SpellVisualProp prop = visuals.get(victim.m_20148_());
            // A missing prop or a target failing m_6084_ is skipped for this step only; the chain
            // keeps running for the others.
            if (prop == null || !victim.m_6084_()) continue;
            // step grows faster than linearly: with rewindTicks 60, tick 30 gives 30 × (0.15 +
            // 0.25) = 12 and tick 59 about 37.9, so the prop's horizontal facing spins faster as
            // the rewind nears.
            double step = tick * (0.15 + 0.5 * tick / rewindTicks);
            prop.place(victim.m_20182_().m_82520_(0.0, victim.m_20206_() + 0.8, 0.0), new Vec3(Math.cos(step), 0.0, Math.sin(step)));
            // Every sixth step a small particle puff marks the recorded start spot.
            if (tick % 6 == 0) {
                Vec3 start = startPositions.get(victim.m_20148_());
                SpellParticles.send(level, particle, start.f_82479_, start.f_82480_ + 0.2, start.f_82481_, 2, 0.2, 0.0, 0.2, 0.0);
            }
        }
        if (tick % 20 == 0) {
            // Pitch rises with progress: with rewindTicks 60, steps 0, 20 and 40 play at 1.0,
            // about 1.33 and about 1.67.
            SpellMakerUtil.playSoundId(level, targets.get(0).m_20182_(), "minecraft:block.note_block.hat", 1.0f, 1.0f + (float) tick / rewindTicks);
        }
        // Delay of 1 per step, so the rewind branch runs after rewindTicks reschedules.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, targets, startPositions, visuals, tick + 1, rewindTicks), 1);
    }
}
