/*
 * Gathers living entities within a radius of the caster and makes each one that is a Mob target
 * the caster, after a particle burst 1.5 above the caster. Unlike the pulse variant it uses
 * gatherInRadius rather than a box, and it adds the spell-only parameter group.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TauntSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "taunt"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Taunt"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(java.util.List.of(
                ParamDef.particleParam("particle", "minecraft:angry_villager", "Particle"),
                ParamDef.floatParam("radius", 10f, "Radius")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:angry_villager"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports true, nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float radius = params.getFloat("radius", 10f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:angry_villager"));
        // If the particle id does not resolve, only the burst is skipped, and the taunt still
        // applies.
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, caster.m_20185_(), caster.m_20186_() + 1.5,
                caster.m_20189_(), params, particle);
        // The caster is passed to gatherInRadius along with the centre and radius; the default
        // radius here is 10.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), radius, caster)) {
            // Gathered entities that are not Mob instances, such as players, are left unchanged;
            // only Mob instances are retargeted.
            if (e instanceof Mob mob) mob.m_6710_(caster);
        }
    }
}
