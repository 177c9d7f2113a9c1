/*
 * Carries a model id in synced entity data so a GeckoLib animation controller can pick a looping
 * animation from ModelCatalog. On impact it does a single area hit. configure loads damage,
 * radius, school, damage-over-time settings and the particle from one ParamValues and stores the
 * model id. The HitResult override m_6532_ then calls onImpact and m_146870_, but only when
 * f_46443_ is false. Damage, radius, school and model id round-trip through the CompoundTag
 * overrides; the damage-over-time fields, the particle and particleValues do not.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Projectile that renders a custom GeckoLib model instead of a vanilla item sprite.
 * On impact it damages everything within its radius and then despawns.
 */
public class CraftedModelProjectile extends ThrowableItemProjectile implements GeoEntity, HasPickedModel {

    /**
     * This is a synced string holding the model id. It is registered with the default "" in
     * m_8097_, and setModelId maps null to "", so reads never return null.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_ID =
            SynchedEntityData.m_135353_(CraftedModelProjectile.class, EntityDataSerializers.f_135030_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    protected float damage = 20.0f;
    protected float radius = 3.0f;
    protected ParticleOptions impactParticle;
    protected String school = "irons_spellbooks:fire";
    protected boolean damageOverTime = false;
    protected int dotDurationTicks = 60;
    protected int dotTickInterval = 10;
    /** Copy of the particle Prop's ParamValues, kept for the impact particle burst. */
    protected ParamValues particleValues;

    public CraftedModelProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedModelProjectile(Level level, LivingEntity thrower) {
        // This constructor passes only the level to super and attaches the thrower through m_5602_
        // only when one is given.
        super(ModEntities.CRAFTED_MODEL.get(), level);
        if (thrower != null) this.m_5602_(thrower);
    }

    public void setModelId(String id) {
        this.f_19804_.m_135381_(DATA_MODEL_ID, id == null ? "" : id);
    }

    @Override
    public String getModelId() {
        return this.f_19804_.m_135370_(DATA_MODEL_ID);
    }

    /**
     * The parameter named particle is the spell's whole ParamValues. It supplies every setting and
     * is kept in particleValues to shape the impact burst.
     */
    public void configure(ParamValues particle, String modelId) {
        this.damage = particle.getFloat("damage", 20f);
        this.radius = particle.getFloat("radius", 3f);
        setModelId(modelId);
        // Unlike the other crafted projectiles, this uses the one-argument resolveParticle, which
        // has no item fallback.
        this.impactParticle = SpellMakerUtil.resolveParticle(
                particle.getResourceLocation("particle", "minecraft:crit"));
        this.school = particle.getString("school", "irons_spellbooks:fire");
        this.damageOverTime = particle.getBoolean("damageOverTime", false);
        this.dotDurationTicks = particle.getInt("dotDurationTicks", 60);
        this.dotTickInterval = particle.getInt("dotTickInterval", 10);
        this.particleValues = particle;
    }

    @Override protected Item m_7881_() { return Items.f_42398_; }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!this.m_9236_().f_46443_) {
            onImpact((ServerLevel) this.m_9236_());
            this.m_146870_();
        }
    }

    protected void onImpact(ServerLevel level) {
        double x = this.m_20185_(), y = this.m_20186_(), z = this.m_20189_();
        if (impactParticle != null) {
            // After configure, particleValues is set, so the burst is shaped by the spell's own
            // particle parameters.
            if (particleValues != null) {
                SpellMakerUtil.sendParticleBurst(level, x, y, z, particleValues, impactParticle);
            } else {
                SpellParticles.sendFor(particleValues, level, impactParticle, x, y, z, 12, 0.3, 0.3, 0.3, 0.02);
            }
        }
        LivingEntity caster = this.m_19749_() instanceof LivingEntity le ? le : null;
        // The box extends radius along each axis, making a cube rather than a sphere. With the
        // default radius 3 the cube is 6 blocks wide, and targets near its corners, about 5.2
        // blocks away, still qualify.
        AABB box = new AABB(
                x - radius, y - radius, z - radius,
                x + radius, y + radius, z + radius);
        // The predicate excludes only the caster. When caster is null, every LivingEntity in the
        // box is hit.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box,
                e -> e != caster);
        // Each target takes the full damage; there is no falloff with distance from the impact
        // point.
        for (LivingEntity le : targets) {
            SpellMakerUtil.applyDamage(level, this, caster, le, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar r) {
        // The lambda looks up the model id again on every evaluation. An empty or unknown id falls
        // back to the "hammer_swing" animation.
        r.add(new AnimationController(this, "idle", 0, state -> {
            String anim = ModelCatalog.get(getModelId())
                    .map(ModelCatalog.ModelEntry::animationName)
                    .orElse("hammer_swing");
            return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The "" default registered here is what getModelId returns before setModelId is called.
        this.f_19804_.m_135372_(DATA_MODEL_ID, "");
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // After a reload, the damage-over-time fields keep their initializers (false, 60, 10) and
        // impactParticle stays null, so a reloaded projectile skips the particle burst on impact.
        this.damage = tag.m_128457_("Damage");
        this.radius = tag.m_128457_("Radius");
        this.school = tag.m_128461_("School");
        setModelId(tag.m_128461_("ModelId"));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Damage", this.damage);
        tag.m_128350_("Radius", this.radius);
        tag.m_128359_("School", this.school);
        // getModelId is never null here because setModelId stores "" in place of null.
        tag.m_128359_("ModelId", getModelId());
    }
}
