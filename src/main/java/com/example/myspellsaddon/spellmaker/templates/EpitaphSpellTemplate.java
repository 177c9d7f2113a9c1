/*
 * Casts The Epitaph either as a sweeping wave or as a fast slug, after first letting a bound spell
 * take over the cast. Both modes build the same kind of block-visual projectile from the
 * ParamValues and launch it from half a block ahead of the cast origin. Each then starts a check
 * that runs once on the cast tick and reschedules itself one tick later through
 * DelayedTaskScheduler. The wave's check deals the damage itself, along a sideways line through
 * the projectile, while the slug relies on its direct-hit callback. Both checks stop when the
 * projectile is gone, the caster dies or the range from the launch point is reached.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "The Epitaph": one spell with two modes, chosen by the "chargedModeEnabled" toggle.
 *
 * <p><b>Normal mode:</b> a horizontal wave travels forward from the caster — each tick it
 * gathers everything along its current line, damages it, and applies a cold effect.
 * <b>Charged mode:</b> fires a single high-velocity slug whose direct hit deals
 * {@code critMultiplier}× its base damage.
 *
 * <p>If the caster has a bound spell, that spell is cast instead.
 */
public class EpitaphSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "epitaph"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "The Epitaph"; }

    @Override
    public List<ParamDef> params() {
        // The List.of result is copied into an ArrayList because List.of is immutable, and the
        // addAll below would otherwise throw UnsupportedOperationException.
        List<ParamDef> p = new ArrayList<>(List.of(
                // Mode toggle
                ParamDef.boolParam("chargedModeEnabled", false, "Charged Mode: Pin-Point Slug Instead of the Horizontal Wave"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.particleParam("burstParticle", "minecraft:crit", "Impact Particle"),
                // Normal mode: wave
                ParamDef.itemParam("waveBlockVisual", "minecraft:blue_ice", "Wave Block Visual"),
                ParamDef.particleParam("waveTrailParticle", "minecraft:snowflake", "Wave Trail Particle"),
                ParamDef.floatParam("waveSpeed", 1.2f, "Wave Travel Speed (blocks/tick)"),
                ParamDef.floatParam("waveRange", 16f, "Wave Max Range"),
                ParamDef.floatParam("waveWidth", 4f, "Wave Horizontal Width"),
                ParamDef.floatParam("waveDamagePerTick", 1.5f, "Damage Applied Per Tick to Anyone Caught in the Wave"),
                ParamDef.mobEffectParam("coldEffect", "minecraft:slowness", "Cold AoE Effect"),
                ParamDef.intParam("coldAmplifier", 2, "Cold Effect Amplifier"),
                ParamDef.intParam("coldDurationTicks", 40, "Cold Effect Duration (ticks)"),
                // Charged mode: slug
                ParamDef.itemParam("slugBlockVisual", "minecraft:iron_nugget", "Slug Block Visual"),
                ParamDef.particleParam("slugTrailParticle", "minecraft:crit", "Slug Trail Particle"),
                ParamDef.floatParam("slugSpeed", 5.0f, "Slug Speed (blocks/tick — hyper-velocity)"),
                ParamDef.floatParam("slugRange", 40f, "Slug Max Range"),
                ParamDef.floatParam("slugBaseDamage", 6f, "Slug Base Damage"),
                ParamDef.floatParam("critMultiplier", 4f, "Flat Bonus Multiplier on the Slug's Direct Hit (stands in for the source weapon's crit)"),
                // Damage over time
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // The shared spell-only parameters are appended after this template's own, so they always
        // come last in the returned list.
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell is cast instead, neither mode runs and no projectile is created.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        if (v.getBoolean("chargedModeEnabled", false)) fireSlug(level, caster, v);
        else fireWave(level, caster, v);
    }

    // ---- Normal mode: horizontal wave --------------------------------------

    private void fireWave(ServerLevel level, LivingEntity caster, ParamValues v) {
        Vec3 look = caster.getLookAngle();
        // The projectile starts half a block along the look direction from the cast origin, and
        // that point is also the origin the range is measured from.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).add(look.scale(0.5));
        // A speed of 0 or below becomes 0.05 blocks per tick, so the wave always moves.
        float speed = Math.max(0.05f, v.getFloat("waveSpeed", 1.2f));
        // Range is not clamped, so a range of 0 or less discards the projectile on the first
        // waveTick, where its distance from the origin is still 0.
        float range = v.getFloat("waveRange", 16f);
        // A width of 0.2 becomes 0.5, so the damage line never collapses to a point.
        float width = Math.max(0.5f, v.getFloat("waveWidth", 4f));
        float dps = v.getFloat("waveDamagePerTick", 1.5f);
        String school = v.getString("school", "irons_spellbooks:ice");
        // The projectile only carries the wave's visual and position; the damage is
        // applied by waveTick along a line through it every tick.
        CraftedBlockBoltProjectile proj = new CraftedBlockBoltProjectile(level, caster);
        proj.configure(v, "waveBlockVisual", "minecraft:blue_ice");
        proj.setImpactStats(0f, 0f, null);
        proj.setNoGravity(true);
        proj.setTrailParticle(SpellMakerUtil.resolveParticle(v.getResourceLocation("waveTrailParticle", "minecraft:snowflake")));
        proj.setOnEntityHit((lvl, entity) -> true);
        proj.setPos(origin.x, origin.y, origin.z);
        proj.shoot(look.x, look.y, look.z, speed, 0.0f);
        level.addFreshEntity(proj);

        MobEffect coldEffect = SpellMakerUtil.resolveMobEffect(v.getResourceLocation("coldEffect", "minecraft:slowness"));
        // This first call runs before the projectile has moved, so targets on the line through the
        // launch point are hit on the cast tick itself.
        waveTick(level, caster, proj, origin, look, range, width, dps, school, coldEffect, v);
    }

    private void waveTick(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile proj,
                          Vec3 origin, Vec3 look, float range, float width, float dps,
                          String school, MobEffect coldEffect, ParamValues v) {
        // If anything else has removed the projectile, the loop ends here without discarding it a
        // second time.
        if (proj.isRemoved()) return;
        // Caster dead or range reached: discard the projectile, which has no gravity.
        if (!caster.isAlive() || proj.position().distanceTo(origin) >= range) { proj.discard(); return; }

        Vec3 here = proj.position();
        // Width runs perpendicular to both the travel direction and straight-up — unless the
        // look is close to vertical, in which case another axis is used instead.
        Vec3 worldUp = Math.abs(look.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // For a level look of (0,0,1), look × (0,1,0) = (-1,0,0), so the line runs sideways. For a
        // straight-up look of (0,1,0), the x axis gives (0,0,-1) instead of a zero vector that
        // could not be normalized.
        Vec3 side = look.cross(worldUp).normalize();
        // With the default width of 4, the line runs from 2 blocks on one side of the projectile
        // to 2 blocks on the other.
        Vec3 lineStart = here.subtract(side.scale(width / 2.0));
        Vec3 lineEnd = here.add(side.scale(width / 2.0));
        // These values are re-read from v on every tick. The amplifier is kept at 0 or more and
        // the duration at 1 tick or more, and the default amplifier of 2 is effect level III.
        int coldAmp = Math.max(0, v.getInt("coldAmplifier", 2));
        int coldDur = Math.max(1, v.getInt("coldDurationTicks", 40));
        // A target gets dps again on every tick it is caught by the line. At the default 1.2
        // blocks per tick and 16 range, the wave lives about 14 ticks.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, lineStart, lineEnd, caster, 1.0)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, dps, school, v);
            // The last two arguments mark the effect as not ambient and show its particles.
            if (coldEffect != null) target.addEffect(new MobEffectInstance(coldEffect, coldDur, coldAmp, false, true));
        }
        // The lambda carries every argument forward unchanged, so the loop keeps going until one
        // of the two checks above returns.
        DelayedTaskScheduler.schedule(() -> waveTick(level, caster, proj, origin, look, range, width, dps, school, coldEffect, v), 1);
    }

    // ---- Charged mode: pin-point slug --------------------------------------

    private void fireSlug(ServerLevel level, LivingEntity caster, ParamValues v) {
        Vec3 look = caster.getLookAngle();
        Vec3 origin = SpellMakerUtil.castOrigin(caster).add(look.scale(0.5));
        float speed = Math.max(0.05f, v.getFloat("slugSpeed", 5.0f));
        float range = v.getFloat("slugRange", 40f);
        float baseDamage = v.getFloat("slugBaseDamage", 6f);
        // The multiplier is kept at 1 or more, so 0.5 becomes 1 and the hit deals at least the
        // base damage.
        float critMult = Math.max(1f, v.getFloat("critMultiplier", 4f));
        String school = v.getString("school", "irons_spellbooks:ice");
        CraftedBlockBoltProjectile proj = new CraftedBlockBoltProjectile(level, caster);
        proj.configure(v, "slugBlockVisual", "minecraft:iron_nugget");
        proj.setImpactStats(0f, 0f, null);
        proj.setNoGravity(true);
        proj.setTrailParticle(SpellMakerUtil.resolveParticle(v.getResourceLocation("slugTrailParticle", "minecraft:crit")));
        // With the defaults, a direct hit deals 6 × 4 = 24. The product uses the values captured
        // at cast time.
        proj.setOnDirectHit((lvl, entity) -> SpellMakerUtil.applyDamage(lvl, caster, caster, entity, baseDamage * critMult, school, v));
        proj.setPos(origin.x, origin.y, origin.z);
        proj.shoot(look.x, look.y, look.z, speed, 0.0f);
        level.addFreshEntity(proj);
        // The range check starts right away, on the cast tick, in the same way as the wave.
        watchSlugRange(level, caster, proj, origin, range);
    }

    private void watchSlugRange(ServerLevel level, LivingEntity caster, CraftedBlockBoltProjectile proj, Vec3 origin, float range) {
        // If the slug has already been removed, for example after a hit that removed it, the watch
        // simply ends.
        if (proj.isRemoved()) return;
        // Discard the slug once it passes its range or the caster dies.
        if (!caster.isAlive() || proj.position().distanceTo(origin) >= range) { proj.discard(); return; }
        // The slug is checked again one tick later, which at 5 blocks per tick means it may pass
        // up to 5 blocks beyond the range before it is discarded.
        DelayedTaskScheduler.schedule(() -> watchSlugRange(level, caster, proj, origin, range), 1);
    }

}
