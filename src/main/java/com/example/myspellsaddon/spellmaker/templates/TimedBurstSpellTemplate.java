/*
 * Fires one timed-burst projectile straight along the caster's facing, unless the entity-or-spell
 * override consumes the cast first. The burst count and interval are not read in this file. The
 * projectile receives the full ParamValues through configure before it is placed and launched.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTimedBurstProjectile;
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

/**
 * Timed Burst — fires a single slow timed-burst projectile along the caster's facing,
 * configured with §oburstCount§r and §oburstIntervalTicks§r. Entity/spell bindable.
 */
public class TimedBurstSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "timed_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Timed Burst"; }

    /**
     * The template's own params come first, and the shared entity-and-spell params are appended
     * after them.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 10.0f, "Damage Per Burst"),
                ParamDef.floatParam("radius", 2.5f, "Radius Per Burst"),
                ParamDef.intParam("burstIntervalTicks", 12, "Burst Interval (ticks, 12 = 0.6s)"),
                ParamDef.intParam("burstCount", 3, "Burst Count"),
                ParamDef.floatParam("projectileSpeed", 0.5f, "Projectile Speed (slow)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // The override gets the same damage, radius, school and particle defaults that the params
        // declare, so a bound entity or spell sees identical values.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, v.getFloat("damage", 10f),
                v.getFloat("radius", 2.5f), v.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit")))) return;

        float spd = v.getFloat("projectileSpeed", 0.5f);
        Vec3 look = caster.m_20154_();
        // The start point is half a block ahead of the eye along the look vector, the same offset
        // the tidal-wave fan uses.
        Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));

        CraftedTimedBurstProjectile proj = new CraftedTimedBurstProjectile(level, caster);
        // configure runs before positioning and launch, and setModelId reads mainVisualModel with
        // an empty-string default.
        proj.configure(v);
        proj.setModelId(v.getString("mainVisualModel", ""));
        proj.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Speed comes only from projectileSpeed, and inaccuracy is zero, so the shot follows the
        // look vector exactly.
        proj.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, spd, 0.0f);
        level.m_7967_(proj);
    }
}
