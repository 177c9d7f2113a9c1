/*
 * Starts a soul-harvest field around the caster. cast only arms GravemindTracker with the caster,
 * the caster's current position, the radius and the spirit settings, and then marks the field's
 * edge with one ring of particles on the casting tick. Nothing here repeats or is scheduled, so
 * the ring is drawn once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.GravemindTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class GravemindSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "gravemind"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override
    public String displayName() { return "Gravemind"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> ps = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:soul", "Field Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "Spirit School"),

            ParamDef.floatParam("radius", 8f, "Harvest Field Radius"),
            ParamDef.intParam("durationTicks", 200, "Field Lifetime (ticks)"),
            ParamDef.floatParam("spiritDamage", 6f, "Damage a Vengeful Spirit Deals"),
            ParamDef.floatParam("spiritSpeed", 1.0f, "Spirit Homing Speed (blocks/tick)"),
            ParamDef.floatParam("spiritTurnStrength", 0.4f, "Spirit Turn Strength (0-1)")));
        ps.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul"));
        ps.addAll(SpellMakerUtil.spellOnlyParams());
        return ps;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When this returns true nothing is armed and no ring is drawn.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 center = caster.m_20182_();
        float radius = p.getFloat("radius", 8f);
        // Duration is floored at 1 tick and spirit speed at 0.05 before reaching the tracker;
        // damage and turn strength pass through unclamped.
        GravemindTracker.arm(caster, center, radius,
            Math.max(1, p.getInt("durationTicks", 200)),
            p.getFloat("spiritDamage", 6f),
            Math.max(0.05f, p.getFloat("spiritSpeed", 1.0f)),
            p.getFloat("spiritTurnStrength", 0.4f),
            p.getString("school", "irons_spellbooks:ender"));

        ParticleOptions part = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:soul"));
        if (part != null) {
            // Six points per block of radius with a floor of 16: radius 8 gives 48 points, while
            // radius 2 would give 12 and is raised to 16.
            int points = Math.max(16, (int) (radius * 6));
            for (int i = 0; i < points; i++) {
                double a = (Math.PI * 2 * i) / points;
                // Each point sits on the circle at the field radius, 0.2 above the centre, as a
                // single particle with no spread.
                SpellParticles.send(level, part,
                    center.f_82479_ + Math.cos(a) * radius, center.f_82480_ + 0.2, center.f_82481_ + Math.sin(a) * radius,
                    1, 0, 0, 0, 0);
            }
        }
    }
}
