/*
 * Drops a falling drill prop from above an enemy's ground point, dragging nearby enemies toward
 * its landing spot and grinding those close underneath it, then blows up on landing. `cast` picks
 * the ground point, the start height and the duration, spawns the prop and starts `bore`. `bore`
 * runs once per tick and reschedules itself through `DelayedTaskScheduler`, passing the same prop,
 * ground, start and parameter values on each call. Everything depends on the tick index: it sets
 * the drill height, the pull strength, how often grinding and particles happen, and when the
 * impact fires. If the prop stops being alive early, the chain ends without an impact.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** 天钻：原版尖锥岩作为"钻头"自天而降，边下坠边抽拽周围并撕咬，落地爆散。 */
public class SkyAugerSpellTemplate implements SpellMakerTemplate {

    private static final String DEFAULT_VISUAL = "minecraft:pointed_dripstone";

    @Override public String id() { return "sky_auger"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Sky Auger"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", DEFAULT_VISUAL, "Drill Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Grinding Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 28.0F, "Cast Range"),
                ParamDef.floatParam("startHeight", 14.0F, "Start Height"),
                ParamDef.intParam("descendTicks", 50, "Descend Time (ticks)"),
                ParamDef.floatParam("pullRadius", 7.0F, "Pull Radius"),
                ParamDef.floatParam("pull", 0.12F, "Pull Strength"),
                ParamDef.floatParam("grindDamage", 2.0F, "Grind Damage (every 5 ticks)"),
                ParamDef.floatParam("impactDamage", 12.0F, "Impact Damage"),
                ParamDef.floatParam("impactRadius", 4.0F, "Impact Radius")));
        // The shared damage-over-time, particle-slot and spell-only parameters go after the
        // template's own ones.
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 ground = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 28.0F));
        // The descent is floored at 10 ticks and the height at 3 blocks, so zero or negative
        // settings still give a visible fall.
        int ticks = Math.max(10, values.getInt("descendTicks", 50));
        Vec3 start = ground.m_82520_(0.0, Math.max(3.0F, values.getFloat("startHeight", 14.0F)), 0.0);

        // 钻头视觉
        SpellVisualProp drill = SpellVisualProp.spawn(level, start, values, "mainVisual", DEFAULT_VISUAL, ticks + 20);
        SpellMakerUtil.playSoundId(level, start, "minecraft:block.beacon.activate", 1.2F, 0.6F);
        bore(level, caster, values, drill, ground, start, 0, ticks);
    }

    /**
     * One tick of the descent. It positions the drill, pulls and grinds enemies, emits effects,
     * and either finishes with the impact or schedules itself for tick + 1.
     */
    private void bore(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp drill,
                      Vec3 ground, Vec3 start, int tick, int duration) {
        // Stops the whole chain if the prop has been removed, so a drill that disappears never
        // produces the impact.
        if (!drill.m_6084_()) return;
        double t = Math.min(1.0, (double) tick / duration);
        // Squaring t eases the fall in. With 50 ticks, tick 25 gives t = 0.5 but only 0.25 of the
        // drop, so a 14-block fall has covered just 3.5 blocks at the halfway point.
        Vec3 pos = start.m_165921_(ground, t * t); // 缓入（越落越快）
        // 钻头边转边尖朝下
        double spin = tick * 0.9;
        // The facing vector points mostly downward, and a small horizontal wobble of radius 0.15
        // rotates by 0.9 radians each tick to make the drill spin.
        drill.place(pos, new Vec3(Math.cos(spin) * 0.15, -1.0, Math.sin(spin) * 0.15));

        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        // Pull grows as the drill falls. At the default of 0.12 it starts at 0.036 per tick when t
        // = 0 and reaches 0.156 at t = 1.
        double pull = values.getFloat("pull", 0.12F) * (0.3 + t);
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, new Vec3(ground.f_82479_, targetY(ground, pos), ground.f_82481_),
                values.getFloat("pullRadius", 7.0F))) {
            // Only the horizontal offset to the ground point matters, so the pull never lifts or
            // sinks a target.
            Vec3 toward = new Vec3(ground.f_82479_ - e.m_20185_(), 0.0, ground.f_82481_ - e.m_20189_());
            // A squared distance over 0.25 means more than 0.5 blocks away horizontally, so
            // targets already at the centre are not jittered back and forth.
            if (toward.m_82556_() > 0.25) {
                Vec3 push = toward.m_82541_().m_82490_(pull);
                e.m_20256_(e.m_20184_().m_82520_(push.f_82479_, 0.0, push.f_82481_));
                // Flagging the entity makes the server send its new velocity to clients.
                e.f_19864_ = true;
            }
            // Grinding needs the target within 1.5 blocks horizontally (squared distance 2.25) and
            // no higher than one block above the drill.
            if (toward.m_82556_() < 2.25 && e.m_20186_() <= pos.f_82480_ + 1.0) {
                if (tick % 5 == 0) {
                    // Resetting the post-hit immunity lets the grind land even if the target was
                    // hurt moments earlier.
                    e.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, e, values.getFloat("grindDamage", 2.0F), school, values);
                }
            }
        }
        // 磨盘粒子：三臂火花随钻头
        if (tick % 2 == 0) {
            for (int i = 0; i < 3; i++) {
                // Three spark arms sit 120 degrees apart at radius 0.8 and turn with the drill's
                // spin angle.
                double a = spin + i * Math.PI * 2.0 / 3.0;
                SpellParticles.send(level, particle, pos.f_82479_ + Math.cos(a) * 0.8, pos.f_82480_ + 0.5,
                        pos.f_82481_ + Math.sin(a) * 0.8, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        if (tick % 10 == 0) {
            // Pitch rises with progress, from 0.6 at the start to 1.2 on landing.
            SpellMakerUtil.playSoundId(level, pos, "minecraft:block.grindstone.use", 0.8F, 0.6F + (float) t * 0.6F);
        }

        if (tick >= duration) {
            // The prop is discarded before the blast so the impact effects are not mixed with a
            // lingering drill.
            drill.m_146870_();
            // --- 落地爆散：钻头砸地 ---
            SpellFx.explode(level, caster, values, ground, Math.max(1.0F, values.getFloat("impactRadius", 4.0F)),
                    values.getFloat("impactDamage", 12.0F), school, 0.2);
            // Every enemy inside impactRadius of the ground point gets 0.9 upward velocity on top
            // of the explosion.
            for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, ground,
                    values.getFloat("impactRadius", 4.0F))) {
                e.m_20256_(e.m_20184_().m_82520_(0.0, 0.9, 0.0));
                e.f_19864_ = true;
            }
            SpellMakerUtil.sendParticleBurst(level, ground.f_82479_, ground.f_82480_ + 0.3, ground.f_82481_, values, particle);
            return;
        }
        // Every call captures the same prop and points and only advances the tick, so the descent
        // runs across duration + 1 scheduled calls.
        DelayedTaskScheduler.schedule(() -> bore(level, caster, values, drill, ground, start, tick + 1, duration), 1);
    }

    /** 抽拽目标高度：钻头当前高度，但不高于地面以上 2 格。 */
    private static double targetY(Vec3 ground, Vec3 pos) {
        // Uses the lower of the drill's current height and two blocks above the ground.
        return Math.min(pos.f_82480_, ground.f_82480_ + 2.0);
    }
}
