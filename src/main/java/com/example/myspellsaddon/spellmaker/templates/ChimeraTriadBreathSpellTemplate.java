/*
 * Fires a one-shot horizontal fan of breath jets from the caster's cast origin, spread evenly
 * across a cone around the look direction. Jets cycle fire, poison and lightning by index, each
 * with its own particle, school and damage, and only poison jets may carry the DoT settings. For
 * each jet a particle line is drawn and every living entity gathered along the line takes that
 * jet's damage. Nothing is scheduled; all work happens inside cast.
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
import net.minecraft.world.phys.Vec3;

/** Chimera Triad Breath: a horizontal fan of breath jets fired from the caster around its look direction, cycling
 *  fire / poison / lightning (each its own config row). Every living entity touched by a jet's line hitbox takes
 *  that jet's matching damage; poison jets can also apply the shared DoT helper. One-shot: the whole fan fires on
 *  cast. Reuses {@link SpellMakerUtil#gatherAlongLine}. */
public class ChimeraTriadBreathSpellTemplate implements SpellMakerTemplate {

    /** Upper bound on {@code jetCount}. */
    private static final int MAX_JET_COUNT = 64;

    @Override public String id() { return "chimera_triad_breath"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Chimera Triad Breath"; }

    /**
     * The three per-element rows come first, then the shared spell-only parameters are appended.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.particleParam("fireParticle", "minecraft:flame", "Fire Jet Particle"),
                ParamDef.particleParam("poisonParticle", "minecraft:witch", "Poison Jet Particle"),
                ParamDef.particleParam("lightningParticle", "minecraft:electric_spark", "Lightning Jet Particle"),
                ParamDef.schoolParam("fireSchool", "irons_spellbooks:fire", "Fire School"),
                ParamDef.schoolParam("poisonSchool", "irons_spellbooks:nature", "Poison School"),
                ParamDef.schoolParam("lightningSchool", "irons_spellbooks:lightning", "Lightning School"),
                ParamDef.intParam("jetCount", 9, "Total Jets in the Fan"),
                ParamDef.floatParam("coneAngleDegrees", 90f, "Spread Cone Angle"),
                ParamDef.floatParam("jetRange", 8f, "Jet Range"),
                ParamDef.floatParam("fireDamage", 6f, "Fire Jet Damage"),
                ParamDef.floatParam("poisonDamage", 4f, "Poison Jet Damage"),
                ParamDef.floatParam("lightningDamage", 5f, "Lightning Jet Damage"),
                ParamDef.floatParam("collisionRadius", 1.2f, "Jet Collision Thickness"),
                ParamDef.boolParam("poisonAppliesDot", true, "Poison Jets Apply Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "Poison DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "Poison DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound spell takes over, no jets fire.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        ParticleOptions fireParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("fireParticle", "minecraft:flame"));
        ParticleOptions poisonParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("poisonParticle", "minecraft:witch"));
        ParticleOptions lightningParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("lightningParticle", "minecraft:electric_spark"));
        String fireSchool = p.getString("fireSchool", "irons_spellbooks:fire");
        String poisonSchool = p.getString("poisonSchool", "irons_spellbooks:nature");
        String lightningSchool = p.getString("lightningSchool", "irons_spellbooks:lightning");
        boolean poisonAppliesDot = p.getBoolean("poisonAppliesDot", true);
        int dotDurationTicks = p.getInt("dotDurationTicks", 60);
        int dotTickInterval = p.getInt("dotTickInterval", 10);

        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        // Only the horizontal heading is kept, measured with atan2(z, x); the jets ignore looking
        // up or down.
        double baseYaw = Math.atan2(look.f_82481_, look.f_82479_);

        // Clamped to 1..64 jets.
        int jetCount = Math.min(MAX_JET_COUNT, Math.max(1, p.getInt("jetCount", 9)));
        double cone = Math.toRadians(p.getFloat("coneAngleDegrees", 90f));
        double jetRange = p.getFloat("jetRange", 8f);
        float collisionRadius = p.getFloat("collisionRadius", 1.2f);

        for (int i = 0; i < jetCount; i++) {
            // Jets are spaced evenly from one cone edge to the other, e.g. 9 jets over 90 degrees
            // run from -45 to +45 in 11.25-degree steps; a single jet gets t = 0.5 and points
            // straight ahead.
            double t = jetCount == 1 ? 0.5 : i / (double) (jetCount - 1);
            double angle = baseYaw - cone / 2 + cone * t;
            // cos and sin of the angle rebuild a unit horizontal direction, so jetRange is the jet
            // length in blocks.
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            Vec3 end = origin.m_82549_(direction.m_82490_(jetRange));

            // Round-robin the three elements across the fan so fire/poison/lightning interleave.
            int kind = i % 3;
            ParticleOptions particle;
            String school;
            float damage;
            boolean applyDot;
            // Element comes from i % 3, e.g. 9 jets give 3 of each and 4 jets give fire, poison,
            // lightning, fire; damage values are read per jet.
            switch (kind) {
                case 0 -> { particle = fireParticle; school = fireSchool; damage = p.getFloat("fireDamage", 6f); applyDot = false; }
                case 1 -> { particle = poisonParticle; school = poisonSchool; damage = p.getFloat("poisonDamage", 4f); applyDot = poisonAppliesDot; }
                default -> { particle = lightningParticle; school = lightningSchool; damage = p.getFloat("lightningDamage", 5f); applyDot = false; }
            }

            // A missing particle only skips the visual; the jet still deals damage.
            if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, origin, end, 8);
            // Hits are not shared across jets, so an entity inside overlapping jets is damaged
            // once per jet.
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, origin, end, caster, collisionRadius)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, applyDot, dotDurationTicks, dotTickInterval);
            }
        }
    }
}
