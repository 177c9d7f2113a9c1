/*
 * Builds a two-blade line attack. cast turns the caster's look into a horizontal forward and right
 * frame, derives a start point and an aim point for each blade, and hands each blade to fireBlade.
 * fireBlade applies all damage at once to the entities gathered along the straight segment from
 * the start, range blocks along the blade's direction. It then draws the particle line and
 * launches a block-bolt projectile with zeroed impact stats along the same path as the visible
 * blade. Last, it schedules the blade's removal once the computed travel time has passed.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Two blades start offset to each side of the caster and aim across each other at a crossing depth ahead, damaging everything along their lines. */
public class CrossedBladesSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "crossed_blades"; }
    @Override public TemplateCategory category() { return TemplateCategory.GEOMETRY; }
    @Override public String displayName() { return "Crossed Blades"; }

    /**
     * Lists the seventeen template parameters, followed by the shared spell-only set. The fallback
     * values that cast and fireBlade pass to v mirror these defaults, so changing a default means
     * changing it in both places.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("leftBlockVisual", "minecraft:magma_block", "Left Blade Block Visual"),
                ParamDef.itemParam("rightBlockVisual", "minecraft:packed_ice", "Right Blade Block Visual"),
                ParamDef.particleParam("leftParticle", "minecraft:flame", "Left Blade Particle"),
                ParamDef.particleParam("rightParticle", "minecraft:snowflake", "Right Blade Particle"),
                ParamDef.schoolParam("leftSchool", "irons_spellbooks:fire", "Left Blade School"),
                ParamDef.schoolParam("rightSchool", "irons_spellbooks:ice", "Right Blade School"),
                ParamDef.floatParam("startOffset", 1.2f, "How Far to Each Side the Blades Start"),
                ParamDef.floatParam("crossDistance", 5f, "Distance Ahead Where the Two Blades Cross"),
                ParamDef.floatParam("crossSpread", 3f, "How Far Past Center Each Blade Aims at the Crossing Depth"),
                ParamDef.floatParam("range", 16f, "Full Range Each Blade Travels Past the Cross Point"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Blade Collision Thickness"),
                ParamDef.floatParam("bladeSpeed", 2.0f, "Visual Blade Speed (blocks/tick)"),
                ParamDef.floatParam("leftDamage", 9f, "Left Blade Damage"),
                ParamDef.floatParam("rightDamage", 9f, "Right Blade Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override reports true, it replaces this cast entirely and nothing
        // below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 look = caster.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A near-zero horizontal look falls back to a fixed forward axis, so normalizing never
        // works on a vanishing vector. This happens when the caster faces almost straight up or
        // down.
        forward = forward.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : forward.m_82541_();
        // Rotates forward a quarter turn in the horizontal plane, taking (x, z) to (-z, x), to
        // give the sideways axis; leftStart subtracts it and rightStart adds it.
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        Vec3 center = caster.m_146892_();
        float startOffset = v.getFloat("startOffset", 1.2f);
        float crossDistance = v.getFloat("crossDistance", 5f);
        float crossSpread = v.getFloat("crossSpread", 3f);
        float range = v.getFloat("range", 16f);
        // Thickness is floored at 0.1, so a zero or negative setting still gathers along a thin
        // line.
        float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 0.6f));
        Vec3 leftStart = center.m_82546_(right.m_82490_(startOffset));
        Vec3 rightStart = center.m_82549_(right.m_82490_(startOffset));
        // Each blade aims crossSpread past the center line, on the side opposite its start, at
        // depth crossDistance. With defaults the left blade moves 1.2 + 3 = 4.2 sideways over 5
        // forward. The two straight paths therefore meet on the center line at depth 5 × 1.2 / 4.2
        // ≈ 1.43 and then diverge.
        Vec3 leftCross = center.m_82549_(forward.m_82490_(crossDistance)).m_82549_(right.m_82490_(crossSpread));
        Vec3 rightCross = center.m_82549_(forward.m_82490_(crossDistance)).m_82546_(right.m_82490_(crossSpread));
        // Start and aim points share the center's height, so both directions are horizontal unit
        // vectors.
        Vec3 leftDir = leftCross.m_82546_(leftStart).m_82541_();
        Vec3 rightDir = rightCross.m_82546_(rightStart).m_82541_();
        fireBlade(level, caster, v, leftStart, leftDir, range, thickness, "leftSchool", "irons_spellbooks:fire", "leftDamage", 9f, "leftParticle", "minecraft:flame", "leftBlockVisual", "minecraft:magma_block");
        fireBlade(level, caster, v, rightStart, rightDir, range, thickness, "rightSchool", "irons_spellbooks:ice", "rightDamage", 9f, "rightParticle", "minecraft:snowflake", "rightBlockVisual", "minecraft:packed_ice");
    }

    private void fireBlade(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 start, Vec3 direction,
                           float range, float thickness, String schoolKey, String schoolDefault, String damageKey,
                           float damageDefault, String particleKey, String particleDefault, String blockKey,
                           String blockDefault) {
        // The segment runs range blocks from the start point, not from the aim point; with
        // defaults each line is 16 long.
        Vec3 end = start.m_82549_(direction.m_82490_(range));
        String school = v.getString(schoolKey, schoolDefault);
        float damage = v.getFloat(damageKey, damageDefault);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation(particleKey, particleDefault));
        // An unresolved particle skips the line, and the same null is handed to setTrailParticle
        // below.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, start, end, 14);
        // Damage is dealt here, once per entity gathered on the segment at cast time, independent
        // of where the projectile later travels.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
        }
        float speed = Math.max(0.05f, v.getFloat("bladeSpeed", 2.0f));
        // Travel time is range over speed, rounded, plus two spare ticks, and at least 1; defaults
        // give 16 / 2 = 8, then 10. Speed is floored at 0.05 first, so a zero setting cannot
        // produce an unbounded time.
        int ticks = Math.max(1, Math.round(range / speed) + 2);
        CraftedBlockBoltProjectile blade = new CraftedBlockBoltProjectile(level, caster);
        blade.configure(v, blockKey, blockDefault);
        // The blade's impact stats are zeroed; the line sweep above carries the damage.
        blade.setImpactStats(0f, 0f, null);
        blade.m_20242_(true);
        blade.setTrailParticle(particle);
        blade.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Sends the blade at bladeSpeed along the same unit direction as the damage line.
        blade.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0f);
        level.m_7967_(blade);
        // After the travel time, the task calls m_146870_ on the blade unless m_213877_ already
        // reports true, so a blade that ended earlier is left alone.
        DelayedTaskScheduler.schedule(() -> {
            if (!blade.m_213877_()) blade.m_146870_();
        }, ticks);
    }
}
