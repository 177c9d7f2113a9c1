/*
 * Casts a patch of ground blocks at the enemy-feet point in aim range that grows, holds and
 * reverts, with a damage pulse running on a fixed interval while it lasts. cast reads and clamps
 * the timing parameters and resolves the block state. It then passes everything to
 * GroundTransformUtil.growHoldRevert together with a callback into pulse. Each pulse re-reads the
 * particle, damage and school from the same ParamValues and damages whatever
 * SpellMakerUtil.gatherInRadius returns around the patch center.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.GroundTransformUtil;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HoneyedGroundSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bounds applied in cast: growSteps is clamped to at most 10 and durationTicks to at
     * most 200. MAX_BLOCKS goes unchanged to growHoldRevert as its block cap.
     */
    private static final int MAX_GROW_STEPS = 10;
    private static final int MAX_DURATION_TICKS = 200;
    private static final int MAX_BLOCKS = 60;

    @Override
    public String id() {
        return "honeyed_ground";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Honeyed Ground";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> all = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:honey_block", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:falling_honey", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at 10)"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at 200)"),
                ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 1f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        all.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:falling_honey"));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When tryBoundSpellOverride reports true, the cast ends here and no ground is placed.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 16f));
        BlockState state = resolveState(values);
        float radius = values.getFloat("radius", 3.5f);
        // growSteps is clamped into 1..10, so 0 becomes 1 and 25 becomes 10. durationTicks is
        // clamped the same way into 1..200. Both intervals are floored at 1 so neither is zero or
        // negative.
        int growSteps = Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5)));
        int growInterval = Math.max(1, values.getInt("growIntervalTicks", 4));
        int duration = Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120)));
        int pulseInterval = Math.max(1, values.getInt("tickIntervalTicks", 30));

        // The callback ignores the step index and forwards the radius growHoldRevert hands it, not
        // the configured radius, so each pulse's reach follows the value supplied at that moment.
        GroundTransformUtil.growHoldRevert(level, caster, origin, radius, MAX_BLOCKS, state,
                growSteps, growInterval, duration, pulseInterval,
                (lvl, src, center, trueRadius, step) -> pulse(lvl, src, values, center, trueRadius));
    }

    /**
     * Reads its settings from values on every call, so each pulse uses the current parameter
     * values rather than ones captured at cast time. When the particle id does not resolve, the
     * burst is skipped but damage still applies.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:falling_honey"));
        if (particle != null) {
            // The burst is raised 0.5 above the center point.
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, values, particle);
        }
        float damage = values.getFloat("damage", 1f);
        String school = values.getString("school", "irons_spellbooks:nature");
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, candidate, damage, school, values);
        }
    }

    /**
     * Turns the blockVisual item id into a block state. If the resolved item maps to
     * Blocks.f_50016_, Blocks.f_50719_ is used instead, so an item with no placeable block still
     * yields a usable state.
     */
    private static BlockState resolveState(ParamValues values) {
        var item = SpellMakerUtil.resolveItem(values.getResourceLocation("blockVisual", "minecraft:honey_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50719_;
        }
        return block.m_49966_();
    }
}
