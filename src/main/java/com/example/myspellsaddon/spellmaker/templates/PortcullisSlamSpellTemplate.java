package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * PortcullisSlamSpellTemplate - a row of {@code minecraft:iron_bars} drops
 * from above and slams down, then sweeps back and forth in a series of quick
 * passes before retracting back up. Each swing pass deals damage along the
 * bars' current position.
 *
 * <p><b>Soft cap:</b> bar length capped at 10, swing count capped at 5.
 *
 * <p><b>Blocks:</b> The whole portcullis is ONE row of
 * {@link FallingBlockEntity}s placed end to end
 * along the sideways axis - they look like a real connected grate when the bars
 * sit close together. Every swing moves the row as a whole, so adjacent bars
 * can never drift apart.
 *
 * <ul>
 *   <li>{@code blockVisual} - metal grate block (default:
 *       {@code minecraft:iron_bars}).</li>
 *   <li>{@code particle} - particle used during damage sweeps (default:
 *       {@code minecraft:crit}).</li>
 *   <li>{@code barLength} - bars in each row (default {@code 6}).</li>
 *   <li>{@code dropHeight} - height above the cast point the bars fall from
 *       (default {@code 5.0}).</li>
 *   <li>{@code swingCount} - number of back-and-forth passes (default
 *       {@code 3}).</li>
 *   <li>{@code swingDistance} - travel per pass (default
 *       {@code 2.5}).</li>
 *   <li>{@code slamDamage} - damage dealt by the initial slam (default
 *       {@code 10.0}).</li>
 *   <li>{@code swingDamage} - damage dealt per swing pass (default
 *       {@code 6.0}).</li>
 * </ul>
 *
 * <p>Technical: 1 initial slam + one damage check per swing pass, all
 * scheduled with {@link DelayedTaskScheduler}.
 */
public class PortcullisSlamSpellTemplate implements SpellMakerTemplate {

    /** Hard cap on bar length. */
    private static final int MAX_LENGTH = 10;
    /** Hard cap on swing passes per cast. */
    private static final int MAX_SWINGS = 5;

    @Override
    public String id() {
        return "portcullis_slam";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Portcullis Slam";
    }

    @Override
    public List<ParamDef> params() {
        // The order here is what the spell maker lists, and each name must match the key read in
        // cast and the later steps, since a renamed key silently falls back to the default passed
        // to the getter.
        List<ParamDef> base = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:iron_bars", "Bar Block Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Slam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("startDistance", 3F, "Distance Ahead the Bar Hangs"),
                ParamDef.intParam("barLength", 6, "Bar Length (capped at " + MAX_LENGTH + ")"),
                ParamDef.floatParam("dropHeight", 5F, "Height the Bar Drops From"),
                ParamDef.intParam("dropTicks", 6, "Ticks the Slam Takes"),
                ParamDef.intParam("swingCount", 3, "Side-to-Side Swings (capped at " + MAX_SWINGS + ")"),
                ParamDef.floatParam("swingDistance", 2.5F, "How Far Each Swing Travels"),
                ParamDef.intParam("swingTicks", 8, "Ticks Per Swing"),
                ParamDef.intParam("retractTicks", 8, "Ticks to Retract at the End"),
                ParamDef.floatParam("collisionThickness", 1.1F, "Bar Contact Thickness"),
                ParamDef.floatParam("slamDamage", 10F, "Initial Slam Damage"),
                ParamDef.floatParam("swingDamage", 6F, "Damage Per Swing Pass"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        // Shared spell-level params are appended after the template's own, so they always come
        // last in the list.
        base.addAll(SpellMakerUtil.spellOnlyParams());
        return base;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, nothing of this template runs: no bars
        // spawn and no damage is dealt.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }

        Vec3 look = caster.m_20154_();
        // Vertical look is dropped so the bar always hangs level; looking straight up or down
        // leaves a near-zero vector.
        Vec3 forward = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Below 1.0E-4 squared length, normalising would blow up tiny noise into an arbitrary
        // heading, so a fixed +Z facing is used instead.
        if (forward.m_82556_() < 1.0E-4) {
            forward = new Vec3(0, 0, 1);
        } else {
            forward = forward.m_82541_();
        }
        // Lateral axis is perpendicular to forward on the horizontal plane.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        // Start sits startDistance blocks along the flattened facing, then snaps to ground so the
        // slam lands on a surface rather than in air.
        Vec3 start = caster.m_20182_().m_82549_(forward.m_82490_(params.getFloat("startDistance", 3F)));
        start = groundSnap(level, caster, start);

        BlockState state = resolveState(params);
        // barLength is clamped to 1..10 and halved; a length of 6 gives halfLen 3.0, so lateral
        // offsets -3..3 spawn 7 bars, and a length of 5 gives 2.5, so offsets -2..2 spawn 5 bars.
        double halfLen = Math.min(MAX_LENGTH, Math.max(1, params.getInt("barLength", 6))) / 2.0;
        double drop = params.getFloat("dropHeight", 5F);

        // Spawn the whole portcullis as one strip of falling-block props,
        // floating high above the cast point spanning the full bar length.
        // Every swing moves the strip as a whole so the bars can never drift
        // apart into a gap.
        Vec3 high = start.m_82520_(0, drop, 0);
        List<FallingBlockEntity> bars = new ArrayList<>();
        // The loop walks the full capped range and skips offsets beyond halfLen, so the spawn
        // order matches the order moveBar uses to pair list entries with offsets.
        for (int i = -MAX_LENGTH / 2; i <= MAX_LENGTH / 2; i++) {
            if (Math.abs(i) > halfLen) {
                continue;
            }
            Vec3 pos = high.m_82549_(side.m_82490_(i));
            BlockPos at = BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            bars.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, at, state));
        }

        // Phase 1: glide the whole strip down to the start point, then slam.
        dropBar(level, caster, params, bars, start, forward, side, halfLen, drop, 0);
    }

    /** Lerps the strip down from its high position to {@code start}, then hits. */
    private void dropBar(ServerLevel level, LivingEntity caster, ParamValues params,
                         List<FallingBlockEntity> bars,
                         Vec3 start, Vec3 forward, Vec3 side, double halfLen, double drop, int tick) {
        // If the caster dies mid-drop, all bars are discarded at once so no frozen props are left
        // in the world.
        if (!caster.m_6084_()) {
            bars.forEach(Entity::m_146870_);
            return;
        }
        // dropTicks is floored at 1 so the division below never divides by zero; with 6 ticks, t
        // steps 0, 1/6, ... 1 and the bar lands on the seventh call.
        int total = Math.max(1, params.getInt("dropTicks", 6));
        double t = Math.min(1.0, (double) tick / total);
        // Strip center stays put at `start` - each bar slides straight down
        // from its hover height to the ground, so they all land together.
        moveBar(bars, start, side, halfLen, start.f_82480_ + drop * (1.0 - t));

        // The slam hit fires only once, on the tick the bar reaches the ground, then the first
        // forward swing starts 4 ticks later.
        if (tick >= total) {
            float thick = Math.max(0.1F, params.getFloat("collisionThickness", 1.1F));
            float dmg = params.getFloat("slamDamage", 10F);
            dealLineDamage(level, caster, params,
                    start.m_82546_(side.m_82490_(halfLen)), start.m_82549_(side.m_82490_(halfLen)),
                    thick, dmg);
            DelayedTaskScheduler.schedule(
                    () -> swing(level, caster, params, bars, start, forward, side, halfLen, 0, 0, true), 4);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> dropBar(level, caster, params, bars, start, forward, side, halfLen, drop, tick + 1), 1);
    }

    /** One back-and-forth sweep pass - moves the whole strip along the forward axis. */
    private void swing(ServerLevel level, LivingEntity caster, ParamValues params,
                       List<FallingBlockEntity> bars,
                       Vec3 start, Vec3 forward, Vec3 side, double halfLen,
                       int passIndex, int tick, boolean forwardPass) {
        if (!caster.m_6084_()) {
            bars.forEach(Entity::m_146870_);
            return;
        }
        // swingCount is re-read and clamped to 1..5 each pass, so at least one pass always runs
        // before retracting.
        int swingCount = Math.min(MAX_SWINGS, Math.max(1, params.getInt("swingCount", 3)));
        // Once all passes are done the strip retracts from start, not from where the last pass
        // ended.
        if (passIndex >= swingCount) {
            retract(level, caster, params, bars, start, side, halfLen, 0);
            return;
        }
        int total = Math.max(1, params.getInt("swingTicks", 8));
        double t = Math.min(1.0, (double) tick / total);
        // Strip center sweeps forward then back.
        double offset = params.getFloat("swingDistance", 2.5F) * (forwardPass ? t : (1.0 - t));
        Vec3 center = start.m_82549_(forward.m_82490_(offset));
        moveBar(bars, center, side, halfLen, start.f_82480_);

        // Damage applies once per pass, at the pass's end position only, not along the sweep in
        // between.
        if (tick >= total) {
            float thick = Math.max(0.1F, params.getFloat("collisionThickness", 1.1F));
            float dmg = params.getFloat("swingDamage", 6F);
            dealLineDamage(level, caster, params,
                    center.m_82546_(side.m_82490_(halfLen)), center.m_82549_(side.m_82490_(halfLen)),
                    thick, dmg);
            // Each finished pass flips direction and waits 3 ticks before the next one.
            DelayedTaskScheduler.schedule(() -> swing(level, caster, params, bars, start,
                    forward, side, halfLen, passIndex + 1, 0, !forwardPass), 3);
            return;
        }
        DelayedTaskScheduler.schedule(() -> swing(level, caster, params, bars, start,
                forward, side, halfLen, passIndex, tick + 1, forwardPass), 1);
    }

    /** Lifts the strip back up off the ground and discards it. */
    private void retract(ServerLevel level, LivingEntity caster, ParamValues params,
                         List<FallingBlockEntity> bars,
                         Vec3 start, Vec3 side, double halfLen, int tick) {
        // retractTicks is floored at 1; the strip rises 6 blocks linearly over those ticks, e.g.
        // 0.75 blocks per tick at 8 ticks, then all bars are discarded.
        int total = Math.max(1, params.getInt("retractTicks", 8));
        // Caster death also ends the retract early by discarding the bars.
        if (tick >= total || !caster.m_6084_()) {
            bars.forEach(Entity::m_146870_);
            return;
        }
        double t = (double) tick / total;
        moveBar(bars, start, side, halfLen, start.f_82480_ + 6.0 * t);
        DelayedTaskScheduler.schedule(
                () -> retract(level, caster, params, bars, start, side, halfLen, tick + 1), 1);
    }

    /** Moves the strip as a whole along lateral offsets, all at y. */
    private void moveBar(List<FallingBlockEntity> bars,
                         Vec3 center, Vec3 side, double halfLen, double y) {
        int barIndex = 0;
        // This must iterate offsets in the same order as the spawn loop in cast so each list entry
        // keeps its lateral slot; barIndex advances only for offsets within halfLen.
        for (int i = -MAX_LENGTH / 2; i <= MAX_LENGTH / 2; i++) {
            if (Math.abs(i) > halfLen || barIndex >= bars.size()) {
                continue;
            }
            FallingBlockEntity bar = bars.get(barIndex++);
            // A bar that has already been removed is skipped but still uses its slot, so the
            // remaining bars keep their positions.
            if (!bar.m_6084_()) {
                continue;
            }
            Vec3 pos = center.m_82549_(side.m_82490_(i));
            bar.m_6034_(pos.f_82479_, y, pos.f_82481_);
        }
    }

    /** Particle line + one damage application per target hit along the strip. */
    private void dealLineDamage(ServerLevel level, LivingEntity caster, ParamValues params,
                                Vec3 from, Vec3 to, float thickness, float damage) {
        String school = params.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:crit"));
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, to, 8);
        }
        // The set ensures each entity is damaged at most once per line, even if the gather returns
        // it more than once.
        Set<LivingEntity> hit = new HashSet<>();
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, from, to, caster, thickness)) {
            if (hit.add(e)) {
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, params);
            }
        }
    }

    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        // The ray runs from 2 blocks above the point to 8 below, so ground is found only within
        // that 10-block span; on a miss the unsnapped point is kept.
        Vec3 feet = new Vec3(point.f_82479_, point.f_82480_ + 2, point.f_82481_);
        Vec3 down = new Vec3(point.f_82479_, point.f_82480_ - 8, point.f_82481_);
        HitResult ground = level.m_45547_(new ClipContext(
                feet, down, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return ground.m_6662_() == HitResult.Type.MISS ? point : ground.m_82450_();
    }

    private static BlockState resolveState(ParamValues params) {
        ResourceLocation id = params.getResourceLocation("blockVisual", "minecraft:iron_bars");
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        // If the visual resolves to no block (air), iron bars are used, so the strip is never
        // invisible.
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50183_;
        }
        return block.m_49966_();
    }
}
