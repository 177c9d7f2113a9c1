package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Siphon — a lifesteal line: strikes everything along a line in the caster's
 * look direction up to the max range, healing the caster for a percentage of
 * the total damage dealt.
 */
public class SiphonSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "siphon"; }

    @Override
    public String displayName() { return "Siphon"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:witch", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("maxRange", 15f, "Max Range"),
                ParamDef.floatParam("damage", 10f, "Damage"),
                ParamDef.floatParam("lifestealPercent", 0.5f, "Lifesteal Percent (0-1)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("maxRange", 15f);
        float damage = values.getFloat("damage", 10f);
        float lifesteal = values.getFloat("lifestealPercent", 0.5f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:witch"));
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 end = origin.m_82549_(caster.m_20154_().m_82490_(range));
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, origin, end, 10);
        List<LivingEntity> targets = SpellMakerUtil.gatherAlongLine(level, origin, end, caster);
        float dealt = 0f;
        for (LivingEntity target : targets) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            dealt += damage;
        }
        if (dealt > 0f) caster.m_5634_(dealt * lifesteal);
    }
}
