/*
 * Curses every enemy near a target point, then, for a set number of steps, passes part of each
 * cursed enemy's health loss on as damage to enemies around it. cast records each enemy's current
 * health in a map and starts tick only if at least one enemy was caught. tick mutates that same
 * map across scheduled calls. It drops entries whose m_6084_() is false, measures each loss
 * against its recorded health, spreads damage, then records fresh health for every entry. The
 * chain ends after curseTicks steps or once the map is empty.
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
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Hexes everything caught near the cast point to shatter crystalline. While the curse
 * lasts, the health a hexed creature loses spreads as damage to nearby enemies too - so
 * focus one enemy down and the whole pack starts dying for it.
 */
public class BrittleHexSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "brittle_hex"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Brittle Hex"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:item_snowball", "Shard Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("range", 24f, "Cast Range"),
                ParamDef.floatParam("radius", 5f, "Hex Radius"),
                ParamDef.intParam("curseTicks", 200, "Hex Duration (ticks)"),
                ParamDef.floatParam("spreadPercent", 50f, "Damage Spread (% of health lost)"),
                ParamDef.floatParam("spreadRadius", 5f, "Spread Radius"),
                ParamDef.floatParam("minSpread", 0.5f, "Smallest Spread That Still Happens")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_snowball"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        Vec3 point = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("range", 24f));
        float radius = params.getFloat("radius", 5f);
        // Maps each hexed entity to the health it had at its last baseline (m_21223_). It starts
        // with the values at cast time.
        Map<LivingEntity, Float> hexed = new HashMap<>();
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, point, radius)) {
            hexed.put(e, e.m_21223_());
        }
        // With no one caught, there are no particles or sound and no loop starts.
        if (hexed.isEmpty()) return;

        SpellParticles.send(level, ParticleTypes.f_175821_, point.f_82479_, point.f_82480_ + 1, point.f_82481_,
                30, 2.0, 0.8, 2.0, 0.02);
        SpellMakerUtil.playSoundId(level, point, "minecraft:block.glass.break", 1.0f, 0.6f);

        tick(level, caster, params, hexed, 0, Math.max(1, params.getInt("curseTicks", 200)));
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      Map<LivingEntity, Float> hexed, int step, int totalSteps) {
        // The pruning happens before the end check, so the hex stops early once every hexed entity
        // is gone.
        hexed.keySet().removeIf(e -> !e.m_6084_());
        if (step >= totalSteps || hexed.isEmpty()) return;

        float percent = params.getFloat("spreadPercent", 50f) / 100f;
        float minSpread = params.getFloat("minSpread", 0.5f);
        float spreadRadius = params.getFloat("spreadRadius", 5f);
        String school = params.getString("school", "irons_spellbooks:ice");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:item_snowball"));

        // Measure everyone's losses before any spreading happens this tick, so one spread
        // can't immediately chain-propagate onto healths that were already snapshotted.
        List<LivingEntity> list = new ArrayList<>(hexed.keySet());
        // losses is indexed in parallel with list. All losses are taken before any damage is dealt
        // this step.
        float[] losses = new float[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // A healed entity gets a negative loss here, and the check below skips it.
            losses[i] = hexed.get(list.get(i)) - list.get(i).m_21223_();
        }
        for (int i = 0; i < list.size(); i++) {
            LivingEntity source = list.get(i);
            // Example: baseline 20, health now 12, so loss 8. At 50% the spread is 4, which is at
            // least minSpread 0.5, so every other enemy near the source takes 4. A loss of 0.6
            // gives a spread of 0.3 and is skipped.
            float spread = losses[i] * percent;
            if (losses[i] > 0 && spread >= minSpread) {
                Vec3 origin = source.m_20182_().m_82520_(0, source.m_20206_() * 0.5, 0);
                // Recipients are any enemies within spreadRadius of the source's mid-height,
                // whether they are hexed or not. Each recipient is hit once per qualifying source.
                for (LivingEntity other : DrawnSpellUtil.enemiesNear(level, caster, origin, spreadRadius)) {
                    if (other == source) continue;
                    other.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, other, spread, school, false, 0, 0);
                    SpellMakerUtil.spawnParticleLine(level, particle, origin,
                            other.m_20182_().m_82520_(0, other.m_20206_() * 0.5, 0), 5);
                }
                SpellMakerUtil.playSoundId(level, origin, "minecraft:block.amethyst_block.break", 0.8f, 1.4f);
            }
            // Every tenth step, each hexed entity shows a small ambient puff above its head.
            if (step % 10 == 0) {
                SpellParticles.send(level, ParticleTypes.f_175821_,
                        source.m_20185_(), source.m_20186_() + source.m_20206_(), source.m_20189_(),
                        2, 0.2, 0.1, 0.2, 0.0);
            }
        }
        // Re-baseline after spreading, so damage dealt by this tick's spread is not
        // counted as a loss and spread again on the next tick.
        for (LivingEntity source : list) {
            // The baseline resets even when the loss was too small to spread. Losses below
            // minSpread therefore never build up across steps, and healing simply raises the
            // baseline.
            hexed.put(source, source.m_21223_());
        }
        // The same map, params and step total are carried into the next scheduled call one delay
        // later.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, hexed, step + 1, totalSteps), 1);
    }
}
