/*
 * Defines the "lightning" spell template, which spawns one lightning bolt entity at the nearest
 * living entity within maxRange, or ahead of the caster if none is found. When dealDamage is on,
 * it also damages each living entity other than the caster inside a box around the strike point.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Strikes a lightning bolt at the nearest living target (or ahead of the caster); optionally damages everything in a radius. */
public class LightningSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "lightning"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Lightning"; }

    @Override
    public List<ParamDef> params() {
        return List.of(ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("maxRange", 16F, "Max Target Range"),
                ParamDef.boolParam("dealDamage", true, "Deal Damage"),
                ParamDef.floatParam("damage", 20F, "Damage"),
                ParamDef.floatParam("radius", 3F, "Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"));
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        float maxRange = v.getFloat("maxRange", 16F);
        boolean dealDamage = v.getBoolean("dealDamage", true);
        float dmg = v.getFloat("damage", 20F);
        float radius = v.getFloat("radius", 3F);
        String school = v.getString("school", "irons_spellbooks:lightning");

        // Target lookup is centered on the caster's position and limited to maxRange, with the
        // caster passed in to the search.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxRange, caster);
        // Without a target, the bolt lands min(maxRange, 8) blocks ahead: 8 at the default of 16,
        // or 5 if maxRange is 5.
        Vec3 strike = target != null ? target.m_20182_()
                : caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(Math.min(maxRange, 8.0)));

        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // If no bolt entity can be created, the cast ends here and deals no area damage either.
        if (bolt == null) return;
        bolt.m_6027_(strike.f_82479_, strike.f_82480_, strike.f_82481_);
        bolt.m_20874_(!dealDamage); // visual-only when damage is off
        // The bolt gets the m_20879_ call only when the caster is a ServerPlayer; other casters
        // skip that step.
        if (caster instanceof ServerPlayer sp) {
            bolt.m_20879_(sp);
        }
        level.m_7967_(bolt);

        if (dealDamage) {
            // The damage zone is an axis-aligned cube with side 2 × radius, not a sphere: at
            // radius 3 it is 6 blocks wide, and its corners reach about 5.2 blocks from the strike
            // point.
            AABB box = new AABB(strike.f_82479_ - radius, strike.f_82480_ - radius, strike.f_82481_ - radius,
                    strike.f_82479_ + radius, strike.f_82480_ + radius, strike.f_82481_ + radius);
            // The filter leaves out the caster and any entity that fails m_6084_; with no target
            // found, the area still takes damage at the fallback point.
            for (LivingEntity e : level.m_6443_(LivingEntity.class, box, other -> other != caster && other.m_6084_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, dmg, school, v);
            }
        }
    }
}
