// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Anything in a level: position (and the one of the tick before), rotation, motion, a box from its
 * type's size, removal, synced data and persistent data. Moving collides with the level's blocks.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private EntityDimensions dimensions;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean glowing;
    private RemovalReason removalReason;
    private int remainingFireTicks;
    private CompoundTag persistentData;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19794_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    protected final SynchedEntityData f_19804_;
    public boolean f_19864_;
    public float f_19789_;
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19863_;
    public int f_19802_;
    /** The velocity-changed flag and the hurt cooldown under the names some callers use. */
    public boolean hurtMarked;
    public int invulnerableTime;
    private int airSupply = 300;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.bb = dimensions.m_20393_(position);
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    /** Moves the entity into a level; called when a level adds it. */
    public void setLevel(Level level) {
        this.level = level;
    }

    // ---- identity ----

    public EntityType<?> m_6095_() {
        return type;
    }

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return level;
    }

    public DamageSources m_269291_() {
        return level.m_269111_();
    }

    /** The name shown for the entity: its type's id path. */
    public net.minecraft.network.chat.Component m_7755_() {
        // This stub gives a literal of the type's full registry id, where the host gives a
        // translatable name built from the type's description key.
        return net.minecraft.network.chat.Component.m_237113_(type == null ? getClass().getSimpleName()
                : String.valueOf(EntityType.m_20613_(type)));
    }

    private boolean shiftKeyDown;

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void m_20260_(boolean down) {
        shiftKeyDown = down;
    }

    private Pose pose = Pose.STANDING;

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** Crouching: in the crouching pose. */
    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- synced data and save data ----

    protected void m_8097_() {
    }

    /** Called when a synced value changes. */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    /** Saves position, motion, rotation, persistent data and the subclass' own data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(position.f_82479_, position.f_82480_, position.f_82481_));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        // Rotation is saved here as separate Yaw and Pitch floats, and fire, air, fall distance,
        // no-gravity, invulnerable, silent, glowing, tags and custom name are left out; the host
        // saves rotation as a two-float Rotation list and also saves those values.
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128362_("UUID", uuid);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    /** Loads what m_20240_ saved. */
    public void m_20258_(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) m_6034_(num(pos, 0), num(pos, 1), num(pos, 2));
        net.minecraft.nbt.ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3) m_20334_(num(motion, 0), num(motion, 1), num(motion, 2));
        m_146922_(tag.m_128457_("Yaw"));
        m_146926_(tag.m_128457_("Pitch"));
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    private static net.minecraft.nbt.ListTag doubles(double... values) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (double v : values) list.add(new net.minecraft.nbt.NumericTag(net.minecraft.nbt.Tag.TAG_DOUBLE, v));
        return list;
    }

    private static double num(net.minecraft.nbt.ListTag list, int i) {
        return list.get(i) instanceof net.minecraft.nbt.NumericTag n ? n.m_7061_() : 0;
    }

    // ---- position, box, rotation ----

    public Vec3 m_20182_() {
        return position;
    }

    public Vec3 position() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    public double getX() {
        return m_20185_();
    }

    public double getY() {
        return m_20186_();
    }

    public double getZ() {
        return m_20189_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    public void m_6034_(double x, double y, double z) {
        m_146884_(new Vec3(x, y, z));
    }

    public void setPos(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    public void m_146884_(Vec3 pos) {
        this.position = pos;
        this.bb = dimensions.m_20393_(pos);
    }

    public void setPos(Vec3 pos) {
        m_146884_(pos);
    }

    /** Places the entity and sets its old position to the same point. */
    public void m_6027_(double x, double y, double z) {
        m_6034_(x, y, z);
        m_20343_(x, y, z);
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6027_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void moveTo(double x, double y, double z) {
        m_6027_(x, y, z);
    }

    public void m_20343_(double x, double y, double z) {
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    public void m_6021_(double x, double y, double z) {
        m_6027_(x, y, z);
    }

    public void teleportTo(double x, double y, double z) {
        m_6021_(x, y, z);
    }

    /** Remembers the position and rotation before a tick. */
    public void m_146867_() {
        m_20343_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.f_19790_ = position.f_82479_;
        this.f_19791_ = position.f_82480_;
        this.f_19792_ = position.f_82481_;
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public AABB m_20191_() {
        return bb;
    }

    public float m_20205_() {
        return dimensions.f_20377_;
    }

    public float m_20206_() {
        return dimensions.f_20378_;
    }

    public EntityDimensions m_6972_(Pose pose) {
        return type == null ? dimensions : type.m_20680_();
    }

    private float eyeHeight = -1.0F;

    /**
     * Re-reads the size from the type (or an override of m_6972_), lets the size event change it
     * and the eye height, and rebuilds the box.
     */
    public void m_6210_() {
        // Always sizes for the standing pose, even after m_20124_ sets another one; the host sizes
        // for the entity's current pose.
        EntityDimensions computed = m_6972_(Pose.STANDING);
        net.minecraftforge.event.entity.EntityEvent.Size event = new net.minecraftforge.event.entity.EntityEvent.Size(
                this, Pose.STANDING, dimensions, computed, m_6380_(Pose.STANDING, computed));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        this.dimensions = event.getNewSize();
        this.eyeHeight = event.getNewEyeHeight();
        this.bb = dimensions.m_20393_(position);
    }

    public float m_20192_() {
        return eyeHeight >= 0.0F ? eyeHeight : m_6380_(Pose.STANDING, dimensions);
    }

    /** The eye height for a size: 85% of the height. */
    protected float m_6380_(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    public double m_20188_() {
        return position.f_82480_ + m_20192_();
    }

    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, m_20188_(), position.f_82481_);
    }

    public Vec3 getEyePosition() {
        return m_146892_();
    }

    /** The eye position between the last tick's and this tick's. */
    public Vec3 m_20299_(float partialTick) {
        double x = f_19854_ + (position.f_82479_ - f_19854_) * partialTick;
        double y = f_19855_ + (position.f_82480_ - f_19855_) * partialTick + m_20192_();
        double z = f_19856_ + (position.f_82481_ - f_19856_) * partialTick;
        return new Vec3(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void m_146926_(float xRot) {
        // Pitch is clamped to -90..90 here, while the host's setter keeps any finite value and
        // clamps only where it turns the entity.
        if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public Vec3 m_20154_() {
        return Vec3.m_82498_(xRot, yRot);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    public float m_6080_() {
        // Here the head yaw is the body yaw; the host's base entity returns 0, and only living
        // entities track a head yaw.
        return yRot;
    }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    /** Turns to face a point from the eyes. */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? m_146892_() : position;
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // The angles are not wrapped to -180..180, and f_19859_ and f_19860_ keep their old
        // values; the host wraps both angles and copies them into the old rotation.
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        m_5616_(yRot);
    }

    // ---- distances ----

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public double distanceToSqr(Entity other) {
        return m_20280_(other);
    }

    public double m_20238_(Vec3 p) {
        return position.m_82557_(p);
    }

    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public float distanceTo(Entity other) {
        return m_20270_(other);
    }

    // ---- motion ----

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(Vec3 motion) {
        m_20256_(motion);
    }

    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    public void setDeltaMovement(double x, double y, double z) {
        m_20334_(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        this.f_19812_ = true;
    }

    public void push(double x, double y, double z) {
        m_5997_(x, y, z);
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        m_20242_(noGravity);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean onGround() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20069_() {
        // Here only a water block at the entity's block position counts, while the host tracks
        // contact with any water fluid over the entity's box, waterlogged blocks included.
        return level != null && level.m_8055_(m_20183_()).m_60734_() == net.minecraft.world.level.block.Blocks.f_49990_;
    }

    /**
     * Moves by a vector, stopping at solid blocks unless f_19794_ is set. Sets the ground and
     * collision flags and clears the motion along a blocked axis.
     */
    public void m_6478_(MoverType mover, Vec3 move) {
        if (f_19794_ || level == null) {
            m_146884_(position.m_82549_(move));
            return;
        }
        Vec3 allowed = level.collide(bb, move);
        AABB moved = bb.m_82383_(allowed);
        this.position = new Vec3((moved.f_82288_ + moved.f_82291_) / 2, moved.f_82289_, (moved.f_82290_ + moved.f_82293_) / 2);
        this.bb = moved;
        boolean xBlocked = !same(move.f_82479_, allowed.f_82479_);
        boolean yBlocked = !same(move.f_82480_, allowed.f_82480_);
        boolean zBlocked = !same(move.f_82481_, allowed.f_82481_);
        this.f_19862_ = xBlocked || zBlocked;
        this.f_19863_ = yBlocked;
        this.onGround = yBlocked && move.f_82480_ < 0;
        if (onGround) f_19789_ = 0;
        else if (allowed.f_82480_ < 0) f_19789_ -= (float) allowed.f_82480_;
        if (xBlocked || yBlocked || zBlocked) {
            m_20334_(xBlocked ? 0 : deltaMovement.f_82479_, yBlocked ? 0 : deltaMovement.f_82480_,
                    zBlocked ? 0 : deltaMovement.f_82481_);
        }
    }

    public void move(MoverType mover, Vec3 move) {
        m_6478_(mover, move);
    }

    private static boolean same(double a, double b) {
        return Math.abs(a - b) < 1.0E-7;
    }

    // ---- ticking, removal ----

    public void m_8119_() {
        m_6075_();
    }

    public void tick() {
        m_8119_();
    }

    /** The part of a tick every entity shares: fire burns down. */
    public void m_6075_() {
        if (remainingFireTicks > 0) {
            // Here a fire-immune entity loses one fire tick per tick, where the host takes off
            // four; the host's base tick also handles lava and falling below the world, and this
            // one does not.
            if (remainingFireTicks % 20 == 0 && !m_5825_()) m_6469_(m_269291_().m_269549_(), 1.0F);
            remainingFireTicks--;
        }
    }

    public boolean m_6084_() {
        return removalReason == null;
    }

    public boolean isAlive() {
        return m_6084_();
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    public boolean isRemoved() {
        return m_213877_();
    }

    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    public void discard() {
        m_146870_();
    }

    public void m_142687_(RemovalReason reason) {
        if (removalReason != null) return;
        this.removalReason = reason;
        // Here the entity leaves its vehicle for every reason, while the host does so only for
        // reasons that destroy the entity; both let all passengers off.
        m_20153_();
        new ArrayList<>(passengers).forEach(Entity::m_8127_);
    }

    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    public void kill() {
        m_6074_();
    }

    /** Damage: plain entities take none. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    public boolean hurt(DamageSource source, float amount) {
        return m_6469_(source, amount);
    }

    private boolean invulnerable;
    private boolean silent;
    private int ticksFrozen;

    public boolean m_20147_() {
        return invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        m_20331_(invulnerable);
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void setSilent(boolean silent) {
        m_20225_(silent);
    }

    public UUID getUUID() {
        return m_20148_();
    }

    private final java.util.Set<String> tags = new java.util.HashSet<>();

    /** Adds a text tag (at most 1024 per entity); false when it was there or there are too many. */
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public java.util.Set<String> m_19880_() {
        return tags;
    }

    /** Ticks spent freezing (powder snow and freezing spells). */
    public int m_146888_() {
        return ticksFrozen;
    }

    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    /** In water, rain or a bubble column; here only water exists. */
    public boolean m_20071_() {
        return m_20069_();
    }

    public net.minecraft.network.chat.Component m_5446_() {
        return m_7755_();
    }

    public boolean m_6673_(DamageSource source) {
        // Only the invulnerable flag counts here; the host also treats a removed entity as
        // invulnerable and makes fire-immune entities immune to fire damage.
        return m_20147_() && !source.m_19385_().equals("generic_kill");
    }

    public boolean m_5825_() {
        return type != null && type.m_20672_();
    }

    public void m_20254_(int seconds) {
        // No fire-protection reduction is applied here, unlike the host, which shortens the burn
        // time for living entities by their fire protection.
        int ticks = seconds * 20;
        if (ticks > remainingFireTicks) remainingFireTicks = ticks;
    }

    public int m_20094_() {
        return remainingFireTicks;
    }

    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    public void m_20095_() {
        this.remainingFireTicks = 0;
    }

    /** Whether the entity shows its outline: its glowing tag is set. */
    public boolean m_142038_() {
        return glowing;
    }

    public boolean m_20145_() {
        return invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /** Whether the entity is kept when its part of the world is saved. */
    public boolean m_142391_() {
        // Uses the destroy flag. The host has a separate save flag that is also false for
        // UNLOADED_WITH_PLAYER and CHANGED_DIMENSION, and it does not save passengers either.
        return removalReason == null || !removalReason.m_146965_();
    }

    /** Whether projectiles and rays can hit the entity: plain entities cannot. */
    public boolean m_6087_() {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    /** Whether the entity has the tag of team/alliance with another: only itself here. */
    public boolean m_7307_(Entity other) {
        // True only for the entity itself. The host compares scoreboard teams, so an entity with
        // no team is not allied even to itself.
        return other == this;
    }

    // ---- riding ----

    public boolean m_7998_(Entity vehicle, boolean force) {
        // Mounting fails here while the entity already rides something. The host first dismounts
        // it and then mounts the new vehicle, and it also asks that vehicle whether it can take a
        // passenger.
        if (vehicle == this || this.vehicle != null) return false;
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void m_20153_() {
        m_8127_();
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public List<Entity> m_20197_() {
        return java.util.Collections.unmodifiableList(passengers);
    }

    public double m_6048_() {
        return dimensions.f_20378_ * 0.75;
    }

    public double m_6049_() {
        return 0.0;
    }

    /** A passenger's tick: it ticks and follows its vehicle. */
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }

    /** Places a passenger on this entity. */
    protected void m_7332_(Entity passenger) {
        passenger.m_6034_(m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + type + " at " + position + "]";
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean m_146965_() {
            return destroy;
        }
    }

    private net.minecraft.network.chat.Component customName;
    private boolean customNameVisible;

    public net.minecraft.network.chat.Component m_7770_() {
        return customName;
    }

    public void m_6593_(net.minecraft.network.chat.Component name) {
        this.customName = name;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /** Air left for breathing underwater, in ticks; it may run below zero. */
    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return m_269291_();
    }
}
