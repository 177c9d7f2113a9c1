/*
 * Finds a point at the feet of an aimed enemy and turns the block-visual item parameter into a
 * block state. It then passes the whole grow, hold and revert cycle to
 * GroundTransformUtil.growHoldRevert, with clamped step counts and timings. The helper calls back
 * into pulse on its damage interval. Each pulse bursts particles at the patch centre and damages
 * every entity that gatherInRadius returns for the centre and radius the helper supplies.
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

/** 蛛网网地：在瞄准的敌人脚下生成一片方块，逐步长满后保持一段时间再还原；期间定时对圈内敌人造成伤害。
 *  持续时长可调。 */
public class WebSnareFloorSpellTemplate implements SpellMakerTemplate {

    /**
     * Block budget passed to the ground helper, fixed whatever radius is chosen.
     */
    private static final int MAX_BLOCKS = 60;
    /**
     * Upper bound for the hold phase; 500 requested becomes 200.
     */
    private static final int MAX_DURATION_TICKS = 200;
    /**
     * Upper bound for growth steps; the lower bound of 1 is applied in cast.
     */
    private static final int MAX_GROW_STEPS = 10;

    @Override public String id() { return "web_snare_floor"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Web Snare Floor"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobweb", "Ground Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Floor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("aimRange", 16.0F, "Aim Range"),
                ParamDef.floatParam("radius", 3.5F, "Patch Radius Once Fully Grown"),
                ParamDef.intParam("growSteps", 5, "Growth Steps From Seed to Full Patch (capped at " + MAX_GROW_STEPS + ")"),
                ParamDef.intParam("growIntervalTicks", 4, "Ticks Between Growth Steps"),
                ParamDef.intParam("durationTicks", 120, "Hold Duration After Fully Grown (capped at " + MAX_DURATION_TICKS + ")"),
                ParamDef.intParam("tickIntervalTicks", 25, "Ticks Between Damage Pulses"),
                ParamDef.floatParam("damage", 1.0F, "Damage Per Pulse"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Appends one particle-slot parameter defaulting to crit, placed ahead of the spell-only
        // parameters.
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("aimRange", 16.0F));
        BlockState state = resolveState(v);
        // Radius is passed unclamped, while the rest are bounded. growSteps goes to 1..10, so 0
        // becomes 1 and 25 becomes 10. Both intervals are at least 1 and the hold is 1..200.
        GroundTransformUtil.growHoldRevert(level, caster, center,
                v.getFloat("radius", 3.5F),
                MAX_BLOCKS,
                state,
                Math.min(MAX_GROW_STEPS, Math.max(1, v.getInt("growSteps", 5))),
                Math.max(1, v.getInt("growIntervalTicks", 4)),
                Math.min(MAX_DURATION_TICKS, Math.max(1, v.getInt("durationTicks", 120))),
                Math.max(1, v.getInt("tickIntervalTicks", 25)),
                (l, c, vec, r, tick) -> pulse(l, c, v, vec, r));
    }

    private void pulse(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center, float radius) {
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
        if (particle != null) {
            // The burst is raised 0.4 blocks above the centre so it shows above the laid floor.
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_, v, particle);
        }
        float damage = v.getFloat("damage", 1.0F);
        String school = v.getString("school", "irons_spellbooks:nature");
        // Every pulse hits everyone in range again; no per-entity cooldown is tracked here, so hit
        // frequency is set only by tickIntervalTicks.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, center, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
        }
    }

    /**
     * Block.byItem gives air for an item with no block form. That case is swapped for a fixed
     * default block so the patch is never laid as air.
     */
    private static BlockState resolveState(ParamValues v) {
        Block b = Block.m_49814_(SpellMakerUtil.resolveItem(v.getResourceLocation("blockVisual", "minecraft:cobweb")));
        if (b == Blocks.f_50016_) b = Blocks.f_50033_;
        return b.m_49966_();
    }
}
