/*
 * Pins the nearest living entity within targetDistance of the caster inside a cross of frozen
 * falling-block props, and deals fire damage while it is held. cast picks the target and builds
 * the cross through spawnCrossVisual. If the target is a Mob, cast calls m_21557_(true) on it. It
 * then starts tick, which reschedules itself one tick later through DelayedTaskScheduler. release
 * reverses the Mob flag, may deal a burst, and removes every prop. The target, pin position and
 * prop list travel inside each scheduled lambda rather than in fields, so separate casts share no
 * state.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Target Required: raises a cross of frozen falling-block props at the nearest target, its horizontal
 * beam oriented perpendicular to the caster's horizontal look direction. The target is held in place
 * (AI disabled if it is a Mob) and burned for the configured duration, with an optional damage burst
 * when the pin expires.
 */
public class CrucifixPinSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "crucifix_pin";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TARGET_REQUIRED;
    }

    @Override
    public String displayName() {
        return "Crucifix Pin";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>();
        list.add(ParamDef.itemParam("blockVisual", "minecraft:stripped_oak_log", "Cross Block Visual"));
        list.add(ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"));
        list.add(ParamDef.floatParam("targetDistance", 6.0F, "Max Target Range"));
        list.add(ParamDef.intParam("crossHeight", 5, "Vertical Beam Height"));
        list.add(ParamDef.intParam("crossWidth", 3, "Horizontal Beam Width"));
        list.add(ParamDef.intParam("horizontalBeamOffset", 3, "Height of Horizontal Beam (from base)"));
        list.add(ParamDef.intParam("pinDurationTicks", 100, "How Long Mob Is Pinned"));
        list.add(ParamDef.intParam("fireDurationTicks", 100, "Burn Duration While Pinned"));
        list.add(ParamDef.floatParam("fireTickDamage", 1.0F, "Damage Per Fire Tick"));
        list.add(ParamDef.intParam("fireTickInterval", 10, "Fire Damage Tick Rate"));
        list.add(ParamDef.boolParam("releaseBurst", false, "Deal Bonus Burst Damage When Pin Expires"));
        list.add(ParamDef.floatParam("releaseDamage", 6.0F, "Bonus Damage on Release"));
        list.add(ParamDef.boolParam("damageOverTime", false, "Damage Over Time"));
        list.add(ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"));
        list.add(ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When tryBoundSpellOverride reports true it has handled the cast, and nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        float maxTargetDistance = params.getFloat("targetDistance", 6.0F);
        // The search is centred on the caster's m_20182_() and excludes the caster; a null result
        // ends the cast before any prop is spawned.
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(), maxTargetDistance, caster);
        if (target == null) {
            return;
        }

        Vec3 targetPos = target.m_20182_();
        Vec3 look = caster.m_20154_();
        // Zeroing the y component keeps the beam level however steeply the caster's m_20154_()
        // vector points.
        Vec3 horiz = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A nearly vertical vector leaves almost nothing to normalize, so +z is used instead; for
        // example x and z of 0.005 each give a squared length of 0.00005, under the 1e-4 cutoff.
        Vec3 towardCaster = horiz.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : horiz.m_82541_();
        // Mapping (x, 0, z) to (-z, 0, x) gives a horizontal vector at right angles; a direction
        // of (0, 0, 1) yields (-1, 0, 0), so the beam then runs along the x axis.
        Vec3 perpAxis = new Vec3(-towardCaster.f_82481_, 0, towardCaster.f_82479_);

        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(params.getResourceLocation("blockVisual", "minecraft:stripped_oak_log")));
        // An item that maps to Blocks.f_50016_ falls back to Blocks.f_50010_, so the cross is
        // never built from f_50016_.
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50010_;
        }
        BlockState state = block.m_49966_();

        List<FallingBlockEntity> visual = spawnCrossVisual(level, targetPos, perpAxis, state, params);

        // Recorded once so release knows whether it must call m_21557_(false) again.
        boolean isMobTarget = target instanceof Mob;
        if (isMobTarget) {
            ((Mob) target).m_21557_(true);
        }

        // The pin length is clamped to at least 1, so a zero or negative value makes the very
        // first tick release, because 0 + 1 >= 1.
        tick(level, caster, params, target, targetPos, visual, isMobTarget, 0, Math.max(1, params.getInt("pinDurationTicks", 100)));
    }

    private List<FallingBlockEntity> spawnCrossVisual(ServerLevel level, Vec3 centerOnGround, Vec3 perpAxis, BlockState state, ParamValues params) {
        // Height and width are clamped to at least 1 and the beam offset to at least 0. With the
        // defaults 5, 3 and 3, vertical segments sit at y offsets -1 to 3, and one side segment
        // sits at each of ±1 along perpAxis at offset 2, for 7 props.
        int height = Math.max(1, params.getInt("crossHeight", 5));
        int width = Math.max(1, params.getInt("crossWidth", 3));
        int horizOffset = Math.max(0, params.getInt("horizontalBeamOffset", 3));

        List<FallingBlockEntity> visual = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            // Every segment is placed one block lower than its index (y - 1), so the bottom
            // segment sits just under the target's position.
            visual.add(spawnCrossSegment(level, centerOnGround.m_82520_(0, y - 1, 0), state));
        }
        // The horizontal beam extends crossWidth/2 segments to either side of the vertical beam.
        int half = width / 2;
        // half uses integer division, so even widths lose one: width 4 gives half 2 and spans
        // -2..2, placing the same 4 side segments as width 5.
        for (int d = -half; d <= half; d++) {
            if (d == 0) continue; // center already part of the vertical beam
            // The same one-block drop lines the beam up with vertical segment number horizOffset;
            // offset 3 with height 5 meets the fourth of five segments, and an offset of height or
            // more puts the beam above the top.
            visual.add(spawnCrossSegment(level, centerOnGround.m_82549_(perpAxis.m_82490_(d)).m_82520_(0, horizOffset - 1, 0), state));
        }
        return visual;
    }

    private FallingBlockEntity spawnCrossSegment(ServerLevel level, Vec3 at, BlockState state) {
        return SpellMakerUtil.spawnFrozenFallingBlockProp(level, BlockPos.m_274446_(at), state);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target,
                      Vec3 pinPos, List<FallingBlockEntity> visual, boolean isMobTarget, int elapsed, int duration) {
        // When m_6084_() is false the pin ends at once with burst false, so the props are still
        // removed but no release damage is dealt.
        if (!target.m_6084_()) {
            release(caster, params, target, visual, isMobTarget, false);
            return;
        }
        // Writing the cast-time position back every tick is what holds the target; because pinPos
        // never changes, the target cannot drift between ticks.
        target.m_6034_(pinPos.f_82479_, pinPos.f_82480_, pinPos.f_82481_);
        target.m_20256_(Vec3.f_82478_);
        target.f_19864_ = true;

        int fireDuration = params.getInt("fireDurationTicks", 100);
        int tickInterval = Math.max(1, params.getInt("fireTickInterval", 10));
        // Fire hits land on elapsed 0, interval, 2×interval and so on while elapsed is below
        // fireDurationTicks. The defaults 100 and 10 give ten hits, at 0 through 90. A fire
        // duration longer than the pin is cut short when the pin releases.
        if (elapsed < fireDuration && elapsed % tickInterval == 0) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("fireTickDamage", 1.0F),
                    params.getString("school", "irons_spellbooks:fire"), params);
            SpellParticles.send(level, ParticleTypes.f_123744_, pinPos.f_82479_, pinPos.f_82480_ + target.m_20206_() * 0.5, pinPos.f_82481_,
                    8, 0.3, 0.5, 0.3, 0.02);
        }

        // Releasing when elapsed + 1 reaches duration means tick runs exactly duration times,
        // elapsed 0 to duration - 1; the default 100 makes the last call at elapsed 99.
        if (elapsed + 1 >= duration) {
            release(caster, params, target, visual, isMobTarget, true);
            return;
        }
        // Every argument is passed forward unchanged except elapsed, which grows by one per
        // scheduled call.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, target, pinPos, visual, isMobTarget, elapsed + 1, duration), 1);
    }

    private void release(LivingEntity caster, ParamValues params, LivingEntity target, List<FallingBlockEntity> visual, boolean isMobTarget, boolean burst) {
        // The instanceof check is repeated alongside the stored flag before the cast to Mob.
        if (isMobTarget && target instanceof Mob) {
            ((Mob) target).m_21557_(false);
        }
        // The burst needs a natural expiry (burst true), a target still passing m_6084_,
        // releaseBurst enabled, and a ServerLevel from m_9236_(), which also supplies the level
        // that release is not given.
        if (burst && target.m_6084_() && params.getBoolean("releaseBurst", false) && target.m_9236_() instanceof ServerLevel sl) {
            SpellMakerUtil.applyDamage(sl, caster, caster, target, params.getFloat("releaseDamage", 6.0F),
                    params.getString("school", "irons_spellbooks:fire"), params);
        }
        // Both the early exit and the timed exit of tick reach this loop, so the props are removed
        // either way.
        for (FallingBlockEntity e : visual) {
            e.m_146870_();
        }
    }
}
