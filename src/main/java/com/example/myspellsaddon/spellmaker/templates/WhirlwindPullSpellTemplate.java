/*
 * Pulls living entities within a radius toward the caster and damages each one, unless a bound
 * spell override takes over the cast first. params() lists the tunable values with their defaults,
 * and cast() reads each value back with that same default as its fallback, so a changed default
 * has to be changed in both places. The cast shows a particle burst at the caster, then gives each
 * gathered target a horizontal velocity toward the caster plus a small lift, and applies damage to
 * it.
 */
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

public class WhirlwindPullSpellTemplate implements SpellMakerTemplate
{
    @Override
    public String id() { return "whirlwind_pull"; }

    @Override
    public String displayName() { return "Whirlwind Pull"; }

    @Override
    public List<ParamDef> params() {
        var p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:sweep_attack", "Pull Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("collisionThickness", 6.0f, "Pull Radius"),
            ParamDef.floatParam("pullStrength", 0.4f, "How Hard Targets Get Pulled In"),
            ParamDef.floatParam("damage", 5.0f, "Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sweep_attack"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override handles the cast, nothing below runs: no particles, no pull and no
        // damage.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 c = caster.m_20182_();
        float thickness = values.getFloat("collisionThickness", 6.0f);
        float strength = values.getFloat("pullStrength", 0.4f);
        float damage = values.getFloat("damage", 5.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:sweep_attack"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, values, particle);
        }

        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, c, thickness, caster)) {
            // pull toward caster
            Vec3 toCaster = c.m_82546_(target.m_20182_());
            // A target almost exactly on the caster gets a zero pull, so a near-zero vector is
            // never normalized. Otherwise the direction is made unit length and scaled by
            // strength, so with the default 0.4 every target gains 0.4 blocks per tick toward the
            // caster, whatever its distance.
            Vec3 pull = toCaster.m_82556_() < 1e-4 ? Vec3.f_82478_ : toCaster.m_82541_().m_82490_(strength);
            // The new velocity is added to the target's current motion rather than replacing it.
            // The vertical part is a fixed 0.05 instead of the pull's own y, so targets are
            // dragged horizontally and lifted slightly even when they sit above or below the
            // caster.
            target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, 0.05, pull.f_82481_));
            // Flags the entity so that its changed velocity is synced to clients.
            target.f_19864_ = true;
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
