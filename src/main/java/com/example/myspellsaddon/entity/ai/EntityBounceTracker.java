package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves a tracked entity with simple bouncing physics and detonates it on:
 * <ul>
 *   <li>Contact with a living entity other than the owner</li>
 *   <li>Reaching its bounce limit (if one is set)</li>
 *   <li>Fuse expiry</li>
 * </ul>
 *
 * <h3>Bounce mechanics</h3>
 * Each call to {@link #stepPhysics} we apply gravity then move with
 * {@link MoverType#SELF} so the collision flags are updated.  When a vertical
 * or horizontal block collision is detected the corresponding velocity
 * component is negated and scaled by {@code restitution}.
 *
 * <h3>Physics settings</h3>
 * <ul>
 *   <li>gravity       — downward velocity added per tick (default 0.06)</li>
 *   <li>restitution   — bounce energy retention 0–1 (default 0.55)</li>
 *   <li>spinDegrees   — degrees the horizontal direction is rotated each tick
 *                       (0 = no spin)</li>
 *   <li>maxBounces    — detonate after this many bounces (negative = unlimited)</li>
 * </ul>
 *
 * Usage:
 * <pre>
 *   EntityBounceTracker.register(entity, owner, damage, radius, school,
 *       particle, fuseTicks, damageOverTime, dotDuration, dotInterval,
 *       particleValues, initialVelocity);
 *   // or with all overrides:
 *   EntityBounceTracker.register(entity, owner, damage, radius, school,
 *       particle, fuseTicks, false, 0, 0,
 *       particleValues, initialVelocity, 0.06, 0.55f, 0f, -1);
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EntityBounceTracker {

    private EntityBounceTracker() {}

    // ── Default physics values ─────────────────────────────────────────────
    private static final float  DEFAULT_RESTITUTION  = 0.55F;
    /**
     * Added to the downward velocity each tick before moving.
     */
    private static final double DEFAULT_GRAVITY       = 0.06;
    /**
     * This limit applies to both the vertical and the horizontal checks.
     */
    private static final double MIN_BOUNCE_SPEED      = 0.08;   // below this speed no bounce happens

    // ── Entry ──────────────────────────────────────────────────────────────

    private static final class Entry {
        final Entity        entity;
        final LivingEntity  owner;
        final float         damage;
        final float         radius;
        final String        school;
        final ParticleOptions particle;
        final boolean       damageOverTime;
        final int           dotDurationTicks;
        final int           dotTickInterval;
        /**
         * Counts down only on ticks where physics did not already trigger detonation.
         */
        final int[]         ticksRemaining; // fuse
        final ParamValues   particleValues;
        // Physics state
        final double        gravity;
        final float         restitution;
        final float         spinDegreesPerTick;
        final int           maxBounces;
        /**
         * This tracker owns the velocity; it is written back to the entity after every step.
         */
        Vec3                velocity;
        /**
         * Counts both floor and wall hits; a tick that hits both still adds only one.
         */
        int                 bounceCount = 0;

        Entry(Entity entity, LivingEntity owner, float damage, float radius,
              String school, ParticleOptions particle, int fuseTicks,
              boolean dot, int dotDuration, int dotInterval, ParamValues pv,
              Vec3 velocity, double gravity, float restitution,
              float spinDegreesPerTick, int maxBounces) {
            this.entity           = entity;
            this.owner            = owner;
            this.damage           = damage;
            this.radius           = radius;
            this.school           = school;
            this.particle         = particle;
            this.damageOverTime   = dot;
            this.dotDurationTicks = dotDuration;
            this.dotTickInterval  = dotInterval;
            // A fuse of zero or less is raised to 1, so the entity lasts at least one tick.
            this.ticksRemaining   = new int[]{ Math.max(1, fuseTicks) };
            this.particleValues   = pv;
            this.velocity         = velocity;
            this.gravity          = gravity;
            this.restitution      = restitution;
            this.spinDegreesPerTick = spinDegreesPerTick;
            this.maxBounces       = maxBounces;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    /** Register with default physics (gravity 0.06, restitution 0.55, no spin, unlimited bounces). */
    public static void register(Entity entity, LivingEntity owner,
                                 float damage, float radius, String school,
                                 ParticleOptions particle, int fuseTicks,
                                 boolean dot, int dotDuration, int dotInterval,
                                 ParamValues particleValues, Vec3 initialVelocity) {
        register(entity, owner, damage, radius, school, particle, fuseTicks,
                 dot, dotDuration, dotInterval, particleValues, initialVelocity,
                 DEFAULT_GRAVITY, DEFAULT_RESTITUTION, 0f, -1);
    }

    /**
     * Register with explicit physics settings.  A negative {@code maxBounces}
     * means unlimited bounces.
     */
    public static void register(Entity entity, LivingEntity owner,
                                 float damage, float radius, String school,
                                 ParticleOptions particle, int fuseTicks,
                                 boolean dot, int dotDuration, int dotInterval,
                                 ParamValues particleValues, Vec3 initialVelocity,
                                 double gravity, float restitution,
                                 float spinDegreesPerTick, int maxBounces) {
        // Mobs have their AI switched off while tracked
        if (entity instanceof Mob mob) {
            // The AI is switched off here and is not switched back on by this class.
            mob.m_21557_(true);
        }

        ENTRIES.add(new Entry(entity, owner, damage, radius, school,
                              particle, fuseTicks, dot, dotDuration, dotInterval,
                              particleValues, initialVelocity,
                              gravity, restitution, spinDegreesPerTick, maxBounces));
    }

    // ── Server tick ────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (ENTRIES.isEmpty()) return;

        List<Entry> detonate = null;

        // Walking backwards allows removal by index during the loop.
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            Entry e = ENTRIES.get(i);
            // Dead or removed entities are dropped without exploding.
            if (!e.entity.m_6084_() || e.entity.m_213877_()) {
                ENTRIES.remove(i);
                continue;
            }

            // The physics step moves the entity even on the tick it detonates.
            boolean shouldDetonate = stepPhysics(e);

            // Fuse tick
            if (!shouldDetonate) {
                e.ticksRemaining[0]--;
                if (e.ticksRemaining[0] <= 0) shouldDetonate = true;
            }

            if (shouldDetonate) {
                ENTRIES.remove(i);
                if (detonate == null) detonate = new ArrayList<>();
                detonate.add(e);
            }
        }

        if (detonate != null) {
            // Explosions run after the loop so that changes in the world caused by damage do not
            // affect the list being walked.
            for (Entry e : detonate) explode(e);
        }
    }

    // ── Physics step ───────────────────────────────────────────────────────

    /**
     * Applies one tick of physics.
     *
     * @return true if the entity should detonate: its bounce limit was reached
     *         or it is touching a living entity other than itself and the owner
     */
    private static boolean stepPhysics(Entry e) {
        Entity ent = e.entity;
        Vec3 v = e.velocity;

        // Apply gravity
        v = v.m_82520_(0, -e.gravity, 0);

        // Move with block collision so the collision flags are updated
        ent.m_6478_(MoverType.SELF, v);

        boolean hitBlock = false;

        // Vertical collision while falling fast enough: bounce upwards
        if (ent.f_19863_ && v.f_82480_ < -MIN_BOUNCE_SPEED) {
            // A fall of -0.2 with restitution 0.55 bounces back up at 0.11.
            v = new Vec3(v.f_82479_, -v.f_82480_ * e.restitution, v.f_82481_);
            hitBlock = true;
        } else if (ent.f_19863_) {
            // Vertical collision but too slow to bounce — zero Y, damp horizontal drift
            v = new Vec3(v.f_82479_ * 0.9, 0, v.f_82481_ * 0.9);
        }

        // Hit a wall horizontally
        if (ent.f_19862_ && (Math.abs(v.f_82479_) > MIN_BOUNCE_SPEED || Math.abs(v.f_82481_) > MIN_BOUNCE_SPEED)) {
            // Both horizontal components are reversed even if only one axis hit the wall.
            v = new Vec3(-v.f_82479_ * e.restitution, v.f_82480_, -v.f_82481_ * e.restitution);
            hitBlock = true;
        }

        // Spin: rotate horizontal velocity direction each tick
        if (e.spinDegreesPerTick != 0f) {
            // Positive degrees rotate x toward z; the speed is kept, only the direction changes.
            double rad = Math.toRadians(e.spinDegreesPerTick);
            double cos = Math.cos(rad);
            double sin = Math.sin(rad);
            double nx = v.f_82479_ * cos - v.f_82481_ * sin;
            double nz = v.f_82479_ * sin + v.f_82481_ * cos;
            v = new Vec3(nx, v.f_82480_, nz);
        }

        e.velocity = v;
        ent.m_20256_(v);
        // Marks the entity's motion as changed so the new velocity reaches clients.
        ent.f_19864_ = true;

        if (hitBlock) {
            e.bounceCount++;
            // maxBounces < 0 means unlimited; otherwise detonate once the
            // limit is reached.
            if (e.maxBounces >= 0 && e.bounceCount >= e.maxBounces) return true;
        }

        // Living entity contact
        AABB searchBox = ent.m_20191_().m_82400_(0.1);
        List<LivingEntity> targets = ent.m_9236_().m_6443_(
                LivingEntity.class, searchBox,
                t -> t != e.owner && t != ent && t.m_6084_());

        // Contact is tested after the move, in a box grown by 0.1 blocks.
        return !targets.isEmpty();
    }

    // ── Explosion ──────────────────────────────────────────────────────────

    private static void explode(Entry e) {
        Entity ent = e.entity;
        // Outside a server level the entity is only discarded, with no damage and no particles.
        if (!(ent.m_9236_() instanceof ServerLevel level)) { ent.m_146870_(); return; }
        double cx = ent.m_20185_(), cy = ent.m_20186_(), cz = ent.m_20189_();

        if (e.particle != null) {
            if (e.particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, cx, cy, cz, e.particleValues, e.particle);
            } else {
                level.m_8767_(e.particle, cx, cy, cz, 14,
                        e.radius * 0.3, e.radius * 0.3, e.radius * 0.3, 0.02);
            }
        }

        // The damage area is a cube, not a sphere, so its corners reach about 1.73 times the
        // radius.
        AABB area = new AABB(cx-e.radius, cy-e.radius, cz-e.radius,
                              cx+e.radius, cy+e.radius, cz+e.radius);
        // Only the owner and the projectile itself are excluded; everything else in the cube is
        // hit.
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class, area, t -> t != e.owner && t != ent);
        for (LivingEntity t : targets)
            SpellMakerUtil.applyDamage(level, ent, e.owner, t, e.damage, e.school,
                                       e.damageOverTime, e.dotDurationTicks, e.dotTickInterval);

        // Discarded after the damage so the entity can still serve as the direct source.
        ent.m_146870_();
    }
}
