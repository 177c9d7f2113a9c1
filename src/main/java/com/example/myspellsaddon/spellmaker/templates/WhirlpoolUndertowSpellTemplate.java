/*
 * Casts a timed whirlpool at a fixed center point. cast optionally builds a barrier-walled and
 * barrier-floored water volume there, spawns piranhas bound to the vortex, then starts a tick loop
 * that reschedules itself once per game tick. Each tick draws a spiral of particles, refills the
 * piranhas' air, pulls nearby living entities toward the center and, when enabled, drains their
 * air and deals drowning damage. The loop ends when the caster dies or the duration runs out. Only
 * then are the placed blocks removed, using the placement lists and the set of earlier water that
 * cast passes unchanged through every tick. LAST_AIR is static, so all vortexes share it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedPiranha;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.SummonSpawnProtection;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A whirlpool that pulls everything toward its center and forcibly depletes the targets' air
 *  supply so they drown. Optionally a temporary volume of real water, walled and floored with
 *  barrier blocks, is placed at the vortex so the summoned piranhas have water to swim in. The
 *  placed water and barriers are removed again when the spell ends.
 */
public class WhirlpoolUndertowSpellTemplate implements SpellMakerTemplate {

    /** The air a vortex last left each target with, and the game time it was set. */
    private static final Map<LivingEntity, long[]> LAST_AIR = new WeakHashMap<>();

    @Override public String id() { return "whirlpool_undertow"; }
    @Override public TemplateCategory category() { return TemplateCategory.DISASTERS; }
    @Override public String displayName() { return "Whirlpool Undertow"; }

    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList before the shared spell-only
        // parameters are appended.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("vortexParticle", "minecraft:bubble", "Vortex Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:water", "School"),
                ParamDef.floatParam("targetDistance", 8.0f, "Max Cast Distance"),
                ParamDef.floatParam("vortexRadius", 4.0f, "Vortex Radius"),
                ParamDef.intParam("vortexDurationTicks", 160, "Vortex Duration (ticks)"),
                ParamDef.boolParam("placeRealWater", true, "Place Real (Temporary) Water — needed for piranhas to actually swim/chase"),
                ParamDef.intParam("waterDepth", 3, "Water Column Height (blocks)"),
                ParamDef.floatParam("pullStrength", 0.15f, "Inward Pull Strength"),
                ParamDef.boolParam("forceDrowning", true, "Forcibly Deplete Air (real drowning damage source)"),
                ParamDef.intParam("airDepletionPerTick", 2, "Air Ticks Removed Per Tick While in Vortex"),
                ParamDef.floatParam("drownTickDamage", 1.0f, "Drowning Damage Per Tick Once Air Hits 0"),
                ParamDef.intParam("drownTickInterval", 20, "Drowning Damage Tick Rate"),
                ParamDef.intParam("piranhaCount", 4, "Number of Piranhas Spawned"),
                ParamDef.floatParam("piranhaBiteDamage", 2.0f, "Damage Per Bite"),
                ParamDef.floatParam("piranhaBiteRange", 1.2f, "Bite Trigger Range"),
                ParamDef.intParam("piranhaBiteCooldownTicks", 15, "Per-Target Bite Cooldown")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound-spell override handles the cast, nothing else runs: no water, no piranhas
        // and no tick loop.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        float targetDistance = p.getFloat("targetDistance", 8.0f);
        float vortexRadius = p.getFloat("vortexRadius", 4.0f);
        // Every later step measures from this center, and it never moves for the spell's lifetime.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, targetDistance);

        // These stay empty when placeRealWater is off, so the tick loop always has non-null
        // collections to carry.
        List<BlockPos> placedWater = new ArrayList<>();
        List<BlockPos> placedBarriers = new ArrayList<>();
        Set<BlockPos> preexistingFluid = new HashSet<>();
        if (p.getBoolean("placeRealWater", true)) {
            WaterContainment containment = placeWaterVolume(level, center, vortexRadius,
                    Math.max(1, p.getInt("waterDepth", 3)));
            placedWater = containment.water;
            placedBarriers = containment.barriers;
            preexistingFluid = containment.preexisting;
        }

        // A negative count becomes zero piranhas, and the vortex still runs without them.
        int piranhaCount = Math.max(0, p.getInt("piranhaCount", 4));
        float biteDamage = p.getFloat("piranhaBiteDamage", 2.0f);
        float biteRange = p.getFloat("piranhaBiteRange", 1.2f);
        int biteCooldown = Math.max(1, p.getInt("piranhaBiteCooldownTicks", 15));
        String school = p.getString("school", "irons_spellbooks:water");
        // Clamping to 1 guarantees the tick loop runs at least one pulling tick before cleanup.
        int durationTicks = Math.max(1, p.getInt("vortexDurationTicks", 160));

        List<CraftedPiranha> piranhas = new ArrayList<>();
        for (int i = 0; i < piranhaCount; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            // Spawn distance is uniform out to 60% of the radius, so with radius 4 the piranhas
            // land within 2.4 blocks and cluster toward the center.
            double dist = level.random.nextDouble() * vortexRadius * 0.6;
            double sx = center.x + Math.cos(angle) * dist;
            double sz = center.z + Math.sin(angle) * dist;
            CraftedPiranha piranha = new CraftedPiranha(level);
            piranha.moveTo(sx, center.y, sz, 0, 0);
            piranha.finalizeSpawn(level, level.getCurrentDifficultyAt(piranha.blockPosition()),
                    MobSpawnType.MOB_SUMMONED, null, null);
            // Binds the piranha to the vortex area.
            piranha.setVortexZone(center, vortexRadius);
            // Configures the piranha's own bite AI on behalf of the caster.
            piranha.configureCombatAi(caster, biteDamage, biteRange, biteCooldown, school, durationTicks);
            // The try/finally ends the protected-spawn window even if adding the entity throws, so
            // the window cannot stay open for later spawns.
            SummonSpawnProtection.beginProtectedSpawn();
            try {
                level.addFreshEntity(piranha);
            } finally {
                SummonSpawnProtection.endProtectedSpawn();
            }
            piranhas.add(piranha);
        }

        // Tick 0 runs in this call. Every later tick comes from the scheduler.
        tick(level, caster, p, center, piranhas, placedWater, placedBarriers, preexistingFluid,
                0, durationTicks);
    }

    /**
     * Carries the placed water, the placed barriers and the earlier water out of placeWaterVolume
     * in one value.
     */
    private record WaterContainment(List<BlockPos> water, List<BlockPos> barriers, Set<BlockPos> preexisting) {}

    /** Fills the vortex with temporary water, enclosed by barrier walls just outside its edge and a
     *  barrier floor below it, so the water can't spill out. Every placed water and barrier block is
     *  tracked so cleanup can remove them again.
     */
    private WaterContainment placeWaterVolume(ServerLevel level, Vec3 center, float radius, int depth) {
        List<BlockPos> placed = new ArrayList<>();
        List<BlockPos> barriers = new ArrayList<>();
        int radiusCeil = (int) Math.ceil(radius);
        // Worked example: depth 3 gives depthBelow 1 and depthAbove 2, so the water fills rows -1
        // to 1. topReach is 1 + 6 = 7, so walls span rows 7 down to -7 and the floor spans rows -2
        // to -7.
        int depthBelow = depth / 2;
        int depthAbove = depth - depthBelow;
        int topReach = (depthAbove - 1) + WALL_VERTICAL_PADDING;
        BlockPos origin = BlockPos.containing(center);
        double radiusSq = (double) radius * radius;
        // Gathered before anything is placed, so the set holds only water that was already there.
        Set<BlockPos> preexisting = gatherExistingWater(level, center, radius, depth);
        int[][] cardinals = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int x = -radiusCeil; x <= radiusCeil; x++) {
            for (int z = -radiusCeil; z <= radiusCeil; z++) {
                // Only cells inside the disk are handled. With radius 4, (4,0) passes (16 ≤ 16)
                // but (3,3) fails (18 > 16).
                if (x * x + z * z > radiusSq) continue;
                for (int[] dir : cardinals) {
                    int nx = x + dir[0];
                    int nz = z + dir[1];
                    // A wall goes only on a neighbour outside the disk, so only rim cells produce
                    // walls. Two rim cells may share a neighbour. On the second visit that cell is
                    // already a barrier and not air, so it is never added to the list twice.
                    if (nx * nx + nz * nz <= radiusSq) continue;
                    // Wall column just outside the edge; below the water line it stops at the
                    // first solid block.
                    for (int dy = topReach; dy >= -depthBelow - WALL_VERTICAL_PADDING; dy--) {
                        BlockPos wallPos = origin.offset(nx, dy, nz);
                        // Air becomes barrier. A non-air block at or above the water's bottom row
                        // is left alone and the column continues. One below that row ends the
                        // column, so the wall doesn't reach further down under ground.
                        if (level.getBlockState(wallPos).isAir()) {
                            level.setBlock(wallPos, Blocks.BARRIER.defaultBlockState(), 3);
                            barriers.add(wallPos);
                        } else if (dy < -depthBelow) {
                            break;
                        }
                    }
                }
                // The floor starts one row below the water's bottom and fills downward through
                // air, at most WALL_VERTICAL_PADDING rows. It stops at the first non-air block.
                for (int dy = -depthBelow - 1; dy >= -depthBelow - WALL_VERTICAL_PADDING; dy--) {
                    BlockPos floorPos = origin.offset(x, dy, z);
                    if (!level.getBlockState(floorPos).isAir()) break;
                    level.setBlock(floorPos, Blocks.BARRIER.defaultBlockState(), 3);
                    barriers.add(floorPos);
                }
            }
        }
        for (int x = -radiusCeil; x <= radiusCeil; x++) {
            for (int z = -radiusCeil; z <= radiusCeil; z++) {
                if (x * x + z * z > radiusSq) continue;
                // Rows run from -depthBelow up to depthAbove - 1. Depth 3 gives rows -1, 0, 1, and
                // depth 4 gives rows -2 to 1.
                for (int dy = -depthBelow; dy < depthAbove; dy++) {
                    BlockPos pos = origin.offset(x, dy, z);
                    // Only overwrite actual air - never replace blocks already in the vortex area.
                    if (level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
                        // Only positions actually set to water are recorded, so cleanup touches
                        // just these.
                        placed.add(pos);
                    }
                }
            }
        }
        return new WaterContainment(placed, barriers, preexisting);
    }

    /** Every water block already inside the volume's bounding box before anything is placed; these
     *  are left untouched by the cleanup sweep.
     */
    private Set<BlockPos> gatherExistingWater(ServerLevel level, Vec3 center, float radius, int depth) {
        Set<BlockPos> found = new HashSet<>();
        // The box reaches one block past the rim to cover the wall columns, and
        // WALL_VERTICAL_PADDING rows past the water vertically. Depth 3 gives rows -7 to 7, which
        // matches the wall span.
        int radiusCeil = (int) Math.ceil(radius) + 1;
        int depthBelow = depth / 2 + WALL_VERTICAL_PADDING;
        int depthAbove = depth - depth / 2 + WALL_VERTICAL_PADDING;
        BlockPos origin = BlockPos.containing(center);
        // One mutable cursor serves the whole scan. Storing it needs immutable(), because the
        // cursor is overwritten on the next cell.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radiusCeil; x <= radiusCeil; x++) {
            for (int y = -depthBelow; y < depthAbove; y++) {
                for (int z = -radiusCeil; z <= radiusCeil; z++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // The check uses the fluid state, so a block holding water inside it, such as
                    // a waterlogged one, also counts.
                    if (level.getBlockState(cursor).getFluidState().is(Fluids.WATER)) {
                        found.add(cursor.immutable());
                    }
                }
            }
        }
        return found;
    }

    /** Removes the placed water and barrier blocks, then clears any other water in the bounding box
     *  that wasn't there before (see {@link #gatherExistingWater}).
     */
    private void revertWaterVolume(ServerLevel level, List<BlockPos> placed, List<BlockPos> barriers,
                                   Set<BlockPos> preexisting, Vec3 center, float radius, int depth) {
        for (BlockPos pos : placed) {
            // Only clear positions that still hold water.
            if (!level.getBlockState(pos).getFluidState().is(Fluids.WATER)
                    && !level.getBlockState(pos).is(Blocks.WATER)) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        // A barrier is removed only if it is still a barrier, so a block put there since is kept.
        for (BlockPos barrier : barriers) {
            if (level.getBlockState(barrier).is(Blocks.BARRIER)) {
                level.setBlock(barrier, Blocks.AIR.defaultBlockState(), 3);
            }
        }

        // This box must match gatherExistingWater's box exactly, or cells outside the recorded set
        // would be treated as new water.
        int radiusCeil = (int) Math.ceil(radius) + 1;
        int depthBelow = depth / 2 + WALL_VERTICAL_PADDING;
        int depthAbove = depth - depth / 2 + WALL_VERTICAL_PADDING;
        BlockPos origin = BlockPos.containing(center);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radiusCeil; x <= radiusCeil; x++) {
            for (int y = -depthBelow; y < depthAbove; y++) {
                for (int z = -radiusCeil; z <= radiusCeil; z++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    // BlockPos equality and hashing go by coordinates, so the mutable cursor
                    // matches the immutable copies in the set.
                    if (preexisting.contains(cursor)) continue;
                    // Any water in the box that wasn't recorded before placement is cleared,
                    // whether this spell placed it or not.
                    if (level.getBlockState(cursor).getFluidState().is(Fluids.WATER)) {
                        level.setBlock(cursor, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }
    }

    /**
     * One step of the vortex loop, run once per game tick. All state travels through the
     * parameters and the lambda below.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 center,
                      List<CraftedPiranha> piranhas, List<BlockPos> placedWater, List<BlockPos> placedBarriers,
                      Set<BlockPos> preexistingFluid, int tick, int maxTicks) {
        if (!caster.isAlive() || tick >= maxTicks) {
            // Radius and depth are re-read and clamped the same way as in cast, so the cleanup box
            // lines up with the placement box.
            float vortexRadius = p.getFloat("vortexRadius", 4.0f);
            // Without placed water there is nothing to clean up, and the sweep would remove natural water.
            if (p.getBoolean("placeRealWater", true)) {
                revertWaterVolume(level, placedWater, placedBarriers, preexistingFluid, center, vortexRadius,
                        Math.max(1, p.getInt("waterDepth", 3)));
            }
            return;
        }

        float radius = p.getFloat("vortexRadius", 4.0f);
        float pullStrength = p.getFloat("pullStrength", 0.15f);
        boolean forceDrowning = p.getBoolean("forceDrowning", true);
        int airDepletion = p.getInt("airDepletionPerTick", 2);
        float drownDamage = p.getFloat("drownTickDamage", 1.0f);
        // Clamped to 1 so the modulo below never divides by zero.
        int drownInterval = Math.max(1, p.getInt("drownTickInterval", 20));

        ParticleOptions vortexParticle = SpellMakerUtil.resolveParticle(p.getResourceLocation("vortexParticle", "minecraft:bubble"));
        drawVortexVisual(level, center, radius, tick, vortexParticle);

        for (CraftedPiranha piranha : piranhas) {
            // Living piranhas are set to full air every tick.
            if (piranha.isAlive()) piranha.setAirSupply(piranha.getMaxAirSupply());
        }

        UUID casterId = caster.getUUID();
        // The box is square, not round, and spans 2 blocks below to 3 above the center. With
        // radius 4 it is 8×5×8, so entities in its corners beyond the radius are pulled too.
        AABB box = new AABB(center.x - radius, center.y - 2.0, center.z - radius,
                center.x + radius, center.y + 3.0, center.z + radius);
        // The caster, dead entities and summons recorded as the caster's own are spared.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box, e ->
                e != caster && e.isAlive() && !isOwnedSummon(e, casterId));
        for (LivingEntity t2 : targets) {
            Vec3 toCenter = center.subtract(t2.position());
            // Entities within 0.2 blocks of the center get no pull. Otherwise each tick adds
            // pullStrength toward the center, for example 0.15 horizontally, with the vertical
            // part scaled by 0.3.
            if (toCenter.length() > 0.2) {
                Vec3 pull = toCenter.normalize().scale(pullStrength);
                t2.setDeltaMovement(t2.getDeltaMovement().add(pull.x, pull.y * 0.3, pull.z));
                // Marks the entity so the changed velocity is sent to the client.
                t2.hurtMarked = true;
            }
            if (forceDrowning) {
                // The air value set on the previous game tick is the baseline, so the entity's own
                // out-of-water refill does not undo the depletion.
                long[] lastAir = LAST_AIR.get(t2);
                int baseAir = t2.getAirSupply();
                // The stored value counts only if it was written this game tick or the one before.
                // Example: stored 298 last tick, entity refilled to 302, so the base is 298 and
                // the new air is 296. If two vortexes hit the same entity on one tick, the second
                // starts from the first's result.
                if (lastAir != null && lastAir[1] >= level.getGameTime() - 1) {
                    baseAir = Math.min(baseAir, (int) lastAir[0]);
                }
                // Air never goes below -20. An entity at 300 air with depletion 2 reaches 0 after
                // 150 ticks.
                int newAir = Math.max(-20, baseAir - airDepletion);
                t2.setAirSupply(newAir);
                LAST_AIR.put(t2, new long[]{newAir, level.getGameTime()});
                // Damage lands on the vortex's own tick counter. With interval 20 it hits on ticks
                // 0, 20, 40… while air is at or below 0.
                if (newAir <= 0 && tick % drownInterval == 0) {
                    t2.hurt(t2.damageSources().drown(), drownDamage);
                }
            }
        }

        // One tick later the same state is passed on with the counter advanced.
        DelayedTaskScheduler.schedule(() ->
                tick(level, caster, p, center, piranhas, placedWater, placedBarriers, preexistingFluid, tick + 1, maxTicks), 1);
    }

    /** Draws three spiral arms of particles around the center, rotated a little further each tick
     *  so the vortex appears to swirl.
     */
    private void drawVortexVisual(ServerLevel level, Vec3 center, float radius, int tick, ParticleOptions particle) {
        if (particle == null) return;
        // The phase turns 12° per tick, so the pattern makes a full turn every 30 ticks.
        double spinPhase = Math.toRadians(tick * 12.0);
        int arms = 3;
        for (int a = 0; a < arms; a++) {
            // Three arms sit 120° apart.
            double armOffset = (Math.PI * 2.0 / arms) * a;
            for (int step = 0; step < 8; step++) {
                // frac goes from 0 to 1 over the 8 steps. Step 0 sits on the rim and step 7 at the
                // center.
                double frac = (double) step / 7;
                // Each arm spirals inward toward the center as it rises.
                double r = radius * (1.0 - frac);
                // Each arm twists 1.5 turns from rim to center.
                double angle = spinPhase + armOffset + frac * Math.PI * 3.0;
                double px = center.x + Math.cos(angle) * r;
                double pz = center.z + Math.sin(angle) * r;
                // Particle height rises from 0.2 to 0.8 above the center along each arm.
                SpellParticles.send(level, particle, px, center.y + 0.2 + frac * 0.6, pz, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * True only when the persistent data holds an owner UUID under this key and it equals the
     * caster's. Entities without the key count as targets.
     */
    private boolean isOwnedSummon(LivingEntity entity, java.util.UUID ownerId) {
        CompoundTag persistent = entity.getPersistentData();
        return persistent.hasUUID("myspellsaddon:summonOwner")
                && ownerId.equals(persistent.getUUID("myspellsaddon:summonOwner"));
    }

    /** Extra height above and below the water column covered by the barrier walls and floor. */
    private static final int WALL_VERTICAL_PADDING = 6;
}
