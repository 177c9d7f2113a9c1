/*
 * Spawns two energy orb projectiles from one point just ahead of the caster's eyes, both aimed
 * along the look direction at speed 1.0 with no spread. Both are configured from the same params
 * and differ only in side (-1 for the left, 1 for the right) and in the flag passed with it. Any
 * further movement and damage come from CraftedEnergyOrbProjectile. After both are added to the
 * level, each is given the other as its sibling, so the link runs both ways.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedEnergyOrbProjectile;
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

/** Two linked orbs fired side by side; each is told its side and the other orb as its sibling. */
public class EnergyBladeSpellTemplate implements SpellMakerTemplate
{
    @Override public String id() { return "energy_blade"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Energy Blade"; }

    @Override
    public List<ParamDef> params()
    {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 15F, "Damage Per Pulse"),
                ParamDef.floatParam("amplitude", 2.5F, "Diverge Width"),
                ParamDef.floatParam("finalSeparation", 1.5F, "Final Blade Length"),
                ParamDef.intParam("divergeTicks", 10, "Diverge Duration (ticks)"),
                ParamDef.intParam("convergeTicks", 10, "Converge Duration (ticks)"),
                ParamDef.intParam("threadDurationTicks", 20, "Thread Duration After Linking (ticks)"),
                ParamDef.intParam("threadTickInterval", 2, "Thread Damage Pulse Interval (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 direction = caster.m_20154_();
        // Both orbs start at this point, half a block along the look direction from the eye
        // position, so they begin overlapping.
        Vec3 origin = caster.m_146892_().m_82549_(direction.m_82490_(0.5D));
        CraftedEnergyOrbProjectile left = new CraftedEnergyOrbProjectile(level, caster);
        left.configure(params);
        left.setModelId(params.getString("mainVisualModel", ""));
        left.setSide(-1, true);
        left.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Identical speed (1.0) and inaccuracy (0) mean that at launch the two orbs share position
        // and velocity and differ only in the side set above.
        left.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.0F, 0.0F);
        level.m_7967_(left);
        CraftedEnergyOrbProjectile right = new CraftedEnergyOrbProjectile(level, caster);
        right.configure(params);
        right.setModelId(params.getString("mainVisualModel", ""));
        right.setSide(1, false);
        right.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        right.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.0F, 0.0F);
        level.m_7967_(right);
        // Siblings are linked only after both orbs exist, since each call stores a reference to
        // the other.
        left.setSibling(right);
        right.setSibling(left);
    }
}
