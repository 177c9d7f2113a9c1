/*
 * Fires a multi-strand projectile spell. The entity-or-spell override first gets a chance to take
 * over the cast; otherwise one CraftedHelixProjectile per strand is spawned from a common origin
 * with a common velocity, each given its own phase offset, and the winding itself is left to the
 * projectile.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedHelixProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Helix (unique). Fires N ({@code strandCount}, 1-6) projectiles: each is its own
 * {@link CraftedHelixProjectile} sharing one start point and velocity, with a
 * {@link CraftedHelixProjectile#setPhaseOffset phase offset} of {@code 2*pi*i/N}, so they wind around the
 * shared line as a multi-strand helix.
 */
public class HelixSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "helix"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Helix"; }

    @Override
    public List<ParamDef> params() {
        // A mutable copy, so the shared entity and spell parameter group can be appended.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                ParamDef.floatParam("damage", 10f, "Damage Per Entity Hit"),
                ParamDef.floatParam("radius", 2f, "Timeout Splash Radius"),
                ParamDef.intParam("strandCount", 2, "Strand Count (1-6)"),
                ParamDef.floatParam("amplitude", 0.6f, "Helix Amplitude"),
                ParamDef.floatParam("frequency", 0.3f, "Helix Frequency"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // The override receives damage, radius, school and the resolved particle; when it returns
        // true, none of the strands below are spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, params,
                params.getFloat("damage", 10f), params.getFloat("radius", 2f),
                params.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }

        // Strand count is held between 1 and 6, so the phase division below never divides by zero.
        int strandCount = Mth.m_14045_(params.getInt("strandCount", 2), 1, 6);
        Vec3 aim = caster.m_20154_();
        // Shared helix line: all strands travel from the same eye-height origin along the same aim vector.
        Vec3 origin = caster.m_146892_().m_82549_(aim.m_82490_(0.5));

        for (int i = 0; i < strandCount; i++) {
            // Each strand is a separate entity, configured from the same params before its model
            // and phase are set.
            CraftedHelixProjectile projectile = new CraftedHelixProjectile(level, caster);
            projectile.configure(params);
            projectile.setModelId(params.getString("mainVisualModel", ""));
            // Offsets split one turn evenly: with 3 strands they are 0, about 2.09 and about 4.19
            // radians; a single strand gets only 0.
            projectile.setPhaseOffset(Math.PI * 2 * i / strandCount);
            projectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Every strand gets the same arguments (1.4 and 0), so strands differ only by phase
            // offset and wind around one shared line.
            projectile.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, 1.4f, 0f);
            level.m_7967_(projectile);
        }
    }
}
