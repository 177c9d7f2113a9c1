/*
 * Drives a spinning saw prop back and forth along a straight ground rail. The rail runs from a
 * point just ahead of the caster to a ground point that DrawnSpellUtil picks near an enemy. cast
 * fixes both rail ends and spawns the prop, then tick reschedules itself every server tick through
 * DelayedTaskScheduler. Each call carries the rail, the prop and a per-target hit-cooldown map in
 * its arguments. When the duration ends or the caster dies, tick discards the prop.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BuzzsawRailSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "buzzsaw_rail"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Buzzsaw Rail"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:stonecutter", "Saw Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Spark Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 18f, "Rail Length Limit"),
                ParamDef.floatParam("speed", 0.8f, "Saw Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 5f, "Damage per Pass"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks)")
        ));
        // Appends the shared damage-over-time, particle-slot and spell-only parameter groups after
        // the template's own parameters.
        l.addAll(SpellMakerUtil.dotParams(false));
        l.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 fwd = SpellFx.flatForward(caster);
        Vec3 a = SpellMakerUtil.groundSnap(level, caster, caster.m_20182_().m_82549_(fwd.m_82490_(1.5)));
        Vec3 b = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 18f));
        // A rail shorter than 2 blocks is replaced by one that runs 6 blocks straight ahead of its
        // start, so the saw has room to travel.
        if (a.m_82554_(b) < 2.0) b = SpellMakerUtil.groundSnap(level, caster, a.m_82549_(fwd.m_82490_(6.0)));
        // Duration is at least 20 ticks; the prop gets 10 extra ticks of life, but tick discards
        // it as soon as the loop ends.
        int dur = Math.max(20, v.getInt("durationTicks", 160));
        SpellVisualProp saw = SpellVisualProp.spawn(level, a, v, "mainVisual", "minecraft:stonecutter", dur + 10);
        SpellMakerUtil.playSoundId(level, a, "minecraft:block.chain.place", 1.2f, 0.8f);
        tick(level, caster, v, saw, a, b, new HashMap<>(), 0, dur);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp saw,
                      Vec3 a, Vec3 b, Map<UUID, Integer> cooldowns, int tick, int max) {
        if (tick >= max || !caster.m_6084_()) { saw.m_146870_(); return; }
        double len = a.m_82554_(b);
        double speed = Math.max(0.1f, v.getFloat("speed", 0.8f));
        // Ping-pong motion: the distance covered wraps every round trip of 2*len, and the return
        // half is mirrored. With len 10 and speed 0.8, tick 15 gives 12, which maps back to 8
        // blocks from a.
        double traveled = (tick * speed) % (len * 2.0);
        double dist = traveled <= len ? traveled : (len * 2.0 - traveled);
        Vec3 pos = a.m_82549_(b.m_82546_(a).m_82490_(dist / len)).m_82520_(0, 0.5, 0);
        // The facing vector turns 0.9 radians per tick, which spins the saw.
        saw.place(pos, new Vec3(Math.cos(tick * 0.9), 0, Math.sin(tick * 0.9)));

        ParticleOptions p = SpellFx.particle(v, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        if (tick % 10 == 0) SpellMakerUtil.spawnParticleLine(level, p, a.m_82520_(0, 0.1, 0), b.m_82520_(0, 0.1, 0),
                (int) Math.max(4, len * 1.5));

        // The per-target rehit cooldown is half the one-way travel time, with a floor of 4 ticks.
        // A len of 10 at speed 0.8 gives 6.25, truncated to 6, so a target is struck about once
        // per pass.
        int i = (int) Math.max(4, (len / speed) / 2.0);
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, pos, 1.2)) {
            // A target not seen before defaults to -1000, so its first contact always hits. The
            // same map instance is passed to every later tick, which keeps cooldowns across ticks.
            if (cooldowns.getOrDefault(e.m_20148_(), -1000) > tick - i) continue;
            cooldowns.put(e.m_20148_(), tick);
            // Clearing the hurt-invulnerability timer lets a saw hit land even right after other
            // damage.
            e.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, e, v.getFloat("damage", 5f),
                    v.getString("school", "irons_spellbooks:evocation"), v);
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, v, p);
        }
        if (tick % 6 == 0) SpellMakerUtil.playSoundId(level, pos, "minecraft:ui.stonecutter.take_result", 0.8f, 1.4f);
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, saw, a, b, cooldowns, tick + 1, max), 1);
    }
}
