/*
 * Base for the crafted projectiles that ties a model id to rendering and saving. setModelId writes
 * into a synced data slot that m_8097_ defines, and getModelId reads it back. The GeckoLib
 * controller looks that id up in ModelCatalog each time it runs, and m_7380_ and m_7378_ write and
 * restore the id under PickedModelId. The tick only adds a discard once f_19797_ passes the cap,
 * so subclasses that skip super.m_8119_ also skip that cap.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Shared base for the crafted projectile variants: syncs and saves the picked
 * model id, plays its idle animation and caps the projectile's lifetime.
 */
public abstract class CraftedVisualProjectile extends ThrowableItemProjectile
        implements GeoEntity, HasPickedModel {

    /**
     * Synced string slot for the picked model id. setModelId never stores null in it.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_ID =
            SynchedEntityData.m_135353_(CraftedVisualProjectile.class, EntityDataSerializers.f_135030_);

    /** Ticks after which the projectile is discarded. */
    private static final int MAX_LIFETIME_TICKS = 600;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    protected CraftedVisualProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected CraftedVisualProjectile(EntityType<? extends ThrowableItemProjectile> type,
                                      LivingEntity thrower, Level level) {
        super(type, thrower, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The comparison is strict, so with a cap of 600 the entity is discarded on the tick where
        // f_19797_ becomes 601, and only when f_46443_ is false.
        if (!m_9236_().f_46443_ && f_19797_ > MAX_LIFETIME_TICKS) {
            m_146870_();
        }
    }

    // ── HasPickedModel ──────────────────────────────────────────────────────
    public void setModelId(String modelId) {
        // Mapping null here means getModelId and m_7380_ never see a null id.
        this.f_19804_.m_135381_(DATA_MODEL_ID, modelId == null ? "" : modelId);
    }

    @Override
    public String getModelId() {
        return this.f_19804_.m_135370_(DATA_MODEL_ID);
    }

    // ── GeoEntity ───────────────────────────────────────────────────────────
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The lookup happens on every controller update, so changing the synced id switches the
        // loop. An id with no catalog entry yields PlayState.STOP and nothing plays.
        registrar.add(new AnimationController<>(this, "idle", 0, state ->
                ModelCatalog.get(this.getModelId()).map(ModelCatalog.ModelEntry::animationName).map(anim ->
                        (PlayState) state.setAndContinue(RawAnimation.begin().thenLoop(anim))
                ).orElse(PlayState.STOP)
        ));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // ── Data sync + persistence ─────────────────────────────────────────────
    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The slot must be defined here, before setModelId or getModelId can read or write it.
        this.f_19804_.m_135372_(DATA_MODEL_ID, "");
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // If the tag is absent, the id already in the slot is kept.
        if (tag.m_128441_("PickedModelId")) {
            setModelId(tag.m_128461_("PickedModelId"));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The tag is written on every save, so a later m_7378_ finds it.
        tag.m_128359_("PickedModelId", getModelId());
    }
}
