/*
 * Orbits a block-shaped visual prop around the caster, speeding it up each lap and damaging
 * enemies it touches, then throws it at a target point where it explodes. cast spawns the prop and
 * starts orbit, which reschedules itself every tick through DelayedTaskScheduler and carries its
 * state (angle, speed, hit map, tick count) in its arguments. Once enough laps are done and the
 * prop's motion lines up with where the caster faces, orbit hands off to launch. launch sends the
 * prop along a path with SpellFx.travel, and its explosion damage scales with the spin speed at
 * release.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A visual prop orbits and spins up, then is launched at a target and explodes. */
public class SlingshotMoonSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "slingshot_moon"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Slingshot Moon"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:end_stone", "Moon Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("orbitRadius", 2.5F, "Orbit Radius"),
                ParamDef.intParam("laps", 3, "Laps Before Release"),
                ParamDef.floatParam("startSpeed", 0.12F, "Starting Spin (radians/tick)"),
                ParamDef.floatParam("spinGain", 0.05F, "Spin Gained per Lap"),
                ParamDef.floatParam("orbitDamage", 3F, "Damage While Orbiting"),
                ParamDef.floatParam("launchRange", 36F, "Launch Range"),
                ParamDef.floatParam("blastRadius", 3F, "Impact Blast Radius"),
                ParamDef.floatParam("blastDamagePerSpin", 60F, "Impact Damage per Radian/Tick of Spin")));
        // Shared option groups are appended after the template's own entries, so the
        // template-specific parameters come first in the list.
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // If a bound spell takes over the cast, no prop is spawned and no orbit starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 center = caster.m_20182_().m_82520_(0, 1.2, 0);
        SpellVisualProp moon = SpellVisualProp.spawn(level, center, params, "mainVisual", "minecraft:end_stone", 600);
        // The orbit starts at angle 0 with the configured starting spin; the hit map is created
        // fresh for each cast and shared by every later orbit step.
        orbit(level, caster, params, moon, 0.0, params.getFloat("startSpeed", 0.12F), new HashMap<>(), 0);
    }

    private void orbit(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp moon,
                       double angle, double speed, Map<UUID, Integer> hit, int tick) {
        // The orbit ends and the prop is discarded if the caster or the prop is gone, or after 580
        // steps, so a release that never lines up cannot orbit forever.
        if (!caster.m_6084_() || !moon.m_6084_() || tick > 580) { moon.m_146870_(); return; }
        double radius = params.getFloat("orbitRadius", 2.5F);
        // The centre is read again each step, so the orbit follows the caster as they move.
        Vec3 center = caster.m_20182_().m_82520_(0, 1.2, 0);
        Vec3 pos = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        // Unit vector along the direction of travel on the circle, used both to orient the prop
        // and to test alignment for release.
        Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle));
        moon.place(pos, tangent);
        SpellParticles.send(level, ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);

        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, pos, 1.2)) {
            Integer last = hit.get(target.m_20148_());
            // Each target can be hit at most once per 10 orbit steps; for example, a target hit at
            // step 40 is skipped until step 50.
            if (last != null && tick - last < 10) continue;
            hit.put(target.m_20148_(), tick);
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("orbitDamage", 3F),
                    params.getString("school", "irons_spellbooks:ender"), params);
        }

        double newAngle = angle + speed;
        // The lap count is whole turns of the accumulated angle; for example, an angle of 7.0
        // radians divided by 6.283 gives lap 1.
        int lap = (int) (newAngle / (Math.PI * 2));
        // Speed grows in steps per completed lap rather than smoothly: with defaults it is 0.12
        // during lap 0, 0.17 during lap 1 and 0.22 during lap 2.
        double newSpeed = params.getFloat("startSpeed", 0.12F) + lap * params.getFloat("spinGain", 0.05F);
        Vec3 forward = SpellFx.flatForward(caster);
        // Release needs at least one lap, even if laps is set to 0 or less, and the tangent within
        // about 26 degrees of the caster's flat facing (dot product above 0.9). The launch
        // receives the speed used for this step, not newSpeed.
        if (lap >= Math.max(1, params.getInt("laps", 3)) && tangent.m_82526_(forward) > 0.9) {
            launch(level, caster, params, moon, pos, speed);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> orbit(level, caster, params, moon, newAngle, newSpeed, hit, tick + 1), 1);
    }

    private void launch(ServerLevel level, LivingEntity caster, ParamValues params,
                        SpellVisualProp moon, Vec3 start, double speed) {
        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, params.getFloat("launchRange", 36F));
        // Step length grows with spin and radius, with a floor of 0.6; for example, speed 0.22
        // with radius 2.5 gives 0.22 × 2.5 × 2.5 = 1.375.
        double blockStep = Math.max(0.6, speed * params.getFloat("orbitRadius", 2.5F) * 2.5);
        // For example, a target 20 blocks away with step 1.375 gives 14 (integer division). Very
        // short throws are held at a floor of 2.
        int tickStep = Math.max(2, (int) (start.m_82554_(target) / blockStep));
        // With the default multiplier of 60, a release at speed 0.22 deals 13.2 blast damage.
        float blastDamage = (float) (speed * params.getFloat("blastDamagePerSpin", 60F));
        SpellMakerUtil.playSoundId(level, start, "minecraft:entity.firework_rocket.launch", 1F, 0.7F);
        // A one-element array, so the lambdas can flip a flag that the explosion checks share.
        boolean[] done = {false};
        SpellFx.travel(level, moon, start, target, tickStep,
                (pos, i) -> {
                    SpellParticles.send(level, ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                            2, 0.1, 0.1, 0.1, 0);
                    // The first enemy within 1.2 blocks of the path explodes the prop early; the
                    // flag keeps later steps from exploding again.
                    if (!done[0] && !DrawnSpellUtil.enemiesNear(level, caster, pos, 1.2).isEmpty()) {
                        done[0] = true;
                        moon.m_146870_();
                        SpellFx.explode(level, caster, params, pos, params.getFloat("blastRadius", 3F),
                                blastDamage, params.getString("school", "irons_spellbooks:ender"), 0.8);
                    }
                },
                pos -> {
                    // The end-of-path callback explodes only if no enemy triggered an early blast,
                    // so each launch explodes at most once.
                    if (!done[0]) {
                        SpellFx.explode(level, caster, params, pos, params.getFloat("blastRadius", 3F),
                                blastDamage, params.getString("school", "irons_spellbooks:ender"), 0.8);
                    }
                });
    }
}
