/*
 * Fires a single volley of impact projectiles from a horizontal ring around the caster. When the
 * entity-or-spell override takes the cast, nothing else happens. Otherwise the shot count, blend
 * factor, spin sign and power are clamped once. Each shot's spawn point and launch direction then
 * come from its angle on the ring, and each projectile is configured from the same parameter
 * values, placed and added to the level on its own.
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
 * Spellmaker template: {@code orbit_ring_shot}.
 *
 * <p>Spawns a ring of impact projectiles around the caster and fires them all at once, each along a mix of
 * the ring's tangent and its outward direction at that shot's position.
 */
public class OrbitRingShotSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on how many shots a single cast can spawn, regardless of what the player configured. */
    private static final int MAX_COUNT = 24;

    @Override public String id() { return "orbit_ring_shot"; }
    @Override public TemplateCategory category() { return TemplateCategory.ORBITALS; }
    @Override public String displayName() { return "Orbit Ring Shot"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 1.8f, "Explosion Radius"),
                ParamDef.intParam("count", 10, "Number of Shots (capped at 24)"),
                ParamDef.floatParam("ringRadius", 1.5f, "Spawn Ring Radius"),
                ParamDef.floatParam("heightOffset", 1.0f, "Ring Height Above Caster Feet"),
                ParamDef.floatParam("outwardBias", 0.4f, "Radial-Out Mix (0 = pure spin, 1 = pure out)"),
                ParamDef.boolParam("clockwise", true, "Spin Direction"),
                ParamDef.floatParam("power", 1.3f, "Launch Power"),
                // Damage Over Time
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared entity and spell parameters are appended after the template's own, so the
        // template-specific entries come first in the list.
        out.addAll(SpellMakerUtil.entityAndSpellParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // The override gets this template's damage, radius, school and resolved particle, so a
        // substituted entity or spell uses the same values; when it returns true the ring is never
        // built.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, p,
                p.getFloat("damage", 5.0f), p.getFloat("radius", 1.8f),
                p.getString("school", "irons_spellbooks:fire"),
                SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:crit")))) {
            return;
        }
        // The count is held between 2 and MAX_COUNT: a request for 0 fires 2 shots and one for 30
        // fires 24.
        int count = Math.min(MAX_COUNT, Math.max(2, p.getInt("count", 10)));
        float ringRadius = p.getFloat("ringRadius", 1.5f);
        // The bias is clamped to 0..1 so the two blend weights (1 - bias and bias) never go
        // negative.
        double outwardBias = Math.max(0.0, Math.min(1.0, p.getFloat("outwardBias", 0.4f)));
        // The sign flips the tangent vector and so sets the spin sense; the radial part is
        // unaffected.
        double dir = p.getBoolean("clockwise", true) ? 1.0 : -1.0;
        // Power has a floor of 0.1, so a zero or negative setting still launches the shots.
        float power = Math.max(0.1f, p.getFloat("power", 1.3f));

        Vec3 ringCenter = caster.m_20182_().m_82520_(0.0, p.getFloat("heightOffset", 1.0f), 0.0);

        for (int i = 0; i < count; i++) {
            // Shots are spaced evenly around the ring: with count 10 each step is 36 degrees,
            // starting at angle 0 for i = 0.
            double angle = (Math.PI * 2.0) * i / count;

            // Blend of tangential (spin) and radial (outward) direction, weighted by outwardBias.
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // This is the radial vector turned a quarter turn in the horizontal plane. At angle 0
            // the radial is (1,0,0) and the tangent is (0,0,dir), so the two are perpendicular for
            // every shot.
            Vec3 tangent = new Vec3(-Math.sin(angle) * dir, 0.0, Math.cos(angle) * dir);
            Vec3 launchDir = tangent.m_82490_(1.0 - outwardBias)
                    .m_82549_(radial.m_82490_(outwardBias))
                    .m_82541_();

            // Each shot spawns ringRadius blocks out from the centre along its own radial, so its
            // launch direction starts from its own slot.
            Vec3 spawnPos = ringCenter.m_82549_(radial.m_82490_(ringRadius));
            CraftedImpactProjectile proj = new CraftedImpactProjectile(level, caster);
            proj.configure(p);
            // The model id is read from "mainVisualModel" with an empty default; that key is not
            // among this template's declared params.
            proj.setModelId(p.getString("mainVisualModel", ""));
            proj.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            // No inaccuracy: each shot flies exactly along its own launch direction.
            proj.m_6686_(launchDir.f_82479_, launchDir.f_82480_, launchDir.f_82481_, power, 0.0f);
            level.m_7967_(proj);
        }
    }
}
