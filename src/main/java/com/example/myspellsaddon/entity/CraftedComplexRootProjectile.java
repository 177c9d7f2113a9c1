package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * ROOT: a single projectile that flies along its initial velocity and spawns
 * waves of CraftedRootExtraBullet pieces while in flight.
 *
 * The first wave appears after spawnStartDelayTicks ticks, then one wave every
 * spawnIntervalTicks ticks until spawnWaveCount waves have been spawned.
 * Each wave holds bulletsPerWave bullets, each diverging from the flight
 * direction by a random angle between minDivergenceAngle and maxDivergenceAngle,
 * toward a random side around the flight axis.
 * On impact the projectile damages everything within primaryRadius.
 */
public class CraftedComplexRootProjectile extends CraftedVisualProjectile {

    // ── Main projectile's visual ────────────────────────────────────────────────
    protected Item visualItem;
    protected ParticleOptions particle;

    protected String school = "irons_spellbooks:evocation";
    protected float primaryDamage = 6f;
    protected float primaryRadius = 0.4f;
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;

    // ── Wave fields, read in configure() ──────────
    /** The number of ticks after the bullet spawns until the first wave of roots appears. */
    protected int spawnStartDelayTicks = 2;
    /** The number of ticks between each subsequent wave of roots (interval). */
    protected int spawnIntervalTicks = 1;
    /** Number of root waves. */
    protected int spawnWaveCount = 9;
    /** The number of roots in each wave. */
    protected int bulletsPerWave = 3;

    protected ParamValues values;

    private int ticksAlive = 0;
    private int wavesSpawned = 0;

    public CraftedComplexRootProjectile(EntityType<? extends ThrowableItemProjectile> type,
            Level level) {
        super(type, level);
    }

    public CraftedComplexRootProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_COMPLEX_ROOT.get(), shooter, level);
    }

    /** Reads all parameters of the main projectile and of the root waves. */
    public void configure(ParamValues values) {
        this.values = values;
        this.visualItem = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:arrow"));
        SpellMakerUtil.applyVisual(this, this.visualItem, values.getFloat("mainVisualScale", 1f));
        this.particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"),
                this.visualItem);
        this.school = values.getString("school", "irons_spellbooks:evocation");
        this.primaryDamage = values.getFloat("primaryDamage", 6f);
        this.primaryRadius = values.getFloat("primaryRadius", 0.4f);
        this.damageOverTime = values.getBoolean("damageOverTime", false);
        this.dotDurationTicks = values.getInt("dotDurationTicks", 60);
        this.dotTickInterval = values.getInt("dotTickInterval", 10);

        // Negative inputs are clamped: a delay below 0 becomes 0, so the first wave can fire on
        // the first tick, and a wave count below 0 becomes 0, which disables waves entirely.
        this.spawnStartDelayTicks = Math.max(0, values.getInt("spawnStartDelayTicks", 2));
        // The interval is at least 1, so successive waves never share a wave tick; bulletsPerWave
        // below is likewise at least 1.
        this.spawnIntervalTicks = Math.max(1, values.getInt("spawnIntervalTicks", 1));
        this.spawnWaveCount = Math.max(0, values.getInt("spawnWaveCount", 9));
        this.bulletsPerWave = Math.max(1, values.getInt("bulletsPerWave", 3));
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Waves are spawned only on the server side; the client copy just runs the inherited
        // movement.
        if (m_9236_().f_46443_)
            return;

        this.ticksAlive++;

        // Wave i fires once the projectile has lived
        // spawnStartDelayTicks + i * spawnIntervalTicks ticks; at most one wave per tick.
        if (this.values != null && this.wavesSpawned < this.spawnWaveCount) {
            // Example with the defaults: delay 2 and interval 1 give wave ticks 2, 3, 4 ... 10 for
            // the nine waves.
            int waveTick = this.spawnStartDelayTicks + this.wavesSpawned * this.spawnIntervalTicks;
            if (this.ticksAlive >= waveTick) {
                spawnWave((ServerLevel) m_9236_());
                this.wavesSpawned++;
            }
        }
    }

    // ── Wave spawning ──────────────────────────────────────────────────

    private void spawnWave(ServerLevel level) {
        Vec3 base = m_20184_();
        // A stationary projectile has no flight axis to diverge from, so the wave is skipped, yet
        // it still counts as spawned in the tick method.
        if (base.m_82556_() < 1.0e-6)
            return;
        Vec3 forward = base.m_82541_();

        // Each bullet tilts away from the flight direction by a random angle
        // between the minimum and maximum divergence.
        float minAng = this.values.getFloat("minDivergenceAngle", 25f);
        float maxAng = this.values.getFloat("maxDivergenceAngle", 70f);

        float bulletSpd = this.values.getFloat("extraSpeed", 0.5f);

        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;

        for (int i = 0; i < this.bulletsPerWave; i++) {
            Vec3 dir = randomSharpDivergence(forward, minAng, maxAng);
            CraftedRootExtraBullet bullet = new CraftedRootExtraBullet(level, owner);
            // Each bullet gets the same ParamValues as the parent, so its own settings come from
            // that shared set of keys.
            bullet.configure(this.values);
            bullet.setModelId(getModelId());
            bullet.m_6034_(m_20185_(), m_20186_(), m_20189_());
            bullet.m_20256_(dir.m_82490_(bulletSpd));
            level.m_7967_(bullet);
        }
    }

    /** Returns a unit vector tilted away from the axis by a random angle in
     * [minDeg, maxDeg], toward a random direction around the axis. */
    private Vec3 randomSharpDivergence(Vec3 axis, float minDeg, float maxDeg) {
        // Example: min 25 and max 70 with a random value of 0.5 give a tilt of 47.5 degrees. If
        // min is larger than max the range is simply inverted.
        double pitchRad = Math.toRadians(minDeg + f_19796_.m_188501_() * (maxDeg - minDeg));
        double theta = f_19796_.m_188501_() * Math.PI * 2;

        // Random lateral direction, perpendicular to the main axis
        Vec3 arbitrary = (Math.abs(axis.f_82480_) < 0.99) ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 side1 = axis.m_82537_(arbitrary).m_82541_();
        // side1 and side2 are both perpendicular to the unit axis and to each other, so lateral
        // remains a unit vector for every theta.
        Vec3 side2 = axis.m_82537_(side1).m_82541_();
        Vec3 lateral = side1.m_82490_(Math.cos(theta)).m_82549_(side2.m_82490_(Math.sin(theta)));

        // Main Axis + sharp tilt in a random side direction
        return axis.m_82490_(Math.cos(pitchRad))
                .m_82549_(lateral.m_82490_(Math.sin(pitchRad)))
                .m_82541_();
    }

    // ── Impact ─────────────────────────────────────────────────

    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (m_9236_().f_46443_)
            return;
        explode((ServerLevel) m_9236_());
        m_146870_();
    }

    private void explode(ServerLevel level) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        // Both branches need a particle; the else branch runs only when configure was never called
        // and values is null.
        if (this.particle != null) {
            if (this.values != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, this.values, this.particle);
            } else {
                SpellParticles.sendFor(this.values, level, this.particle, x, y, z, 10, primaryRadius * 0.3, primaryRadius * 0.3, primaryRadius * 0.3, 0.02);
            }
        }
        LivingEntity owner = (m_19749_() instanceof LivingEntity le) ? le : null;
        // The damage area is a cube with half-width primaryRadius, not a sphere; the default 0.4
        // gives a 0.8-block cube.
        AABB box = new AABB(x - primaryRadius, y - primaryRadius, z - primaryRadius, x + primaryRadius, y + primaryRadius, z + primaryRadius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e != owner)) {
            SpellMakerUtil.applyDamage(level, this, owner, target,
                    primaryDamage, school, damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }
}
