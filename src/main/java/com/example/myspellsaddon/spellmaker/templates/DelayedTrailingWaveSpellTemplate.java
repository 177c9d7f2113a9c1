/*
 * Casts a two-phase line attack. cast draws a particle line from the caster to a point
 * dashDistance along its look direction, damages entities gathered along that segment with
 * dashDamage, moves the caster to the end point, then schedules sweepWave after waveDelayTicks.
 * The start and end points are captured once and passed into the scheduled lambda, so the wave
 * retraces the original segment wherever the caster is by then. When tryBoundSpellOverride returns
 * true, none of this runs. sweepWave reads the same ParamValues for its width, damage, school and
 * particle.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Delayed Trailing Wave" — the caster dashes forward, lightly damaging everything along the path, and
 * {@code waveDelayTicks} later a wave sweeps along that same path, dealing heavier damage.
 */
public class DelayedTrailingWaveSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "delayed_trailing_wave";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.COMBO;
    }

    @Override
    public String displayName() {
        return "Delayed Trailing Wave";
    }

    @Override
    public List<ParamDef> params() {
        // Template-specific entries come first and the shared spell-only parameters are appended
        // after them. The getters in cast and sweepWave read these by key and repeat the same
        // defaults.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("dashParticle", "minecraft:bubble", "Dash Particle"),
                ParamDef.particleParam("waveParticle", "minecraft:splash", "Wave Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("dashDistance", 8.0f, "Dash Distance"),
                ParamDef.floatParam("dashThickness", 1.0f, "Dash Contact Thickness"),
                ParamDef.floatParam("dashDamage", 4.0f, "Light Contact Damage During the Dash"),
                ParamDef.intParam("waveDelayTicks", 20, "Ticks Before the Wave Sweeps Back Along the Same Path"),
                ParamDef.floatParam("waveThickness", 3.0f, "Wave Width Along the Path"),
                ParamDef.floatParam("waveDamage", 14.0f, "Wave Damage"),
                ParamDef.intParam("waveSteps", 6, "Particle/Check Steps Along the Path for the Wave Sweep"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        Vec3 from = caster.m_20182_();
        // The end point is the start plus the look vector scaled by dashDistance. For example, a
        // unit look vector along +Z with the default 8 gives from + (0, 0, 8), and a negative
        // distance puts the end behind the caster.
        Vec3 to = from.m_82549_(caster.m_20154_().m_82490_(p.getFloat("dashDistance", 8f)));

        ParticleOptions dashPart = SpellMakerUtil.resolveParticle(p.getResourceLocation("dashParticle", "minecraft:bubble"));
        if (dashPart != null) {
            // Both ends are raised by 1 block so the 12-point line is drawn above the stored
            // positions rather than level with them.
            SpellMakerUtil.spawnParticleLine(level, dashPart, from.m_82520_(0, 1, 0), to.m_82520_(0, 1, 0), 12);
        }

        // Clamped to at least 0.1 so that a zero or negative setting still gives a usable contact
        // width.
        float dashThickness = Math.max(0.1f, p.getFloat("dashThickness", 1f));
        float dashDamage = p.getFloat("dashDamage", 4f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, from, to, caster, dashThickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, dashDamage, school, p);
        }
        // The caster is moved only after the dash damage is applied, so the segment gathering runs
        // while the caster is still at the start point.
        caster.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);

        // At least 1 tick, so a zero or negative delay still defers the wave to a later tick
        // instead of running it immediately.
        int delay = Math.max(1, p.getInt("waveDelayTicks", 20));
        // The main "oh-no" mechanic of this spell: the exact same line, checked again later as a delayed AoE wave.
        DelayedTaskScheduler.schedule(() -> sweepWave(level, caster, p, from, to), delay);
    }

    private void sweepWave(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 from, Vec3 to) {
        // The wave runs only while this check on the caster passes. Otherwise it spawns no
        // particles and deals no damage.
        if (!caster.m_6084_()) {
            return;
        }
        // The floor is 0.5, which is wider than the dash's 0.1 floor.
        float thickness = Math.max(0.5f, p.getFloat("waveThickness", 3f));
        float damage = p.getFloat("waveDamage", 14f);
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions waveParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("waveParticle", "minecraft:splash"));
        if (waveParticle != null) {
            // The particle count is waveSteps times 3, with a minimum of 8. The default 6 gives 18
            // points, while 2 would give 6, which is raised to 8.
            SpellMakerUtil.spawnParticleLine(level, waveParticle, from.m_82520_(0, 0.2, 0), to.m_82520_(0, 0.2, 0),
                    Math.max(8, p.getInt("waveSteps", 6) * 3));
        }
        // Tracking seen entities means each one is damaged at most once per sweep, even if
        // gatherAlongLine returns it more than once.
        Set<LivingEntity> seen = new HashSet<>();
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            if (seen.add(e)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
            }
        }
    }
}
