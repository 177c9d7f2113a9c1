/*
 * Draws an entity that carries a picked model id in one of two ways. Entity-model ids go through
 * EntityModelProxy. Every other id goes through the GeckoLib superclass, with PickedModelGeoModel
 * resolving the resources. On the GeckoLib path, preRender turns the pose stack to the entity's
 * yaw and pitch before the superclass goes on.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Client renderer for the spellmaker's model-bearing entities: renders the
 * GeckoLib model the picker selected (hammer fallback), rotated to the
 * entity's yaw and pitch, or proxy-renders a picked entity model.
 */
public class PickedModelRenderer<T extends Entity & GeoEntity & HasPickedModel> extends GeoEntityRenderer<T> {

    public PickedModelRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PickedModelGeoModel<>());
        this.f_114477_ = 0.3f;
    }

    @Override
    public void m_7392_(T entity, float pEntityYaw, float pPartialTicks,
                     PoseStack poseStack, MultiBufferSource bufferSource, int pPackedLight) {
        // Entity model ids proxy-render the picked mob.
        if (ModelCatalog.isEntityModel(entity.getModelId())) {
            // Passes a fixed scale of 1 and ignores the proxy's result, so no fallback is drawn
            // here whatever the proxy returns.
            EntityModelProxy.render(entity, entity.getModelId(), pPartialTicks,
                poseStack, bufferSource, pPackedLight, 1f);
            return;
        }
        super.m_7392_(entity, pEntityYaw, pPartialTicks,
            poseStack, bufferSource, pPackedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, T entity, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Rotates by 180 minus the yaw about the first axis. For example, yaw 0 gives a 180-degree
        // turn and yaw 90 gives 90. It reads the current yaw and pitch, not values interpolated by
        // partialTick.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f - entity.m_146908_()));
        // Pitch is applied after yaw, so it tilts the model within the frame the yaw has already
        // turned.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.m_146909_()));
        super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender,
            partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
