/*
 * Provides the split projectile ability in three mutually exclusive ways, checked in order: a
 * bound spell takes over the cast, the primary can be spawned as a fusing entity whose detonation
 * releases the secondaries, or one or more CraftedSplitProjectile instances are launched. The
 * projectile path hands each projectile the full parameter set through configure, while the entity
 * path reads damage, radius, school, particle, fuse and damage-over-time values here and passes
 * them to SpellMakerUtil. The parameter list groups the primary and secondary values with shared
 * particle slots, projectile count and the entity and spell bindings.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedSplitProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * On impact, fires secondary "split" projectiles from the impact point.
 */
public class SplitSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "split"; }

    @Override
    public String displayName() { return "Split"; }

    @Override
    public List<ParamDef> params() {
        // Primary and secondary values are defined side by side; the secondary ones are read by
        // code outside this class through the shared params object.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Main Visual"),
                ParamDef.itemParam("secondaryVisual", "minecraft:snowball", "Secondary Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 20.0f, "Damage"),
                ParamDef.floatParam("radius", 3.0f, "Radius"),
                ParamDef.intParam("splitCount", 3, "Split Count"),
                ParamDef.floatParam("secondaryDamage", 8.0f, "Secondary Damage"),
                ParamDef.floatParam("secondaryRadius", 2.0f, "Secondary Radius")));
        // Extra particle slots (up to 8, see maxExtraParticleSlots).
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        // Projectile count params.
        out.addAll(SpellMakerUtil.projectileCountParams());
        // Primary-as-entity: the primary becomes a spawned entity that fuses and then
        // spawns the split secondaries.
        out.addAll(List.of(
                ParamDef.boolParam("primaryIsEntity", false, "Primary Is Entity"),
                new ParamDef("primaryEntity", ParamType.ENTITY, "minecraft:parrot", "Primary Entity"),
                ParamDef.intParam("entityVariant", -1, "Entity Variant (-1 = random, both slots)"),
                ParamDef.boolParam("secondaryIsEntity", false, "Secondary Is Entity"),
                new ParamDef("secondaryEntity", ParamType.ENTITY, "minecraft:parrot", "Secondary Entity"),
                ParamDef.intParam("entityFuseTicks", 30, "Entity Fuse (ticks)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"),
                // A bound spell replaces the whole cast; leave spellId unset for the normal flow.
                ParamDef.spellIdParam("spellId", "", "Bound Spell (optional, overrides projectile)"),
                ParamDef.intParam("spellLevel", 1, "Bound Spell Level")));
        // The returned list is a mutable ArrayList built in four groups, so the order here is the
        // order the parameters are listed in.
        return out;
    }

    /**
     * Raises the extra particle slot limit to 8 for this template.
     */
    @Override
    public int maxExtraParticleSlots() { return 8; }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // Spell binding takes over the whole ability.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // Entity mode is checked only after the spell override and returns before any projectile
        // is launched.
        if (params.getBoolean("primaryIsEntity", false)) {
            castPrimaryAsEntity(level, caster, params);
            return;
        }
        // The supplier builds one fully configured projectile per call, so launchMultiple can
        // create as many as the projectile count params ask for.
        SpellMakerUtil.launchMultiple(level, caster, params, () -> {
            CraftedSplitProjectile ball = new CraftedSplitProjectile(level, caster);
            ball.configure(params);
            ball.setModelId(params.getString("mainVisualModel", ""));
            return ball;
        });
    }

    /** Primary as a spawned entity: it fuses, then spawns the split secondaries at the
     *  detonation point via {@link SpellMakerUtil#spawnFuseEntity}. */
    private void castPrimaryAsEntity(ServerLevel level, LivingEntity caster, ParamValues params) {
        Vec3 look = caster.m_20154_();
        // The entity spawns half a unit along the look vector from the cast origin, as the
        // projectile templates do.
        Vec3 spawnPos = SpellMakerUtil.castOrigin(caster).m_82549_(look.m_82490_(0.5));
        ResourceLocation entityId =
                params.getResourceLocation("primaryEntity", "minecraft:parrot");
        int variant = params.getInt("entityVariant", -1);
        // The fuse is floored at 1 tick, so 0 or a negative value still lets the entity detonate.
        int fuseTicks = Math.max(1, params.getInt("entityFuseTicks", 30));

        float damage = params.getFloat("damage", 20.0f);
        float radius = params.getFloat("radius", 3.0f);
        String school = params.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle =
                SpellMakerUtil.resolveParticle(params.getResourceLocation("particle", "minecraft:crit"));

        // Derived from the look vector scaled by 1.3 and raised by 0.25; with a level look of
        // (0,0,1) this gives (0,0.25,1.3).
        Vec3 firingTarget = look.m_82490_(1.3).m_82520_(0, 0.25, 0);
        SpellMakerUtil.spawnFuseEntity(level, entityId, spawnPos, firingTarget, caster,
                damage, radius, school, particle, fuseTicks,
                (pos) -> SpellMakerUtil.spawnSplitSecondaries(level, caster, pos, look, params),
                params.getBoolean("damageOverTime", false),
                params.getInt("dotDurationTicks", 60),
                params.getInt("dotTickInterval", 10), variant, params);
    }
}
