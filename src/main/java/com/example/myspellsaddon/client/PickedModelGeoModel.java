/*
 * Supplies GeckoLib with the model, texture and animation for an entity that carries a picked
 * model id. Each getter looks that id up in ModelCatalog on every call and maps the entry to one
 * of its fields, so nothing is cached here. When the id has no entry, the lookup gives an empty
 * Optional, and each getter returns its own fallback constant instead.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.GeoModel;

/**
 * Animatable model for the spellmaker's model-bearing projectile/beam.
 * Resolves the picked catalog entry at render time; ids missing from the
 * catalog fall back to the hammer model, texture and animation.
 */
public class PickedModelGeoModel<T extends Entity & GeoEntity & HasPickedModel> extends GeoModel<T> {

    private static final ResourceLocation FALLBACK_MODEL =
        new ResourceLocation("myspellsaddon", "geo/hammer.geo.json");
    private static final ResourceLocation FALLBACK_TEXTURE =
        new ResourceLocation("myspellsaddon", "textures/entity/hammer.png");
    /**
     * The fallback animation comes from another namespace than the fallback model and texture, so
     * the three fallbacks draw on two resource sources.
     */
    private static final ResourceLocation FALLBACK_ANIMATION =
        new ResourceLocation("irons_spellbooks", "animations/spectral_hammer.animation.json");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // The same id can resolve differently across calls if the catalog changes in between,
        // since the result is read fresh from ModelCatalog each time.
        return ModelCatalog.get(animatable.getModelId())
            .map(ModelCatalog.ModelEntry::model).orElse(FALLBACK_MODEL);
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return ModelCatalog.get(animatable.getModelId())
            .map(ModelCatalog.ModelEntry::texture).orElse(FALLBACK_TEXTURE);
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ModelCatalog.get(animatable.getModelId())
            .map(ModelCatalog.ModelEntry::animation).orElse(FALLBACK_ANIMATION);
    }
}
