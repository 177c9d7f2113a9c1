// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A flat world: every block below y = 0 is solid ground, blocks set above it are kept by
 * position, the rest is air. Holds its entities, its game time, and records the sounds and
 * particles it would play (newest last).
 */
public abstract class Level {
    /** Blocks at or below this y are the ground. */
    public static final int GROUND_TOP = -1;

    private final ResourceKey<Level> dimension;
    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** The same random source under the name some callers use. */
    public final RandomSource random = f_46441_;
    private final DamageSources damageSources = new DamageSources();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entityList = new ArrayList<>();
    private final List<SoundRecord> sounds = new ArrayList<>();
    private final List<ParticleRecord> particles = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this(dimension, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public boolean isClientSide() {
        return f_46443_;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long m_46468_() {
        // Day time is the game time here; the host keeps a settable day time apart.
        return gameTime;
    }

    /** The lowest and the highest y blocks can be placed at. */
    public int m_141937_() {
        // Fixed for every dimension; the host takes the range from the dimension type.
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    /** Night is the part of the 24000-tick day from 13000 to 23000. */
    public boolean m_46462_() {
        // Ticks 23000 to 23999 are neither day nor night here; in the host, night is just not day.
        long time = m_46468_() % 24000L;
        return time >= 13000L && time < 23000L;
    }

    /**
     * Light at a position: none inside the ground, otherwise sky light, full by day and dimmed
     * to 4 at night (no block lights here).
     */
    public int m_46803_(BlockPos pos) {
        if (pos.m_123342_() <= GROUND_TOP) return 0;
        return m_46462_() ? 4 : 15;
    }

    /** How hard the world is at a position; the same everywhere here. */
    public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
        return new net.minecraft.world.DifficultyInstance();
    }

    public net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return m_6436_(pos);
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        BlockState placed = blocks.get(pos.m_7949_());
        return placed != null ? placed : natural(pos);
    }

    /** What the flat level holds where nothing was placed: stone up to the ground top, air above. */
    private static BlockState natural(BlockPos pos) {
        return pos.m_123342_() <= GROUND_TOP ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    public BlockState getBlockState(BlockPos pos) {
        return m_8055_(pos);
    }

    /** Sets a block between the lowest and the highest y (the ground too); true when it changed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored: no neighbour updates or client syncs happen, unlike the host.
        if (pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_()) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        if (state == natural(key)) blocks.remove(key);
        else blocks.put(key, state);
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return m_7731_(pos, state, flags);
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    public boolean m_7471_(BlockPos pos, boolean moving) {
        // Always leaves air; the host leaves the block's fluid, so a water block stays water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Whether the block's chunk is loaded: the whole flat level always is. */
    public boolean m_46749_(BlockPos pos) {
        return true;
    }

    /** The block entity at a position; the flat level has none. */
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(BlockPos pos) {
        return null;
    }

    /** Whether no solid block is above the position. */
    public boolean m_45527_(BlockPos pos) {
        for (BlockPos p : blocks.keySet()) {
            if (p.m_123341_() == pos.m_123341_() && p.m_123343_() == pos.m_123343_() && p.m_123342_() > pos.m_123342_()
                    && blocks.get(p).isSolid()) {
                return false;
            }
        }
        return pos.m_123342_() > GROUND_TOP;
    }

    /** Day is the first 13000 ticks of each 24000-tick day. */
    public boolean m_46461_() {
        return gameTime % 24000L < 13000L;
    }

    /** The y of the first air block above the ground at a column (the top of the highest block + 1). */
    public int m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        int top = GROUND_TOP;
        // The heightmap type is ignored: any placed block counts, liquids and cobwebs too.
        for (BlockPos p : blocks.keySet()) {
            if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() > top) top = p.m_123342_();
        }
        return top + 1;
    }

    /** Whether a box is free of solid blocks (and so room for the entity). */
    public boolean m_45756_(Entity entity, AABB box) {
        // Only blocks count; the host also checks colliding entities and the world border.
        return blockCollisions(box).isEmpty();
    }

    private final List<LevelEventRecord> levelEvents = new ArrayList<>();

    /** A level event (a sound and particles the host plays by number), recorded. */
    public void m_5898_(Player except, int type, BlockPos pos, int data) {
        levelEvents.add(new LevelEventRecord(type, pos, data));
    }

    public List<LevelEventRecord> levelEvents() {
        return levelEvents;
    }

    public record LevelEventRecord(int type, BlockPos pos, int data) {
    }

    /** The boxes of the solid blocks that touch a box. */
    public List<AABB> blockCollisions(AABB box) {
        List<AABB> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // Solid blocks collide as full cubes, whatever their host shape.
                    if (m_8055_(p).isSolid()) out.add(new AABB(p));
                }
            }
        }
        return out;
    }

    /** How far a box can move by a vector before solid blocks stop it, axis by axis (y, then x, then z). */
    public Vec3 collide(AABB box, Vec3 move) {
        List<AABB> solids = blockCollisions(box.m_82369_(move));
        double dy = move.f_82480_;
        for (AABB s : solids) dy = clipY(s, box, dy);
        box = box.m_82386_(0, dy, 0);
        // X always clips before z; the host's entity movement clips the larger of the two first.
        double dx = move.f_82479_;
        for (AABB s : solids) dx = clipX(s, box, dx);
        box = box.m_82386_(dx, 0, 0);
        double dz = move.f_82481_;
        for (AABB s : solids) dz = clipZ(s, box, dz);
        return new Vec3(dx, dy, dz);
    }

    private static double clipY(AABB s, AABB b, double d) {
        if (b.f_82291_ <= s.f_82288_ || b.f_82288_ >= s.f_82291_ || b.f_82293_ <= s.f_82290_ || b.f_82290_ >= s.f_82293_) return d;
        if (d > 0 && b.f_82292_ <= s.f_82289_) return Math.min(d, s.f_82289_ - b.f_82292_);
        if (d < 0 && b.f_82289_ >= s.f_82292_) return Math.max(d, s.f_82292_ - b.f_82289_);
        return d;
    }

    private static double clipX(AABB s, AABB b, double d) {
        if (b.f_82292_ <= s.f_82289_ || b.f_82289_ >= s.f_82292_ || b.f_82293_ <= s.f_82290_ || b.f_82290_ >= s.f_82293_) return d;
        if (d > 0 && b.f_82291_ <= s.f_82288_) return Math.min(d, s.f_82288_ - b.f_82291_);
        if (d < 0 && b.f_82288_ >= s.f_82291_) return Math.max(d, s.f_82291_ - b.f_82288_);
        return d;
    }

    private static double clipZ(AABB s, AABB b, double d) {
        if (b.f_82292_ <= s.f_82289_ || b.f_82289_ >= s.f_82292_ || b.f_82291_ <= s.f_82288_ || b.f_82288_ >= s.f_82291_) return d;
        if (d > 0 && b.f_82293_ <= s.f_82290_) return Math.min(d, s.f_82290_ - b.f_82293_);
        if (d < 0 && b.f_82290_ >= s.f_82293_) return Math.max(d, s.f_82293_ - b.f_82290_);
        return d;
    }

    /** The first block face a ray from..to meets (solid, or liquid if the ray meets fluids), or a miss at its end. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        BlockPos start = BlockPos.m_274446_(from);
        // Only NONE is told apart: any other mode meets every liquid, and the block mode is
        // ignored.
        boolean fluids = ctx.fluid() != ClipContext.Fluid.NONE;
        if (stops(start, fluids)) return new BlockHitResult(from, Direction.UP, start, true);
        int x = start.m_123341_(), y = start.m_123342_(), z = start.m_123343_();
        int sx = (int) Math.signum(d.f_82479_), sy = (int) Math.signum(d.f_82480_), sz = (int) Math.signum(d.f_82481_);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82479_);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82480_);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d.f_82481_);
        double tx = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x) * tdx);
        double ty = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y) * tdy);
        double tz = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z) * tdz);
        while (len > 0) {
            double t;
            Direction face;
            if (tx <= ty && tx <= tz) {
                t = tx;
                x += sx;
                tx += tdx;
                face = sx > 0 ? Direction.WEST : Direction.EAST;
            } else if (ty <= tz) {
                t = ty;
                y += sy;
                ty += tdy;
                face = sy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tz;
                z += sz;
                tz += tdz;
                face = sz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
            if (t > 1.0) break;
            BlockPos p = new BlockPos(x, y, z);
            if (stops(p, fluids)) {
                return new BlockHitResult(from.m_82549_(d.m_82490_(t)), face, p, false);
            }
        }
        Vec3 dir = d;
        // The miss face points along the ray; the host's points back toward the start.
        return BlockHitResult.m_82426_(to, Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_),
                BlockPos.m_274446_(to));
    }

    /** Whether a ray stops at a block: a solid one, or a liquid when the ray meets fluids. */
    private boolean stops(BlockPos pos, boolean fluids) {
        BlockState state = m_8055_(pos);
        return state.isSolid() || (fluids && state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock);
    }

    public BlockHitResult clip(ClipContext ctx) {
        return m_45547_(ctx);
    }

    // ---- entities ----

    /** Adds an entity to the level (after the join event, which may cancel it); false when it is not added. */
    public boolean m_7967_(Entity entity) {
        if (entityList.contains(entity) || entity.m_213877_()) return false;
        entity.setLevel(this);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entityList.add(entity);
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    /** The entities in the level that are not removed. */
    public List<Entity> entities() {
        List<Entity> live = new ArrayList<>();
        for (Entity e : entityList) if (!e.m_213877_()) live.add(e);
        return live;
    }

    public Entity m_6815_(int id) {
        for (Entity e : entityList) if (e.m_19879_() == id && !e.m_213877_()) return e;
        return null;
    }

    public Entity getEntity(int id) {
        return m_6815_(id);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList) {
            if (!e.m_213877_() && type.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(type.cast(e))) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_6443_(type, box, filter);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return m_45976_(type, box);
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, e -> true);
    }

    public List<? extends Player> m_6907_() {
        return m_6443_(Player.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7), p -> true);
    }

    /** One tick: game time advances; every entity (not riding) saves its old position, counts and ticks; removed ones leave. */
    public void tickEntities() {
        gameTime++;
        for (Entity e : new ArrayList<>(entityList)) {
            if (e.m_213877_() || e.m_20159_()) continue;
            e.m_146867_();
            e.f_19797_++;
            e.m_8119_();
            for (Entity passenger : e.m_20197_()) {
                if (passenger.m_213877_()) continue;
                passenger.m_146867_();
                passenger.f_19797_++;
                passenger.m_6083_();
            }
        }
        entityList.removeIf(Entity::m_213877_);
    }

    // ---- explosions ----

    /** An explosion: damages and pushes the entities within twice its radius. */
    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, boolean fire,
                               ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, interaction);
        explosion.explode();
        return explosion;
    }

    // ---- sounds and particles (recorded) ----

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        sounds.add(new SoundRecord(sound, source, new Vec3(x, y, z), volume, pitch));
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new ParticleRecord(particle, new Vec3(x, y, z), 1, new Vec3(dx, dy, dz), 0));
    }

    protected void recordParticles(ParticleRecord record) {
        particles.add(record);
    }

    public List<SoundRecord> sounds() {
        return sounds;
    }

    public List<ParticleRecord> particles() {
        return particles;
    }

    /** A sound the level played. */
    public record SoundRecord(SoundEvent sound, SoundSource source, Vec3 pos, float volume, float pitch) {
    }

    /** Particles the level sent: count of them around pos, spread by delta, at a speed. */
    public record ParticleRecord(ParticleOptions particle, Vec3 pos, int count, Vec3 delta, double speed) {
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, BLOW
    }

    public net.minecraft.world.level.material.FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).getFluidState();
    }
}
