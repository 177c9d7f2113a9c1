/*
 * Runs a staged spell as a chain of calls, each scheduled one tick or a set delay after the last.
 * cast spawns the thrown prop and starts boltTravel, which advances it each tick until it meets an
 * entity, a block or its range, then passes the stop point to stick. stick hurts and slows nearby
 * enemies and schedules telegraphDescent, which spawns one prop per SWORD_SHAPE cell above the
 * point and starts descend. descend lowers the cells each tick and calls slam when they arrive.
 * Every stage except slam stops early if the caster fails its m_6084_ check.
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
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
 * Skyfall Execution: a block sword is thrown forward and sticks where it hits an enemy, hits terrain or
 * reaches its range; then a giant sword descends from above that point and slams for heavy AoE damage.
 *
 * <h2>Three-phase flow</h2>
 * <ol>
 *   <li><b>Throw:</b> A frozen falling-block prop flies forward along the caster's look vector, drooping
 *       slightly as it travels, with a trail particle. It stops on a living entity, terrain, or
 *       {@code boltRange} — whichever comes first. The prop is removed when it stops.</li>
 *   <li><b>Stick:</b> Every enemy near the stick point takes {@code stickDamage} and Slowness for
 *       {@code pinTicks}.</li>
 *   <li><b>Descent + slam:</b> After {@code descentDelayTicks}, a telegraph particle line rises from the
 *       stick point and a giant sword built from frozen falling-block props moves down from
 *       {@code dropHeight} over {@code descentTicks}. When it arrives the props are removed and everything
 *       within {@code slamRadius} takes {@code slamDamage}.</li>
 * </ol>
 */
public class SkyfallExecutionSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on descentTicks, applied after the lower bound of 1, so a value of 100 becomes
     * 40 and 0 becomes 1.
     */
    private static final int MAX_DESCENT_TICKS = 40;
    /** Cell offsets (dx = sideways axis, dy = height) forming the giant sword: blade, crossguard, grip. */
    private static final int[][] SWORD_SHAPE = {
            {0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5},
            {-1, 6}, {0, 6}, {1, 6},
            {0, 7},
            {0, 8}
    };

    @Override
    public String id() { return "skyfall_execution"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.UNIQUE; }

    @Override
    public String displayName() { return "Skyfall Execution"; }

    /**
     * The DoT keys are declared inline; no method in this class reads them, and v is passed whole
     * to applyDamage.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("boltSwordBlockVisual", "minecraft:iron_block", "Thrown Sword Block Visual"),
                ParamDef.itemParam("giantSwordBlockVisual", "minecraft:iron_block", "Giant Sword Block Visual"),
                ParamDef.particleParam("boltParticle", "minecraft:crit", "Thrown Sword Trail Particle"),
                ParamDef.particleParam("telegraphParticle", "minecraft:end_rod", "Descent Telegraph Particle"),
                ParamDef.particleParam("slamParticle", "minecraft:explosion", "Slam Impact Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("boltRange", 22f, "Thrown Sword Range"),
                ParamDef.floatParam("boltSpeed", 1.6f, "Thrown Sword Speed (blocks/tick)"),
                ParamDef.floatParam("boltDroop", 0.35f, "Downward Droop Over the Flight (purely visual — makes the throw read as motion even fired dead ahead)"),
                ParamDef.floatParam("collisionThickness", 0.6f, "Thrown Sword Collision Thickness"),
                ParamDef.floatParam("stickDamage", 5f, "Damage When the Sword Sticks"),
                ParamDef.intParam("pinTicks", 30, "Slowness Duration on the Pinned Target"),
                ParamDef.floatParam("dropHeight", 16f, "Height the Giant Sword Drops From"),
                ParamDef.intParam("descentTicks", 10, "Ticks the Giant Sword Takes to Fall (capped at 40)"),
                ParamDef.intParam("descentDelayTicks", 10, "Delay Between the Stick and the Giant Sword Appearing"),
                ParamDef.floatParam("slamRadius", 3.5f, "Slam AoE Radius"),
                ParamDef.floatParam("slamDamage", 24f, "Slam Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        Vec3 direction = caster.m_20154_();
        // The start is pushed 0.8 along the direction from the cast origin. It is passed as both
        // start and previous, so the first trail and collision segment begin there.
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82549_(direction.m_82490_(0.8));
        BlockState boltState = resolveBoltState(v);
        FallingBlockEntity bolt = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                BlockPos.m_274561_(origin.f_82479_, origin.f_82480_, origin.f_82481_), boltState);
        boltTravel(level, caster, v, bolt, origin, origin, direction, 0);
    }

    private void boltTravel(ServerLevel level, LivingEntity caster, ParamValues v, FallingBlockEntity bolt,
                            Vec3 start, Vec3 previous, Vec3 direction, double distance) {
        // If the caster or the prop fails m_6084_, the prop is ended if it still passes that check
        // and the chain stops without a stick.
        if (!caster.m_6084_() || !bolt.m_6084_()) {
            if (bolt.m_6084_()) {
                bolt.m_146870_();
            }
            return;
        }
        float range = v.getFloat("boltRange", 22f);
        // The range was reached on the previous step, so the stick uses previous, the last
        // position actually reached.
        if (distance >= range) {
            bolt.m_146870_();
            stick(level, caster, v, previous, direction);
            return;
        }
        float speed = Math.max(0.05f, v.getFloat("boltSpeed", 1.6f));
        float thickness = Math.max(0.1f, v.getFloat("collisionThickness", 0.6f));
        float droop = v.getFloat("boltDroop", 0.35f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("boltParticle", "minecraft:crit"));

        // Capped at range so the last step lands exactly on it. With range 22 and speed 1.6,
        // thirteen steps reach 20.8, the fourteenth reaches 22, and the following call sticks.
        double nextDistance = Math.min(range, distance + speed);
        // Droop grows with the square of the fraction travelled, and range is floored at 1 for the
        // division. At the defaults, 11 of 22 blocks gives 0.35 * 0.25 = 0.0875 and the full range
        // gives 0.35.
        double droopAmount = droop * (nextDistance / Math.max(1.0, range)) * (nextDistance / Math.max(1.0, range));
        // Computed from the fixed start rather than from previous, so droop never builds up across
        // steps.
        Vec3 current = start.m_82549_(direction.m_82490_(nextDistance)).m_82492_(0.0, droopAmount, 0.0);
        bolt.m_6034_(current.f_82479_, current.f_82480_, current.f_82481_);
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, previous, current, 3);
        }
        // The entity test runs before the block test, so an entity on this segment wins over
        // terrain later on the same segment. The stick then happens at current, the end of the
        // segment.
        if (!SpellMakerUtil.gatherAlongLine(level, previous, current, caster, thickness).isEmpty()) {
            bolt.m_146870_();
            stick(level, caster, v, current, direction);
            return;
        }
        // The block trace from previous to current ignores fluids. On a hit, the stick uses the
        // exact hit location rather than current.
        HitResult blockHit = level.m_45547_(new ClipContext(previous, current, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            bolt.m_146870_();
            stick(level, caster, v, blockHit.m_82450_(), direction);
            return;
        }
        // Passes start and direction on unchanged, with current becoming the next call's previous.
        DelayedTaskScheduler.schedule(() ->
                        boltTravel(level, caster, v, bolt, start, current, direction, nextDistance),
                1);
    }

    /** Damages and slows everything near the stick point, then brings the giant sword in after {@code descentDelayTicks}. */
    private void stick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 stickPoint, Vec3 direction) {
        // The caller has already ended the prop, so a caster failing m_6084_ here just ends the
        // spell.
        if (!caster.m_6084_()) {
            return;
        }
        float stickDamage = v.getFloat("stickDamage", 5f);
        int pinTicks = Math.max(1, v.getInt("pinTicks", 30));
        String school = v.getString("school", "irons_spellbooks:evocation");
        // Uses a fixed radius of 1.0 around the stick point, whatever collisionThickness is.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, stickPoint, 1.0, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, stickDamage, school, v);
            // Applied with amplifier 2 for pinTicks, which is floored at 1 tick.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, pinTicks, 2, false, true));
        }
        // The delay is floored at 1 tick, so the descent never starts on the same tick as the
        // stick.
        int descentDelay = Math.max(1, v.getInt("descentDelayTicks", 10));
        DelayedTaskScheduler.schedule(() -> telegraphDescent(level, caster, v, stickPoint, direction), descentDelay);
    }

    private void telegraphDescent(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 stickPoint, Vec3 direction) {
        if (!caster.m_6084_()) {
            return;
        }
        float dropHeight = v.getFloat("dropHeight", 16f);
        ParticleOptions telegraph = SpellMakerUtil.resolveParticle(v.getResourceLocation("telegraphParticle", "minecraft:end_rod"));
        if (telegraph != null) {
            SpellMakerUtil.spawnParticleLine(level, telegraph, stickPoint, stickPoint.m_82520_(0.0, dropHeight, 0.0), 14);
        }

        // sideways is (-z, x) of the horizontal part of the throw, which is perpendicular to the
        // throw path, so the crossguard spreads across it. When m_82556_ of the horizontal part is
        // below 0.0001 (a throw straight up or down), it falls back to the x axis.
        Vec3 flatDirection = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        Vec3 sideways = (flatDirection.m_82556_() < 0.0001) ? new Vec3(1.0, 0.0, 0.0)
                : new Vec3(-flatDirection.m_82541_().f_82481_, 0.0, flatDirection.m_82541_().f_82479_);
        BlockState giantState = resolveState(v);
        List<FallingBlockEntity> cells = new ArrayList<>();
        Vec3 skyTop = stickPoint.m_82520_(0.0, dropHeight, 0.0);
        // Adds one prop per SWORD_SHAPE entry in array order, because descend pairs cells.get(i)
        // with SWORD_SHAPE[i]; reordering either one breaks the pairing.
        for (int[] cell : SWORD_SHAPE) {
            Vec3 cellPos = skyTop.m_82549_(sideways.m_82490_(cell[0])).m_82520_(0.0, cell[1], 0.0);
            cells.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(cellPos.f_82479_, cellPos.f_82480_, cellPos.f_82481_), giantState));
        }
        int descentTicks = Math.min(MAX_DESCENT_TICKS, Math.max(1, v.getInt("descentTicks", 10)));
        descend(level, caster, v, cells, skyTop, stickPoint, sideways, 0, descentTicks);
    }

    private void descend(ServerLevel level, LivingEntity caster, ParamValues v, List<FallingBlockEntity> cells,
                         Vec3 skyTop, Vec3 stickPoint, Vec3 sideways, int elapsed, int descentTicks) {
        // If the caster or every cell fails m_6084_, all cells are ended and no slam follows. A
        // cell failing on its own is just skipped below.
        if (!caster.m_6084_() || cells.stream().noneMatch(Entity::m_6084_)) {
            cells.forEach(Entity::m_146870_);
            return;
        }
        // progress reaches 1 at elapsed == descentTicks. With dropHeight 16 and descentTicks 10,
        // elapsed 5 puts root halfway, 8 above the stick point.
        double progress = Math.min(1.0, elapsed / (double) descentTicks);
        Vec3 root = skyTop.m_165921_(stickPoint, progress);
        for (int i = 0; i < SWORD_SHAPE.length; i++) {
            FallingBlockEntity cell = cells.get(i);
            if (!cell.m_6084_()) {
                continue;
            }
            int[] shape = SWORD_SHAPE[i];
            Vec3 cellPos = root.m_82549_(sideways.m_82490_(shape[0])).m_82520_(0.0, shape[1], 0.0);
            cell.m_6034_(cellPos.f_82479_, cellPos.f_82480_, cellPos.f_82481_);
        }

        ParticleOptions telegraph = SpellMakerUtil.resolveParticle(v.getResourceLocation("telegraphParticle", "minecraft:end_rod"));
        if (telegraph != null) {
            SpellParticles.send(level, telegraph, root.f_82479_, root.f_82480_, root.f_82481_, 4, 0.15, 0.15, 0.15, 0.01);
        }

        // This check comes after the cells are moved and the particles are sent, so the final
        // frame is drawn at the stick point. descend therefore runs descentTicks + 1 times.
        if (elapsed >= descentTicks) {
            cells.forEach(Entity::m_146870_);
            slam(level, caster, v, stickPoint);
            return;
        }
        DelayedTaskScheduler.schedule(() ->
                        descend(level, caster, v, cells, skyTop, stickPoint, sideways, elapsed + 1, descentTicks),
                1);
    }

    /**
     * slam skips the caster check because descend has just made it in the same call.
     */
    private void slam(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 impactPoint) {
        ParticleOptions slam = SpellMakerUtil.resolveParticle(v.getResourceLocation("slamParticle", "minecraft:explosion"));
        if (slam != null) {
            SpellParticles.send(level, slam, impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_, 20, 0.5, 0.3, 0.5, 0.04);
        }
        float slamRadius = v.getFloat("slamRadius", 3.5f);
        float slamDamage = v.getFloat("slamDamage", 24f);
        String school = v.getString("school", "irons_spellbooks:evocation");
        // slamRadius is used as given, with no floor.
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, impactPoint, slamRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, slamDamage, school, v);
        }
    }

    /**
     * When Block.m_49814_ yields Blocks.f_50016_ for the chosen item, Blocks.f_50075_ is used
     * instead. resolveBoltState below applies the same rule to the thrown-sword key.
     */
    private static BlockState resolveState(ParamValues v) {
        var item = SpellMakerUtil.resolveItem(v.getResourceLocation("giantSwordBlockVisual", "minecraft:iron_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50075_;
        }
        return block.m_49966_();
    }

    private static BlockState resolveBoltState(ParamValues v) {
        var item = SpellMakerUtil.resolveItem(v.getResourceLocation("boltSwordBlockVisual", "minecraft:iron_block"));
        Block block = Block.m_49814_(item);
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50075_;
        }
        return block.m_49966_();
    }
}
