/*
 * Captures every living entity in a cone in front of the caster and forces each to keep sliding
 * horizontally for lockTicks ticks. cast works out each target's slide vector once and stores it
 * in a map. It then starts tick, which reschedules itself one tick later, passing along the same
 * target map and a per-target record of the last wall hit. Each tick rewrites the targets'
 * horizontal motion, damages any target whose f_19862_ is set, and drops targets whose m_6084_()
 * is false.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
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

/** Entities in a cone in front of the caster keep sliding along their horizontal motion for the lock duration, taking damage when they hit a wall. */
public class MomentumLockSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "momentum_lock"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Momentum Lock"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Slide Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 12F, "Cone Range"),
                ParamDef.floatParam("coneAngle", 45F, "Cone Half-Angle"),
                ParamDef.intParam("lockTicks", 60, "Lock Duration (ticks)"),
                ParamDef.floatParam("minSpeed", 0.3F, "Minimum Slide Speed"),
                ParamDef.floatParam("wallDamage", 6F, "Damage on Slamming Into a Wall")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity wizard, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, wizard, v)) return;
        Map<LivingEntity, Vec3> targets = new HashMap<>();
        double minSpeed = v.getFloat("minSpeed", 0.3F);
        for (LivingEntity e : SpellFx.cone(level, wizard, wizard.m_146892_(), wizard.m_20154_(),
                v.getFloat("range", 12F), v.getFloat("coneAngle", 45F))) {
            // The horizontal step since the stored previous x/z is used as the target's current
            // motion; y is forced to zero.
            Vec3 motion = new Vec3(e.m_20185_() - e.f_19854_, 0, e.m_20189_() - e.f_19856_);
            // Squared length above 1.0E-4 means moving faster than 0.01 per tick. A target slower
            // than that slides straight away from the caster instead.
            Vec3 dir = motion.m_82556_() > 1.0E-4 ? motion.m_82541_()
                    : new Vec3(e.m_20185_() - wizard.m_20185_(), 0, e.m_20189_() - wizard.m_20189_()).m_82541_();
            // The unit direction is scaled to at least minSpeed. Example: a motion length of 0.1
            // with minSpeed 0.3 slides at 0.3, while 0.5 keeps 0.5.
            targets.put(e, dir.m_82490_(Math.max(minSpeed, motion.m_82553_())));
            SpellParticles.send(level, ParticleTypes.f_123809_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(),
                    10, 0.3, 0.4, 0.3, 0.3);
        }
        // An empty cone ends the cast with no sound and no scheduled ticks.
        if (targets.isEmpty()) return;
        SpellMakerUtil.playSoundId(level, wizard.m_20182_(), "minecraft:block.respawn_anchor.deplete", 1.0F, 1.4F);
        // lockTicks below 1 is raised to 1, so a successful cast always runs at least one tick.
        // The wall-hit map starts empty.
        tick(level, wizard, v, targets, new HashMap<>(), 0, Math.max(1, v.getInt("lockTicks", 60)));
    }

    private void tick(ServerLevel level, LivingEntity wizard, ParamValues v, Map<LivingEntity, Vec3> targets,
                      Map<LivingEntity, Integer> lastWallTick, int tick, int total) {
        // Pruning happens before the end check, so once every target is gone the chain stops
        // early.
        targets.keySet().removeIf(e -> !e.m_6084_());
        // tick counts from 0, so total ticks are processed: 0 through total − 1.
        if (tick >= total || targets.isEmpty()) return;

        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:cloud", ParticleTypes.f_123796_);
        for (Map.Entry<LivingEntity, Vec3> e : targets.entrySet()) {
            LivingEntity target = e.getKey();
            Vec3 dir = e.getValue();
            if (target.f_19862_) {
                Integer last = lastWallTick.get(target);
                // Wall damage lands at most once per 10 ticks for each target. Example: a first
                // contact on tick 5 damages, and the next damage can come on tick 15 at the
                // earliest.
                if (last == null || tick - last >= 10) {
                    lastWallTick.put(target, tick);
                    // f_19802_ is zeroed just before applyDamage on every wall hit.
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, wizard, wizard, target,
                            v.getFloat("wallDamage", 6F), v.getString("school", "irons_spellbooks:ender"), v);
                    SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.player.hurt_on_fire", 0.6F, 0.6F);
                }
            }
            // Only x and z are replaced by the stored vector. y is read back from the target's own
            // m_20184_(), so vertical movement is left alone.
            target.m_20334_(dir.f_82479_, target.m_20184_().f_82480_, dir.f_82481_);
            target.f_19864_ = true;
            // Trail particles fire on ticks 0, 3, 6 and so on, not on every tick.
            if (tick % 3 == 0) {
                SpellParticles.send(level, particle, target.m_20185_(), target.m_20186_() + 0.1, target.m_20189_(), 1, 0.1, 0, 0.1, 0);
            }
        }
        // The same maps are passed forward, so target removals and wall-hit times carry over
        // between ticks.
        DelayedTaskScheduler.schedule(() -> tick(level, wizard, v, targets, lastWallTick, tick + 1, total), 1);
    }
}
