/*
 * Binds the aimed enemy with a ring of vine props that climb its body, then pin it in place and
 * deal repeated damage. cast picks a target, clamps the counts and durations, spawns the props and
 * starts tick. tick reschedules itself one tick later with age plus one until the run ends. The
 * vine list and target pass unchanged through each call; age advances each tick, and pinPos is
 * replaced once, when the climb ends. tick itself ends every prop when the target or caster fails
 * its check or the total time runs out.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class StranglingIvySpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "strangling_ivy"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Strangling Ivy"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:vine", "Vine Visual"),
                ParamDef.particleParam("particle", "minecraft:composter", "Vine Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 20.0F, "Range"),
                ParamDef.intParam("vines", 4, "Vines"),
                ParamDef.intParam("climbTicks", 40, "Climb Time (ticks)"),
                ParamDef.intParam("strangleTicks", 80, "Strangle Time (ticks)"),
                ParamDef.floatParam("damage", 2.5F, "Damage per Squeeze")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:composter"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        LivingEntity target = DrawnSpellUtil.aimedEnemy(level, caster, v.getFloat("range", 20.0F));
        // With no target in range there are no vines, no sound and no effect.
        if (target == null) return;
        // Vines are clamped to 1..10. Climb is held to at least 5 ticks, so the climb-progress
        // division in tick never divides by zero, and strangle to at least 10.
        int vineCount = Math.max(1, Math.min(10, v.getInt("vines", 4)));
        int climbTicks = Math.max(5, v.getInt("climbTicks", 40));
        int strangleTicks = Math.max(10, v.getInt("strangleTicks", 80));

        List<SpellVisualProp> vines = new ArrayList<>();
        for (int i = 0; i < vineCount; i++) {
            // Each prop is given 20 ticks beyond the climb plus strangle span, which is the span
            // after which tick ends it.
            vines.add(SpellVisualProp.spawn(level, target.m_20182_(), v, "mainVisual", "minecraft:vine",
                    climbTicks + strangleTicks + 20));
        }
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.grass.break", 1.2F, 0.6F);
        // The target's spot at cast time is the first pin position; it is replaced when strangling
        // begins.
        tick(level, caster, v, target, vines, target.m_20182_(), 0, climbTicks, strangleTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target,
                      List<SpellVisualProp> vines, Vec3 pinPos, int age, int climbTicks, int strangleTicks) {
        // age counts from 0, so climb 40 plus strangle 80 gives effect on ages 0 to 119.
        if (!target.m_6084_() || !caster.m_6084_() || age >= climbTicks + strangleTicks) {
            vines.forEach(SpellVisualProp::m_146870_);
            return;
        }
        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:composter", ParticleTypes.f_123749_);
        boolean strangling = age >= climbTicks;
        // For example, climbTicks 40 at age 20 gives 0.5, which places the vines at 45% of the
        // target's height.
        double climbProgress = strangling ? 1.0 : (double) age / climbTicks;
        for (int i = 0; i < vines.size(); i++) {
            // Vines are spaced evenly around the target. The ring turns 0.1 radians per tick while
            // climbing and 0.3 while strangling, and its radius tightens from 0.6 to 0.45 of the
            // target's width.
            double a = i * (Math.PI * 2 / vines.size()) + age * (strangling ? 0.3 : 0.1);
            double r = target.m_20205_() * (strangling ? 0.45 : 0.6);
            Vec3 pos = target.m_20182_().m_82520_(Math.cos(a) * r, target.m_20206_() * climbProgress * 0.9, Math.sin(a) * r);
            // The second vector is tangent to the ring, tilted upward.
            vines.get(i).place(pos, new Vec3(-Math.sin(a), 0.5, Math.cos(a)));
        }
        if (!strangling) {
            // It is applied again every tick with a 5-tick duration, so it stays on. The amplifier
            // rises with progress from 0 up to 3; for example, progress 0.5 gives 2.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, (int) (climbProgress * 4)));
            if (age % 5 == 0) {
                SpellParticles.send(level, particle, target.m_20185_(), target.m_20186_() + target.m_20206_() * climbProgress, target.m_20189_(),
                        3, 0.3, 0.1, 0.3, 0.01);
            }
        } else {
            // The first strangle tick captures where the target has moved to, so the pin holds it
            // there rather than at the cast spot.
            if (age == climbTicks) {
                pinPos = target.m_20182_();
                SpellMakerUtil.playSoundId(level, pinPos, "minecraft:block.big_dripleaf.tilt_down", 1.5F, 0.5F);
            }
            // Keeps the target's own height but forces its x and z back to the pin each tick. The
            // next line zeroes horizontal motion and keeps only downward vertical motion, so the
            // target can fall but not rise or drift.
            target.m_6021_(pinPos.f_82479_, target.m_20186_(), pinPos.f_82481_);
            target.m_20334_(0, Math.min(0, target.m_20184_().f_82480_), 0);
            target.f_19864_ = true;
            // Squeezes land on the first strangle tick and every 10 ticks after; strangleTicks 80
            // gives 8 squeezes.
            if ((age - climbTicks) % 10 == 0) {
                // f_19802_ is reset to 0 right before each squeeze's damage call.
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("damage", 2.5F),
                        v.getString("school", "irons_spellbooks:nature"), v);
                SpellMakerUtil.sendParticleBurst(level, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.7, target.m_20189_(), v, particle);
                SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.grass.hit", 1.2F, 0.6F);
            }
        }

        // The lambda needs an effectively final copy because pinPos may be reassigned above.
        Vec3 finalPinPos = pinPos;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, target, vines, finalPinPos, age + 1, climbTicks, strangleTicks), 1);
    }
}
