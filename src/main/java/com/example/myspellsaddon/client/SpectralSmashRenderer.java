/*
 * Renders SpectralSmashProjectile through GeckoLib with the model, texture and animation all taken
 * from the catalog's "hammer" entry, and turns the model to the entity's interpolated yaw before
 * GeckoLib draws it.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.entity.SpectralSmashProjectile;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Draws the spectral smash as the catalog's hammer model, swinging, turned to the smash's facing. */
public class SpectralSmashRenderer extends GeoEntityRenderer<SpectralSmashProjectile> {

    /** The hammer entry of the model catalog. */
    private static final class HammerModel extends GeoModel<SpectralSmashProjectile> {
        /**
         * Looked up on every call rather than cached, so each of the three resource getters reads
         * the catalog as it is now; orElseThrow throws NoSuchElementException when no "hammer"
         * entry is registered.
         */
        private static ModelCatalog.ModelEntry hammer() {
            return ModelCatalog.get("hammer").orElseThrow();
        }

        @Override
        public ResourceLocation getModelResource(SpectralSmashProjectile animatable) {
            return hammer().model();
        }

        @Override
        public ResourceLocation getTextureResource(SpectralSmashProjectile animatable) {
            return hammer().texture();
        }

        @Override
        public ResourceLocation getAnimationResource(SpectralSmashProjectile animatable) {
            return hammer().animation();
        }
    }

    public SpectralSmashRenderer(EntityRendererProvider.Context ctx) {
        // The model object is built once per renderer; its getters put off the catalog lookup
        // until GeckoLib asks for a resource.
        super(ctx, new HammerModel());
        this.f_114477_ = 0.5f;
    }

    @Override
    public void preRender(PoseStack poseStack, SpectralSmashProjectile entity, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The hammer swings down along the facing the server synced.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - VisualPose.yaw(entity, partialTick)));
        // The rotation is applied to the pose before the base preRender, so it covers everything
        // GeckoLib draws afterwards; yaw 0 turns the model 180 degrees and yaw 90 turns it 90.
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight,
                packedOverlay, red, green, blue, alpha);
    }
}
