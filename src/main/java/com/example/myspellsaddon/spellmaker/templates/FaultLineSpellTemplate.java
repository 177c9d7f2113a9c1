package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Fault Line: a crack erupts in front of the caster and races forward along the
 * horizontal direction they're facing. Each segment bursts to height, deals its damage,
 * then holds its pose for {@code holdTicks} before retracting -- with the next
 * segment already rising, this creates a wave of blocks thrusting up in sequence
 * as the crack advances.
 *
 * Config params:
 *   length              number of segments (1 - 20)
 *   segmentDelayTicks   ticks between each segment rising
 *   burstHeight         blocks tall each segment pillar is
 *   holdTicks           how long a segment stays up before retracting
 *   collisionThickness  entity damage radius per segment
 *   burstDamage         damage per segment
 *   blockVisual         block texture for the crack pillar
 *   particle            particle burst at each segment's position
 */
public class FaultLineSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_LENGTH = 20;

    @Override public String id()                { return "fault_line"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName()       { return "Fault Line"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam    ("blockVisual",         "minecraft:cobbled_deepslate", "Crack Block Visual"),
            ParamDef.particleParam("particle",            "minecraft:crit",              "Burst Particle"),
            ParamDef.schoolParam  ("school",              "irons_spellbooks:nature",     "School"),
            ParamDef.intParam     ("length",              12,   "Crack Length (capped at 20)"),
            ParamDef.intParam     ("segmentDelayTicks",   3,    "Ticks Between Segments as the Crack Races Forward"),
            ParamDef.intParam     ("burstHeight",         2,    "Segment Burst Height"),
            ParamDef.intParam     ("holdTicks",           10,   "How Long a Segment Stays Up Before Retracting"),
            ParamDef.floatParam   ("collisionThickness",  1.1f, "Segment Contact Radius"),
            ParamDef.floatParam   ("burstDamage",         5.0f, "Damage Per Segment Burst"),
            ParamDef.boolParam    ("damageOverTime",      false,"Damage Over Time"),
            ParamDef.intParam     ("dotDurationTicks",    60,   "DoT Duration (ticks)"),
            ParamDef.intParam     ("dotTickInterval",     10,   "DoT Tick Interval (ticks)")
        ));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // aim along the horizontal component of the caster's look direction
        Vec3 look = caster.m_20154_();
        Vec3 horiz = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A near-vertical look leaves almost no horizontal component, so normalizing would be
        // unstable; the crack then runs along +Z instead.
        Vec3 dir = (horiz.m_82556_() < 1.0e-4) ? new Vec3(0.0, 0.0, 1.0) : horiz.m_82541_();
        // The first segment starts 1.5 blocks ahead of the caster so it does not rise under their
        // own feet.
        Vec3 origin = groundSnap(level, caster, caster.m_20182_().m_82549_(dir.m_82490_(1.5)));
        crackStep(level, caster, p, origin, dir, resolveState(p),
                0, Math.min(MAX_LENGTH, Math.max(1, p.getInt("length", 12))));
    }

    /**
     * Rises one segment, schedules its retraction, then queues the next
     * segment {@code segmentDelayTicks} later. Each segment checks whether the
     * caster is dead before continuing, so the crack stops if they do.
     */
    private void crackStep(ServerLevel level, LivingEntity caster, ParamValues p,
                           Vec3 origin, Vec3 dir, BlockState state, int index, int total) {
        // The crack stops as soon as the caster is no longer alive or every segment has risen;
        // total is already clamped to 1..20 by the caller.
        if (!caster.m_6084_() || index >= total) return;
        // Each segment is re-snapped to the ground on its own, so the crack follows slopes instead
        // of staying at the first segment's height. For example, index 3 sits 3 blocks along dir
        // from origin before snapping.
        Vec3 base = groundSnap(level, caster, origin.m_82549_(dir.m_82490_(index)));
        // Clamped to at least 1 so a zero or negative height still shows one block and a damage
        // centre.
        int burstHeight = Math.max(1, p.getInt("burstHeight", 2));

        // rise the segment as a stack of frozen falling blocks
        List<FallingBlockEntity> props = new ArrayList<>();
        for (int h = 0; h < burstHeight; h++) {
            props.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(base.f_82479_, base.f_82480_ + h, base.f_82481_), state));
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:crit"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, base.f_82479_, base.f_82480_ + burstHeight * 0.5,
                    base.f_82481_, p, particle);
        }

        // damage burst at this segment's location
        float thickness = p.getFloat("collisionThickness", 1.1f);
        float damage    = p.getFloat("burstDamage", 5.0f);
        String school   = p.getString("school", "irons_spellbooks:nature");
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(
                level, base.m_82520_(0.0, burstHeight * 0.5, 0.0), thickness, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
        }

        // The minimum of 1 means a segment never retracts on the same tick it rises.
        int holdTicks = Math.max(1, p.getInt("holdTicks", 10));
        // retract this segment once its hold expires
        DelayedTaskScheduler.schedule(() -> props.forEach(FallingBlockEntity::m_146870_), holdTicks);
        // queue the next segment after the inter-segment delay
        int segDelay = Math.max(1, p.getInt("segmentDelayTicks", 3));
        // Each step schedules only the next one, so a segment is queued only after the previous
        // step has run. A segDelay of 3 with 12 segments puts the last rise 33 ticks after the
        // cast.
        DelayedTaskScheduler.schedule(
                () -> crackStep(level, caster, p, origin, dir, state, index + 1, total), segDelay);
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 guess) {
        net.minecraft.world.phys.HitResult hit = level.m_45547_(new net.minecraft.world.level.ClipContext(
                guess.m_82520_(0.0, 2.0, 0.0), guess.m_82520_(0.0, -8.0, 0.0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, caster));
        // If nothing solid lies from 2 blocks above to 8 blocks below the guess, the unsnapped
        // point is used as it stands.
        return hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS ? guess : hit.m_82450_();
    }

    private static BlockState resolveState(ParamValues p) {
        Block b = Block.m_49814_(SpellMakerUtil.resolveItem(
                p.getResourceLocation("blockVisual", "minecraft:cobbled_deepslate")));
        // An air block cannot serve as a visible prop, so it is replaced before the state is
        // built.
        if (b == Blocks.f_50016_) b = Blocks.f_152551_; // air falls back to a deepslate block
        return b.m_49966_();
    }
}
