/*
 * Builds a frozen-ground spell whose lifecycle is run by GroundTransformUtil.growHoldRevert. cast
 * picks a point within aim range, resolves the block state to lay down, clamps the timing
 * parameters, and passes a callback that growHoldRevert invokes for damage pulses. pulse emits a
 * particle burst and damages the living entities gathered around the position and radius it is
 * handed. The parameter keys and defaults declared in params are read back by cast and pulse with
 * the same fallback values, so renaming a key means changing both places.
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** GROUND_EFFECTS: grows a frozen patch at the aimed point, holds it, then reverts it, pulsing chill damage meanwhile. */
public class PowderChillFieldSpellTemplate implements SpellMakerTemplate {

    /**
     * Block limit passed straight to growHoldRevert; it does not depend on radius, so a large
     * radius is still bounded by this count.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bound for growSteps in cast; the same value is printed in that parameter's label, so
     * changing it updates the UI text too.
     */
    private static final int MAX_GROW_STEPS = 10;
    /**
     * Upper bound for durationTicks in cast, also echoed in the parameter label.
     */
    private static final int MAX_DURATION_TICKS = 200;

    @Override
    public String id() {
        return "powder_chill_field";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Powder Chill Field";
    }

    @Override
    public List<ParamDef> params() {
        // Template-specific parameters come first; the shared particle-slot and spell-only entries
        // are appended after them.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:powder_snow", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:snowflake", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.floatParam("aimRange", 16.0f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 20, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 2.0f, "Damage Per Pulse (on top of powder snow's own freeze)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override reports true, it has handled the cast and nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The patch is centred on whatever point enemyFeetPoint returns within aimRange, which
        // falls back to 16 when unset.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("aimRange", 16.0f));
        BlockState state = resolveState(values);
        // growSteps is clamped to 1..10 (25 becomes 10, 0 becomes 1) and durationTicks to 1..200;
        // the two interval values are floored at 1 so no step is scheduled with a zero or negative
        // delay. Radius is passed unclamped, and the callback ignores the phase argument.
        GroundTransformUtil.growHoldRevert(level, caster, center,
                values.getFloat("radius", 3.5f), MAX_BLOCKS,
                state,
                Math.min(MAX_GROW_STEPS, Math.max(1, values.getInt("growSteps", 5))),
                Math.max(1, values.getInt("growIntervalTicks", 4)),
                Math.min(MAX_DURATION_TICKS, Math.max(1, values.getInt("durationTicks", 120))),
                Math.max(1, values.getInt("tickIntervalTicks", 20)),
                (l, c, pos, r, phase) -> pulse(l, c, values, pos, r));
    }

    /**
     * The centre and radius come from growHoldRevert's callback, not from cast, so each pulse uses
     * whatever position and radius the transform is at when it fires.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 center, float radius) {
        // The particle is resolved again on every pulse; a null result only skips the visual, and
        // damage still applies.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null) {
            // The burst is raised by 0.3 on the second coordinate relative to the pulse centre.
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, values, particle);
        }
        float dmg = values.getFloat("damage", 2.0f);
        String school = values.getString("school", "irons_spellbooks:ice");
        // The caster is passed both to gatherInRadius and twice to applyDamage, in two argument
        // positions.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, dmg, school, values);
        }
    }

    /**
     * Resolves the chosen item into a block and returns that block's default state; the item id
     * falls back to powder snow when unset.
     */
    private static BlockState resolveState(ParamValues values) {
        ResourceLocation id = values.getResourceLocation("blockVisual", "minecraft:powder_snow");
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        // The item-to-block lookup yields AIR when the item isn't a block; fall back to powder snow.
        if (block == Blocks.f_50016_) {
            block = Blocks.f_152499_;
        }
        return block.m_49966_();
    }
}
