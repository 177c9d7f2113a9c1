/*
 * Casts a configurable wave projectile in the caster's facing direction. cast first offers the
 * cast to the shared entity-or-spell override using the damage, radius, school and particle
 * parameters. Only when that override declines does it build a CraftedTsunamiProjectile, hand it
 * the full ParamValues through configure, position and launch it, and add it to the level. The
 * trail, rise and damage-over-time behaviour all live in the projectile and are driven by the
 * parameters listed in params.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTsunamiProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Tsunami — a wave projectile that rises as it travels forward and leaves a damaging trail behind it. */
public class TsunamiSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "tsunami"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Tsunami"; }

    /**
     * The template's thirteen parameters come first and the shared entity-and-spell parameters are
     * appended after them.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:splash", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 8, "Damage Per Trail Pulse"),
                ParamDef.floatParam("radius", 3, "Trail Pulse Radius"),
                ParamDef.floatParam("projectileSpeed", 0.8f, "Forward Speed"),
                ParamDef.floatParam("riseSpeed", 0.05f, "Rise Speed (per tick)"),
                ParamDef.intParam("trailIntervalTicks", 4, "Trail Pulse Interval (ticks)"),
                ParamDef.intParam("trailLifetimeTicks", 20, "Trail Marker Lifetime (ticks)"),
                ParamDef.intParam("lifetimeTicks", 100, "Wave Lifetime (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 8);
        float radius = values.getFloat("radius", 3);
        // Damage and radius are read before the override check because the override needs them
        // too; if it handles the cast, no wave is spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius,
                values.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:splash")))) return;
        float speed = values.getFloat("projectileSpeed", 0.8f);
        Vec3 look = caster.m_20154_();
        // The spawn point is half a block along the look vector from the caster's m_146892_
        // position.
        Vec3 muzzle = caster.m_146892_().m_82549_(look.m_82490_(0.5));
        CraftedTsunamiProjectile wave = new CraftedTsunamiProjectile(level, caster);
        wave.configure(values);
        // A missing mainVisualModel value is passed through as an empty string.
        wave.setModelId(values.getString("mainVisualModel", ""));
        wave.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        // The wave is launched along the look vector at projectileSpeed, with 0 as the final
        // argument; it exists in the world only after the m_7967_ call that follows.
        wave.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0);
        level.m_7967_(wave);
    }
}
