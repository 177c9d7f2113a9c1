/*
 * Fires an instant sonar ping from the caster's position that damages and marks every enemy found
 * within the ping radius. `cast` does all of its work at once: it spawns the emitter prop and a
 * central particle, schedules four ring particles, then damages each enemy from
 * `DrawnSpellUtil.enemiesNear`, boosting the damage when `m_142582_` reports false for that
 * target. It finishes with a sonic-charge sound at the center.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Sonar Pulse.</b>
 * Emits four expanding particle rings around the caster. Every enemy within the ping radius takes damage,
 * multiplied if the caster has no line of sight to it, and is given the glowing effect for the reveal
 * duration.
 */
public class SonarPulseSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "sonar_pulse";
    }

    @Override
    public String displayName() {
        return "Sonar Pulse";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.INSTANT_CAST;
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:echo_shard", "Emitter Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("radius", 16f, "Ping Radius"),
                ParamDef.floatParam("damage", 3f, "Damage"),
                ParamDef.floatParam("hiddenMultiplier", 3f, "Damage Multiplier vs Enemies Out of Sight"),
                ParamDef.intParam("revealTicks", 200, "Glowing Duration (ticks)")));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sculk_charge_pop"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // Rings, enemy search and sound all use this position, taken once at cast time.
        Vec3 center = caster.m_20182_();
        float radius = params.getFloat("radius", 16f);
        SpellVisualProp.spawn(level, caster.m_146892_().m_82520_(0, 0.8, 0), params,
                "mainVisual", "minecraft:echo_shard", 20);
        SpellParticles.send(level, ParticleTypes.f_235902_, center.f_82479_, center.f_82480_ + 1.0,
                center.f_82481_, 1, 0, 0, 0, 0);
        // The loop variable changes on each pass, so the lambda cannot capture it directly. Each
        // ring's radius is copied into a final local instead. With radius 16, rings of 4, 8, 12
        // and 16 appear after delays of 2, 4, 6 and 8 ticks.
        for (int ring = 1; ring <= 4; ring++) {
            final double ringRadius = radius * ring / 4.0;
            DelayedTaskScheduler.schedule(() -> SpellMakerUtil.spawnParticleRing(
                    level, ParticleTypes.f_235900_, center.m_82520_(0, 1.0, 0), ringRadius, 40), ring * 2);
        }

        String school = params.getString("school", "irons_spellbooks:eldritch");
        float baseDamage = params.getFloat("damage", 3f);
        int revealTicks = Math.max(1, params.getInt("revealTicks", 200));
        // Damage is applied in this same call, before any of the scheduled rings appear, so the
        // rings are only a visual.
        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, center, radius)) {
            // A target is hidden when `caster.m_142582_(target)` returns false. With the defaults,
            // hidden enemies take 3 × 3 = 9 and visible ones take 3.
            boolean hidden = !caster.m_142582_(target);
            float dmg = hidden ? baseDamage * params.getFloat("hiddenMultiplier", 3f) : baseDamage;
            SpellMakerUtil.applyDamage(level, caster, caster, target, dmg, school, params);
            // The effect is applied to every enemy found, hidden or not, with amplifier 0 and both
            // boolean flags false. Its duration is `revealTicks`, floored at 1.
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19619_, revealTicks, 0, false, false));
        }
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.warden.sonic_charge", 1f, 1.6f);
    }
}
