/*
 * Lifts an entity on a growing column of blocks while the cast is held, then drops it and deals
 * damage scaled by how many blocks were placed once the landing check passes. cast runs once per
 * held pulse and stores one Lift per caster UUID in the shared LIFTS map. On the first pulse, or
 * when no lift is stored, it picks the nearest entity on the caster's look line; each later pulse
 * raises that entity and adds one block until maxHeight. drop is handed to HoldTracker.pulse as
 * its callback: it removes the Lift, reverts the blocks and starts watchLanding, a loop that
 * reschedules itself one tick later.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.HoldTracker;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * While held, picks the nearest entity along the look line and builds a pillar
 * of blocks under it, raising it as it grows. Releasing lets it fall: the
 * higher the pillar, the harder it lands. Block placements are tracked and
 * reverted, so nothing is permanent.
 */
public class PillarLiftSpellTemplate implements SpellMakerTemplate {

    /**
     * Per-caster lift state: the entity being raised, the tracker that owns every block placed for
     * it so they can be reverted together, and the count of blocks actually placed, which later
     * sets the drop damage.
     */
    private static final class Lift {
        LivingEntity target;
        TemporaryBlocks blocks;
        int height;
    }

    /**
     * Keyed by caster UUID, so a caster has at most one lift. An entry is replaced when a new hold
     * starts, and removed by drop or when no valid target is found. It is static, so every
     * instance of this template shares it.
     */
    private static final Map<UUID, Lift> LIFTS = new HashMap<>();

    @Override public String id() { return "pillar_lift"; }
    @Override public TemplateCategory category() { return TemplateCategory.HOLD_TO_CAST; }
    @Override public String displayName() { return "Pillar Lift (Hold, Release to Drop)"; }
    @Override public CastType castType() { return CastType.CONTINUOUS; }
    @Override public int maxHoldTicks() { return 200; }

    @Override
    public List<ParamDef> params() {
        // Keys must match the strings read in cast and watchLanding, whose fallbacks repeat these
        // defaults; maxHeight is floored to 1 when read.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("pillarBlock", "minecraft:basalt", "Pillar Block"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.intParam("maxHeight", 12, "Max Pillar Height"),
                ParamDef.floatParam("damagePerBlock", 1.5f, "Drop Damage per Block Fallen")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:ash"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues pv) {
        // When the bound-spell override takes the cast, no lift state is created or changed.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, pv)) return;
        UUID id = caster.m_20148_();
        // tick == 1 is treated below as the start of a new hold; 15 and the drop callback are
        // passed through to HoldTracker unchanged.
        int tick = HoldTracker.pulse(caster, id(), 15, t -> drop(level, caster, pv));

        Lift lift = LIFTS.get(id);
        // A new hold, or a missing lift, restarts target selection; blocks left by an earlier lift
        // are reverted first, so they are not lost from tracking when the map entry is replaced.
        if (tick == 1 || lift == null) {
            if (lift != null) lift.blocks.revertAll();
            // Takes the entity with the smallest m_20280_ value to the caster among those
            // SpellFx.line returns between the caster's m_146892_ point and the look point within
            // range.
            LivingEntity target = SpellFx.line(level, caster, caster.m_146892_(),
                    DrawnSpellUtil.lookPoint(level, caster, pv.getFloat("range", 20f)), 0.8).stream()
                    .min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
            // With no target, or one failing m_20096_, the entry is cleared so the next pulse
            // searches again instead of reusing a stale lift.
            if (target == null || !target.m_20096_()) { LIFTS.remove(id); return; }
            lift = new Lift();
            lift.target = target;
            lift.blocks = new TemporaryBlocks(level);
            LIFTS.put(id, lift);
        }
        // Growth stops once the target fails m_6084_ or height reaches maxHeight, which is floored
        // to 1, so maxHeight 0 still allows one block. The lift stays stored so drop can still use
        // it.
        if (!lift.target.m_6084_() || lift.height >= Math.max(1, pv.getInt("maxHeight", 12))) return;

        LivingEntity t = lift.target;
        // Raise the target one block, then place the pillar block beneath.
        BlockPos under = t.m_20183_();
        // The target moves up to one above its block position before the block goes into the cell
        // it occupied, so the block is not placed inside it; velocity is zeroed and f_19864_ set
        // after the move.
        t.m_6021_(t.m_20185_(), under.m_123342_() + 1.0, t.m_20189_());
        t.m_20256_(Vec3.f_82478_);
        t.f_19864_ = true;
        BlockState state = DrawnSpellUtil.blockOf(pv, "pillarBlock", "minecraft:basalt", Blocks.f_50137_);
        // height counts only placements that TemporaryBlocks.place reports as successful, so a
        // refused cell still raises the target but adds no drop damage.
        if (lift.blocks.place(under, state)) {
            lift.height++;
            SpellParticles.send(level, ParticleTypes.f_123783_, t.m_20185_(), under.m_123342_() + 0.5, t.m_20189_(),
                    10, 0.4, 0.3, 0.4, 0);
            SpellMakerUtil.playSoundId(level, t.m_20182_(), "minecraft:block.basalt.place", 1f, 0.8f);
        }
    }

    /**
     * Removing the entry first means a repeat call finds nothing and returns. Blocks are reverted
     * before the fall, so all of them are gone when the target starts falling. A zero height or a
     * target failing m_6084_ gets no landing watch.
     */
    private void drop(ServerLevel level, LivingEntity caster, ParamValues pv) {
        Lift lift = LIFTS.remove(caster.m_20148_());
        if (lift == null) return;
        lift.blocks.revertAll();
        LivingEntity t = lift.target;
        int height = lift.height;
        if (!t.m_6084_() || height <= 0) return;
        // A downward velocity of 0.5 starts the fall, and f_19864_ is set as in cast.
        t.m_20334_(0, -0.5, 0);
        t.f_19864_ = true;
        SpellMakerUtil.playSoundId(level, t.m_20182_(), "minecraft:block.basalt.break", 1.2f, 0.6f);
        // Damage on landing — watch up to 80 ticks for ground contact.
        watchLanding(level, caster, pv, t, height, 0);
    }

    /**
     * Runs once per tick through DelayedTaskScheduler until the landing check passes, the target
     * fails m_6084_, or elapsed passes 80. elapsed runs from 0 to 81, so the loop ends after at
     * most 82 calls.
     */
    private void watchLanding(ServerLevel level, LivingEntity caster, ParamValues pv,
                              LivingEntity t, int height, int elapsed) {
        if (!t.m_6084_() || elapsed > 80) return;
        // The landing check is skipped while elapsed is 0 to 2, so a landing is only read from the
        // fourth call on.
        if (elapsed > 2 && t.m_20096_()) {
            t.f_19802_ = 0;
            // Damage is blocks placed times damagePerBlock: a 6-block pillar at the default 1.5
            // gives 9.
            float damage = height * pv.getFloat("damagePerBlock", 1.5f);
            SpellMakerUtil.applyDamage(level, caster, caster, t, damage,
                    pv.getString("school", "irons_spellbooks:nature"), pv);
            SpellParticles.send(level, ParticleTypes.f_123813_, t.m_20185_(), t.m_20186_() + 0.2, t.m_20189_(),
                    1, 0, 0, 0, 0);
            return;
        }
        DelayedTaskScheduler.schedule(() -> watchLanding(level, caster, pv, t, height, elapsed + 1), 1);
    }
}
