/*
 * Stores a model id both in synced entity data and in saved NBT under ModelId. It drives a single
 * looping animation chosen from ModelCatalog by that id. setModelId and getModelId are the only
 * access to the synced value, which m_8097_ registers with an empty default.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Custom-model variant of the bouncing projectile. Adds GeckoLib animation on
 * top of CraftedBouncingProjectile while keeping the bounce physics and
 * explosion behavior.
 */
public class CraftedBouncingModelProjectile
        extends CraftedBouncingProjectile implements GeoEntity, HasPickedModel {

    /**
     * m_8097_ must define this entry before setModelId or getModelId can write or read it.
     */
    private static final EntityDataAccessor<String> DATA_MODEL_ID =
            SynchedEntityData.m_135353_(CraftedBouncingModelProjectile.class, EntityDataSerializers.f_135030_);

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public CraftedBouncingModelProjectile(EntityType<? extends CraftedBouncingProjectile> type, Level level) {
        super(type, level);
    }

    public CraftedBouncingModelProjectile(Level level, LivingEntity shooter) {
        super(ModEntities.CRAFTED_BOUNCING_MODEL.get(), level);
        if (shooter != null) this.m_5602_(shooter);
    }

    public void setModelId(String id) {
        // Null is stored as an empty string. Given this and the empty default in m_8097_,
        // getModelId and the NBT write never see null.
        this.f_19804_.m_135381_(DATA_MODEL_ID, id == null ? "" : id);
    }

    public String getModelId() {
        return this.f_19804_.m_135370_(DATA_MODEL_ID);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar reg) {
        reg.add(new AnimationController<>(this, "idle", 0, state -> {
            // Looked up on each evaluation of the controller, so a changed model id switches the
            // loop. An id with no catalog entry falls back to hammer_swing.
            String anim = ModelCatalog.get(getModelId()).map(ModelCatalog.ModelEntry::animationName).orElse("hammer_swing");
            return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    @Override
    protected void m_8097_() {
        // super.m_8097_ runs first so the parent's synced values are defined alongside
        // DATA_MODEL_ID.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_MODEL_ID, "");
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Goes through setModelId, so the value read from the tag also reaches the synced data and
        // is null-guarded.
        this.setModelId(tag.m_128461_("ModelId"));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("ModelId", this.getModelId());
    }
}
