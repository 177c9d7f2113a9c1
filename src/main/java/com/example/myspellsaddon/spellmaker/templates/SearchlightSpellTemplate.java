/*
 * Runs a spotlight as a loop that reschedules itself: cast spawns a lamp prop three blocks above
 * the caster, finds a first spot on the ground and calls tick with tick 0, and each tick schedules
 * the next one a tick later through DelayedTaskScheduler. Each tick moves the spot at most
 * trackSpeed toward the caster's current look point, re-aims the lamp, draws particles, applies
 * two effects to enemies in the spot and sometimes starts a drop. drop and fallTick run a second
 * per-tick loop that lowers a prop from 14 blocks above the spot and damages enemies when it
 * lands. The spot position is never stored and only passes from tick to tick as an argument.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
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

// A lamp above the caster shines a spotlight that glides after the caster's
// ground look point, applying effects to enemies standing in the pool. Every
// so often a heavy object drops straight into the light.
public class SearchlightSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "searchlight"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Searchlight"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:sea_lantern", "Lamp Visual"),
                ParamDef.itemParam("strikeVisual", "minecraft:anvil", "Falling Object Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Light Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 32f, "Max Spotlight Distance"),
                ParamDef.intParam("durationTicks", 160, "Duration (ticks, crouch to end early)"),
                ParamDef.floatParam("spotRadius", 3f, "Spotlight Radius"),
                ParamDef.floatParam("trackSpeed", 0.6f, "Spot Glide Speed (blocks/tick)"),
                ParamDef.intParam("strikeIntervalTicks", 30, "Ticks Between Drops"),
                ParamDef.intParam("fallTicks", 8, "Drop Fall Time (ticks)"),
                ParamDef.floatParam("strikeDamage", 9f, "Drop Damage"),
                ParamDef.intParam("slowAmplifier", 1, "Slowness Level in the Light (0 = I)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        int duration = Math.max(1, params.getInt("durationTicks", 160));
        // The lamp lives duration + 10 ticks, so it outlasts the loop; the loop removes it itself
        // when the spell finishes.
        SpellVisualProp lamp = SpellVisualProp.spawn(level, caster.m_20182_().m_82520_(0, 3, 0),
                params, "mainVisual", "minecraft:sea_lantern", duration + 10);
        Vec3 spot = DrawnSpellUtil.groundLookPoint(level, caster, params.getFloat("range", 32f));
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.beacon.activate", 1f, 1.4f);
        tick(level, caster, params, lamp, spot, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params,
                      SpellVisualProp lamp, Vec3 spot, int tick, int duration) {
        // This is the only exit from the loop: the lamp is removed and no further tick is
        // scheduled.
        if (DrawnSpellUtil.finished(caster, tick, duration)) { lamp.m_146870_(); return; }

        // Glide toward wherever the caster now looks instead of teleporting
        var look = DrawnSpellUtil.groundLookPoint(level, caster, params.getFloat("range", 32f));
        var toLook = look.m_82546_(spot);
        // The 0.05 floor keeps the spot moving even when trackSpeed is zero or negative.
        double maxMove = Math.max(0.05, params.getFloat("trackSpeed", 0.6f));
        // When the look point is within maxMove the spot snaps to it; otherwise it steps maxMove
        // toward it, so with the default 0.6 a look point 2 blocks away takes four ticks to reach.
        Vec3 glided = toLook.m_82553_() <= maxMove ? look : spot.m_82549_(toLook.m_82541_().m_82490_(maxMove));

        // Computed again each tick so the lamp keeps following the caster while it points at the
        // current spot.
        Vec3 lampPos = caster.m_20182_().m_82520_(0, 3, 0);
        lamp.place(lampPos, glided.m_82546_(lampPos));

        float spotRadius = params.getFloat("spotRadius", 3f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:end_rod"));
        // Particles are drawn only on ticks 0, 3, 6 and so on, which cuts the number sent to a
        // third.
        if (tick % 3 == 0) {
            SpellMakerUtil.spawnParticleRing(level, particle, glided, spotRadius, 18);
            SpellMakerUtil.spawnParticleLine(level, particle, lampPos, glided, 10);
        }

        // Floored at 0 so a negative setting cannot make an invalid amplifier.
        int slowAmplifier = Math.max(0, params.getInt("slowAmplifier", 1));
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, glided, spotRadius)) {
            // Both effects are short (20 and 10 ticks) and applied again every tick, so they last
            // only while a target stays in the light and lapse soon after.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 20, 0, false, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, slowAmplifier, false, false));
        }

        int interval = Math.max(1, params.getInt("strikeIntervalTicks", 30));
        // The tick > 0 check skips a drop on the first tick; with an interval of 30, drops start
        // on ticks 30, 60, 90 and so on.
        if (tick > 0 && tick % interval == 0) drop(level, caster, params, glided);

        // The glided position becomes the next tick's spot, which is how the glide builds up over
        // ticks.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, lamp, glided, tick + 1, duration), 1);
    }

    private void drop(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 target) {
        // Floored at 1 so the fall always takes at least one step; the prop lives fallTicks + 5
        // ticks, longer than the fall.
        int fallTicks = Math.max(1, params.getInt("fallTicks", 8));
        Vec3 start = target.m_82520_(0, 14, 0);
        SpellVisualProp drop = SpellVisualProp.spawn(level, start, params,
                "strikeVisual", "minecraft:anvil", fallTicks + 5);
        fallTick(level, caster, params, drop, start, target, 0, fallTicks);
    }

    private void fallTick(ServerLevel level, LivingEntity caster, ParamValues params,
                          SpellVisualProp drop, Vec3 start, Vec3 target, int tick, int total) {
        // On landing the damage centers on the target captured when the drop started, not on where
        // the spotlight has moved since, and uses spotRadius as the splash radius.
        if (tick >= total) {
            drop.m_146870_();
            float radius = params.getFloat("spotRadius", 3f);
            String school = params.getString("school", "irons_spellbooks:holy");
            for (LivingEntity entity : DrawnSpellUtil.enemiesNear(level, caster, target, radius)) {
                SpellMakerUtil.applyDamage(level, caster, caster, entity,
                        params.getFloat("strikeDamage", 9f), school, params);
            }
            SpellParticles.send(level, ParticleTypes.f_123813_,
                    target.f_82479_, target.f_82480_ + 0.5, target.f_82481_, 2, 0.5, 0.2, 0.5, 0);
            SpellMakerUtil.playSoundId(level, target, "minecraft:block.anvil.land", 1f, 0.7f);
            return;
        }
        // The fraction is squared, so early steps are small and later ones large: with total 8,
        // tick 0 gives 1/64, tick 3 gives 0.25 and tick 7 gives 1, placing the prop on the target
        // one call before it lands.
        double progress = (double) (tick + 1) / total;
        drop.place(start.m_165921_(target, progress * progress), new Vec3(0, -1, 0));
        DelayedTaskScheduler.schedule(() -> fallTick(level, caster, params, drop, start, target, tick + 1, total), 1);
    }
}
