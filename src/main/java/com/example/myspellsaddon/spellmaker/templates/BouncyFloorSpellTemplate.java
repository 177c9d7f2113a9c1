/*
 * Turns a patch of ground around an aimed point into the chosen block and damages living entities
 * there on each pulse, unless tryBoundSpellOverride handles the cast. cast() clamps the timing
 * settings and passes them to GroundTransformUtil.growHoldRevert, together with the resolved block
 * state and a pulse callback. pulse() runs on each callback and reads its particle, damage and
 * school from the same ParamValues captured at cast time.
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
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Bouncy Floor — grows a springy patch at the aimed point that pulses damage to enemies
 * standing on it for a while, then reverts.
 *
 * The default block visual is the slime block and the default damage cadence is every 30 ticks.
 */
public class BouncyFloorSpellTemplate implements SpellMakerTemplate {

    /**
     * MAX_BLOCKS is passed to growHoldRevert as given; the other two cap user values in cast and
     * appear in the parameter labels.
     */
    private static final int MAX_BLOCKS = 60;
    private static final int MAX_DURATION_TICKS = 200;
    private static final int MAX_GROW_STEPS = 10;

    @Override public String id() { return "bouncy_floor"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Bouncy Floor"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:slime_block", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:item_slime", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16f, "Aim Range"),
                ParamDef.floatParam("radius", 3.5f, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 30, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 1f, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:item_slime"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // The patch center comes from enemyFeetPoint within aimRange, not from the caster's own
        // position.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, p.getFloat("aimRange", 16f));
        // Resolved once per cast, so every block in the patch uses the same state.
        BlockState visualState = resolveState(p);

        // Clamps growSteps to 1..10, durationTicks to 1..200 and both intervals to at least 1,
        // while radius passes unclamped; growSteps 15 becomes 10 and durationTicks 0 becomes 1.
        // The callback ignores idx and forwards the helper's level, caster, center and radius to
        // pulse with p.
        GroundTransformUtil.growHoldRevert(level, caster, center,
                p.getFloat("radius", 3.5f),
                MAX_BLOCKS,
                visualState,
                Math.min(MAX_GROW_STEPS, Math.max(1, p.getInt("growSteps", 5))),
                Math.max(1, p.getInt("growIntervalTicks", 4)),
                Math.min(MAX_DURATION_TICKS, Math.max(1, p.getInt("durationTicks", 120))),
                Math.max(1, p.getInt("tickIntervalTicks", 30)),
                (lvl, c, ctr, r, idx) -> pulse(lvl, c, p, ctr, r));
    }

    /**
     * Runs once per pulse, using the center and radius the helper passes in rather than reading
     * radius from p again.
     */
    private void pulse(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:item_slime"));
        // A null particle skips the burst, but the damage below still applies.
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, p, particle);
        }
        float damage = p.getFloat("damage", 1f);
        String school = p.getString("school", "irons_spellbooks:nature");
        // No hit set is kept, so an entity that stays on the patch takes damage on every pulse.
        List<LivingEntity> hit = SpellMakerUtil.gatherInRadius(level, center, radius, caster);
        for (LivingEntity t : hit) SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
    }

    private static BlockState resolveState(ParamValues p) {
        ResourceLocation visualId = p.getResourceLocation("blockVisual", "minecraft:slime_block");
        Item visualItem = SpellMakerUtil.resolveItem(visualId);
        Block block = Block.m_49814_(visualItem);
        // When the item maps to Blocks.f_50016_, Blocks.f_50374_ is used instead.
        if (block == Blocks.f_50016_) block = Blocks.f_50374_;
        return block.m_49966_();
    }
}
