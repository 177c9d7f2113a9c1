/*
 * Places a stake prop on the ground near an enemy, with a maw prop hovering above it. A
 * once-per-tick loop then lunges the maw at the nearest enemy on a fixed interval. cast spawns
 * both props and starts tick. tick reschedules itself through DelayedTaskScheduler and removes
 * both props when the duration ends or the caster dies. Each lunge animates the maw out with
 * SpellFx.travel and checks the hit on arrival. It then animates the maw back to its rest point.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Impales the ground with a stake, then chains a maw visual to it. Every
 * {@code lungeInterval} ticks the maw snaps at the nearest enemy near the stake, reaching at most
 * {@code chainLength} from it.
 */
public class StakedMawSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "staked_maw"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SUMMON; }

    @Override
    public String displayName() { return "Staked Maw"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:skeleton_skull", "Maw Visual"),
                ParamDef.itemParam("stakeVisual", "minecraft:iron_bars", "Stake Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 20f, "Cast Range"),
                ParamDef.floatParam("chainLength", 6f, "Chain Length"),
                ParamDef.intParam("lungeInterval", 20, "Ticks Between Lunges"),
                ParamDef.floatParam("damage", 7f, "Bite Damage"),
                ParamDef.intParam("durationTicks", 240, "Duration (ticks)")
        ));
        // Appended after the template's own entries: damage-over-time params with the flag off,
        // one particle slot, then the spell-only params.
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The stake point comes from DrawnSpellUtil.enemyGroundPoint, within the cast range of the
        // caster.
        Vec3 stakePoint = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("range", 20f));
        // The duration is at least 20 ticks, whatever value is configured.
        int duration = Math.max(20, params.getInt("durationTicks", 240));

        // Both props get 10 extra ticks of life beyond the loop, so the loop's own removal on its
        // last tick ends them.
        SpellVisualProp stake = SpellVisualProp.spawn(level, stakePoint, params, "stakeVisual",
                "minecraft:iron_bars", duration + 10);
        // The stake sits 0.5 above the ground point and faces straight up.
        stake.place(stakePoint.m_82520_(0, 0.5, 0), new Vec3(0, 1, 0));
        Vec3 mawRest = stakePoint.m_82520_(0, 1.2, 0);
        SpellVisualProp maw = SpellVisualProp.spawn(level, mawRest, params, "mainVisual",
                "minecraft:skeleton_skull", duration + 10);
        // The maw rests 1.2 above the stake, facing the caster's flattened forward direction.
        maw.place(mawRest, SpellFx.flatForward(caster));

        SpellMakerUtil.playSoundId(level, stakePoint, "minecraft:block.anvil.land", 1f, 0.6f);
        tick(level, caster, params, stake, maw, stakePoint, mawRest, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      SpellVisualProp stake, SpellVisualProp maw, Vec3 stakePoint, Vec3 mawRest,
                      int age, int duration) {
        // This is the only exit from the loop, and it removes both props when it is taken.
        if (age >= duration || !caster.m_6084_()) {
            stake.m_146870_();
            maw.m_146870_();
            return;
        }
        // Clamps the chain length to at least 1.5 and the lunge interval to at least 6 ticks. Both
        // are re-read on every tick.
        double chain = Math.max(1.5f, params.getFloat("chainLength", 6f));
        int lungeInterval = Math.max(6, params.getInt("lungeInterval", 20));
        ParticleOptions chainParticle = SpellFx.particle(params, "particle", "minecraft:crit",
                ParticleTypes.f_123797_);

        // Lunges fire at age 0 and then on every multiple of the interval.
        if (age % lungeInterval == 0) {
            // Enemies are searched 0.5 beyond the chain length. The one with the smallest squared
            // distance to the stake wins.
            LivingEntity victim = DrawnSpellUtil.enemiesNear(level, caster, stakePoint, chain + 0.5).stream()
                    .min(Comparator.comparingDouble(l -> l.m_20238_(stakePoint))).orElse(null);
            if (victim != null) {
                Vec3 victimPos = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0);
                Vec3 fromStake = victimPos.m_82546_(stakePoint);
                // The bite point is pulled back to the chain's end. With chain 6 and a victim 6.4
                // away, the maw stops 6 from the stake along the same line.
                if (fromStake.m_82553_() > chain) {
                    victimPos = stakePoint.m_82549_(fromStake.m_82541_().m_82490_(chain));
                }
                Vec3 bite = victimPos;
                SpellMakerUtil.playSoundId(level, mawRest, "minecraft:entity.evoker_fangs.attack", 1f, 0.8f);
                // On each step of the outward travel, the maw faces along the lunge and the chain
                // particles are redrawn from the stake top to the maw.
                SpellFx.travel(level, null, mawRest, bite, 3, (pos, i) -> {
                    maw.place(pos, bite.m_82546_(mawRest));
                    SpellMakerUtil.spawnParticleLine(level, chainParticle, stakePoint.m_82520_(0, 0.8, 0), pos, 6);
                }, hit -> {
                    // On arrival, the victim is hit only if it is alive and its mid-body is closer
                    // than half its width plus 1.2 to the bite point. A victim beyond the chain
                    // therefore usually escapes.
                    if (victim.m_6084_() && victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.5, 0).m_82554_(hit)
                            < victim.m_20205_() * 0.5 + 1.2) {
                        victim.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, victim, params.getFloat("damage", 7f),
                                params.getString("school", "irons_spellbooks:blood"), params);
                        SpellMakerUtil.sendParticleBurst(level, hit.f_82479_, hit.f_82480_, hit.f_82481_, params, chainParticle);
                    }
                    // Snap back.
                    SpellFx.travel(level, null, hit, mawRest, 6, (pos, i) -> maw.place(pos, hit.m_82546_(mawRest)), null);
                });
            }
        } else if (age % 10 == 0) {
            SpellMakerUtil.spawnParticleLine(level, chainParticle, stakePoint.m_82520_(0, 0.8, 0), mawRest, 3);
        }
        // Reschedules one tick later. Lunge animations run on their own timing alongside this
        // loop.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, stake, maw, stakePoint, mawRest, age + 1, duration), 1);
    }
}
