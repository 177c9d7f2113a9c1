/*
 * Fires one CraftedImpactProjectile from just ahead of the cast origin along the caster's look
 * direction, with arcLift added to the vertical component. The shared entity/spell override is
 * tried first, using damage, radius, school and the resolved particle. When the override handles
 * the cast, no projectile is made; otherwise the projectile takes the rest of its settings from
 * configure(p).
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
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
 * Lob Shot - fires a {@link CraftedImpactProjectile} along the caster's look
 * direction with extra upward lift added, so it travels on a higher arc.
 */
public class LobShotSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "lob_shot"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Lob Shot"; }

    @Override
    public List<ParamDef> params() {
        // Mutable list so the shared entity and spell params can be appended.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 16f, "Damage"),
                ParamDef.floatParam("radius", 3f, "Radius"),
                ParamDef.floatParam("arcLift", 0.5f, "Upward Arc Added to Launch (0 = flat)"),
                ParamDef.floatParam("launchPower", 1.2f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.entityAndSpellParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // Delegate to the shared entity/spell override when one is selected.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p,
                p.getFloat("damage", 16f), p.getFloat("radius", 3f),
                p.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit"))))
            return;

        // An arcLift of 0 leaves the launch direction equal to the look direction.
        float arcLift = p.getFloat("arcLift", 0.5f);
        // Launch power has a floor of 0.1.
        float power = Math.max(0.1f, p.getFloat("launchPower", 1.2f));

        Vec3 look = caster.m_20154_();
        // The lift tilts the direction upward: a level look (1, 0, 0) with lift 0.5 becomes (1,
        // 0.5, 0), about 27 degrees above horizontal.
        Vec3 velocity = new Vec3(look.f_82479_, look.f_82480_ + arcLift, look.f_82481_);
        // Spawns half a block along the look direction from the cast origin.
        Vec3 spawnPos = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));

        var entity = new CraftedImpactProjectile(level, caster);
        // Configuration, model and position are all set before the entity is added to the level on
        // the last line.
        entity.configure(p);
        entity.setModelId(p.getString("mainVisualModel", ""));
        entity.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        // Power sets the launch speed, and an inaccuracy of 0 adds no random spread.
        entity.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, power, 0f);
        level.m_7967_(entity);
    }
}
