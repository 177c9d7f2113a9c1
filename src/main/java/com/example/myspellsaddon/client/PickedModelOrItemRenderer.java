/*
 * Draws a projectile that carries a picked model id, choosing one of three paths in m_7392_. An
 * entity-model id goes to EntityModelProxy. An id with no ModelCatalog entry goes to the
 * ScaledThrownItemRenderer fallback. Any other id is drawn by the GeckoLib superclass through
 * PickedModelGeoModel. The stack returned by m_7846_ carries each projectile's look: its
 * MsaVisualScale tag and its VisualTransform. A default transform draws the GeckoLib model
 * unchanged. Any other transform pushes the pose stack, applies the rotation for the facing mode
 * and the offsets, draws, and pops.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.HasPickedModel;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.VisualTransform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer for the configurable projectile: draws the picked GeckoLib model,
 * proxy-renders a picked entity, or otherwise draws the projectile's item
 * through the scaled item renderer.
 */
public class PickedModelOrItemRenderer<T extends ThrowableItemProjectile & GeoEntity & HasPickedModel>
        extends GeoEntityRenderer<T> {

    /**
     * Built from the same context, and used both for ids missing from the catalog and when the
     * entity proxy draws nothing.
     */
    private final ScaledThrownItemRenderer<T> itemFallback;

    public PickedModelOrItemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PickedModelGeoModel<>());
        this.itemFallback = new ScaledThrownItemRenderer<>(ctx);
        this.f_114477_ = 0.15f;
    }

    @Override
    public void m_7392_(T entity, float pEntityYaw, float pPartialTicks,
                     PoseStack poseStack, MultiBufferSource bufferSource, int pPackedLight) {
        if (entity.m_20145_()) return; // invisible variants render nothing
        // Passed in place of pPackedLight on the item and GeckoLib paths; only the entity proxy
        // call receives pPackedLight.
        int bright = 0x00F000F0;
        String modelId = entity.getModelId();

        // "entity:<type>" - proxy-render the real mob (orientation included).
        if (ModelCatalog.isEntityModel(modelId)) {
            CompoundTag tag = entity.m_7846_().m_41783_();
            // A stack with no tag, or a tag without the key, leaves the multiplier at 1.
            float scaleMul = (tag != null && tag.m_128441_("MsaVisualScale"))
                ? tag.m_128457_("MsaVisualScale") : 1f;
            VisualTransform entTt = VisualTransform.of(entity.m_7846_());
            // A false return means the proxy did not draw the entity, so the projectile's item is
            // drawn in its place.
            if (!EntityModelProxy.render(entity, modelId, pPartialTicks,
                    poseStack, bufferSource, pPackedLight, scaleMul, entTt)) {
                itemFallback.m_7392_(entity, pEntityYaw, pPartialTicks,
                    poseStack, bufferSource, bright);
            }
            return;
        }
        // No GeckoLib model and not an entity -> draw the item.
        if (ModelCatalog.get(modelId).isEmpty()) {
            itemFallback.m_7392_(entity, pEntityYaw, pPartialTicks,
                poseStack, bufferSource, bright);
            return;
        }
        VisualTransform tt = VisualTransform.of(entity.m_7846_());
        // A default transform skips the push and pop, so the superclass sees the pose stack
        // exactly as it was passed in.
        if (tt.isDefault()) {
            super.m_7392_(entity, pEntityYaw, pPartialTicks,
                poseStack, bufferSource, bright);
            return;
        }
        // Transformed: pivot sits at the entity origin, so lift to half
        // height first - facing rotates about the model's center.
        float half = entity.m_20206_() * 0.5f;
        poseStack.m_85836_();
        poseStack.m_252880_(0f, half, 0f);
        switch (tt.facing()) {
            case FOLLOW -> VisualPose.point(poseStack,
                VisualPose.yaw(entity, pPartialTicks),
                VisualPose.pitch(entity, pPartialTicks));
            case BILLBOARD -> {
                float[] ang = VisualPose.towardCamera(entity, pPartialTicks);
                VisualPose.point(poseStack, ang[0], ang[1]);
            }
            case FLAT -> {
                // Turns to the interpolated yaw first, then adds a fixed 90-degree turn about the
                // second axis.
                poseStack.m_252781_(com.mojang.math.Axis.f_252436_
                    .m_252977_(VisualPose.yaw(entity, pPartialTicks)));
                poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(90f));
            }
            case AUTO -> {} // no extra rotation
        }
        // Undoes the lift so the offsets and the model start from the entity origin again, while
        // the facing rotation stays applied.
        poseStack.m_252880_(0f, -half, 0f);
        VisualPose.offsets(poseStack, tt, half);
        super.m_7392_(entity, pEntityYaw, pPartialTicks, poseStack, bufferSource, bright);
        // Pops the push made above, so this path leaves the pose stack as it found it.
        poseStack.m_85849_();
    }
}
