package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A GeckoLib hammer that plays the {@code hammer_swing} clip and, on its strike
 * tick, deals area damage around itself, then despawns once the swing is over.
 */
public class SpectralSmashProjectile extends Entity implements GeoEntity {

    /** Ticks until the hammer strikes, i.e. the damage moment. */
    private static final int IMPACT_TICK = 10;

    /** Despawn after the swing finishes — ~1.2s. */
    private static final int LIFETIME_TICKS = 24;

    /** Synced so the client renders the hammer with the facing set on the server. */
    private static final EntityDataAccessor<Float> DATA_FACING =
            SynchedEntityData.m_135353_(SpectralSmashProjectile.class, EntityDataSerializers.f_135029_);

    private static final RawAnimation SMASH_ANIM =
            RawAnimation.begin().thenPlay("hammer_swing");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    private int ticksAlive = 0;
    private boolean hasDealtDamage = false;

    private float damage = 40.0f;
    private double radius = 4.0;
    private LivingEntity caster;

    public SpectralSmashProjectile(EntityType<?> type, Level level) {
        super(type, level);
        // The entity ignores block collisions, so it can sit inside terrain.
        this.f_19794_ = true; // no block collision
    }

    public SpectralSmashProjectile(Level level, LivingEntity caster) {
        this(ModEntities.SPECTRAL_SMASH.get(), level);
        this.caster = caster;
    }

    public void setDamage(float damage) { this.damage = damage; }

    public void setRadius(double radius) { this.radius = radius; }

    /** Sets the hammer's yaw and syncs it to clients. */
    public void setFacing(float yawDeg) {
        this.m_146922_(yawDeg);
        this.f_19859_ = yawDeg;
        this.f_19804_.m_135381_(DATA_FACING, yawDeg);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.ticksAlive++;

        // Apply the synced facing every tick, on both sides.
        float synced = this.f_19804_.m_135370_(DATA_FACING);
        this.m_146922_(synced);
        this.f_19859_ = synced;

        if (!this.m_9236_().f_46443_) {
            // The equality check fires the strike once; a loaded tag whose TicksAlive is already
            // past IMPACT_TICK never deals damage.
            if (ticksAlive == IMPACT_TICK && !hasDealtDamage) {
                hasDealtDamage = true;
                dealImpactDamage((ServerLevel) m_9236_());
            }
            if (ticksAlive >= LIFETIME_TICKS) {
                m_146870_();
            }
        }
    }

    /**
     * Damages every living entity other than the caster within {@code radius} of the
     * hammer at the strike moment.
     */
    private void dealImpactDamage(ServerLevel level) {
        double cx = m_20185_(), cy = m_20186_(), cz = m_20189_();
        // A missing caster falls back to a source with no attacker; the caster is not saved, so
        // this is always the case after a reload.
        DamageSource source = caster != null
                ? m_269291_().m_269333_(caster)
                : m_269291_().m_269425_();
        double r = radius;
        // The box spans from -0.5r to +1.5r vertically, but the distance filter cuts it to a
        // sphere of radius r around the entity position, so the upper part of the box only trims
        // the query.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(cx - r, cy - r * 0.5, cz - r, cx + r, cy + r * 1.5, cz + r),
                e -> !(e == caster) && e.m_20275_(cx, cy, cz) <= r * r)) {
            target.m_6469_(source, damage);
        }
    }

    // ── GeckoLib ─────────────────────────────────────────────────────────────

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>(this, "smash", 0,
                state -> state.setAndContinue(SMASH_ANIM)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    // ── Synced data / persistence ────────────────────────────────────────────

    @Override
    protected void m_8097_() {
        // Facing defaults to 0 degrees until setFacing is called.
        f_19804_.m_135372_(DATA_FACING, 0.0F);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A tag without these keys reads 0, which leaves damage and radius at zero.
        ticksAlive = tag.m_128451_("TicksAlive");
        damage = tag.m_128457_("Damage");
        radius = tag.m_128459_("Radius");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("TicksAlive", ticksAlive);
        tag.m_128350_("Damage", damage);
        tag.m_128347_("Radius", radius);
    }
}
