/*
 * Makes every Mob inside a cube around the caster set the caster as its target, after a particle
 * burst at the caster; it reads the radius once and deals no damage.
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
import net.minecraft.world.phys.AABB;

public class TauntPulseSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "taunt_pulse"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Taunt Pulse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(java.util.List.of(
                ParamDef.particleParam("particle", "minecraft:angry_villager", "Particle"),
                ParamDef.floatParam("radius", 8f, "Radius")
        ));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:angry_villager"));
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // A true result from the bound-spell override ends the cast with no burst and no taunt.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        float radius = params.getFloat("radius", 8f);
        double cx = caster.m_20185_(), cy = caster.m_20186_(), cz = caster.m_20189_();
        ParticleOptions particle = SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:angry_villager"));
        // A particle id that does not resolve only skips the burst; the taunt below still runs.
        if (particle != null) SpellMakerUtil.sendParticleBurst(level, cx, cy + caster.m_20206_(), cz, params, particle);

        // The area is an axis-aligned cube, not a sphere: with radius 8 it spans 16 blocks per
        // side, so a mob at a corner can be about 13.9 blocks away.
        AABB area = new AABB(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        // The filter leaves out the caster itself, so a Mob caster never targets itself, and it
        // also leaves out mobs whose m_6084_() is false.
        for (Mob mob : level.m_6443_(Mob.class, area, m -> m != caster && m.m_6084_())) {
            mob.m_6710_(caster);
        }
    }
}
