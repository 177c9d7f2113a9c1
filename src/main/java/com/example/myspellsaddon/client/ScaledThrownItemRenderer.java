/*
 * Draws a thrown-item projectile's own stack, scaled by that stack's MsaVisualScale tag and posed
 * by its VisualTransform. With a default transform it hands off to ThrownItemRenderer, and wraps
 * the call in a push, a uniform scale and a pop only when the scale is not 1. With any other
 * transform it draws the stack itself through the context's ItemRenderer. In that case the facing
 * rotation and the VisualPose offsets are layered between the scale and the draw.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.VisualTransform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Renders an item-stack projectile using its own stack and scales it by the
 * visual scale stored on that stack.
 *
 * <p>Presentation tilt, offsets, and facing come from the stack's
 * VisualTransform so a picked item can be flipped, turned, and aimed like a
 * model.
 */
public class ScaledThrownItemRenderer<T extends ThrowableItemProjectile> extends ThrownItemRenderer<T> {

    /**
     * Taken from the render context once, so the transformed path can draw the stack without going
     * through the superclass.
     */
    private final ItemRenderer items;

    public ScaledThrownItemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.m_174025_();
    }

    @Override
    public void m_7392_(T entity, float pEntityYaw, float pPartialTicks,
                     PoseStack poseStack, MultiBufferSource bufferSource, int pPackedLight) {
        CompoundTag tag = entity.m_7846_().m_41783_();
        // No tag, or no key, gives scale 1. For example, a stored value of 2.0 draws the item
        // twice as large on either path.
        float scale = (tag != null && tag.m_128441_("MsaVisualScale")) ? tag.m_128457_("MsaVisualScale") : 1f;
        VisualTransform tt = VisualTransform.of(entity.m_7846_());

        if (tt.isDefault()) {
            // Scaling by 1 would change nothing, so this case skips the push and pop entirely.
            if (scale == 1f) {
                super.m_7392_(entity, pEntityYaw, pPartialTicks, poseStack, bufferSource, pPackedLight);
                return;
            }
            poseStack.m_85836_();
            poseStack.m_85841_(scale, scale, scale);
            super.m_7392_(entity, pEntityYaw, pPartialTicks, poseStack, bufferSource, pPackedLight);
            poseStack.m_85849_();
            return;
        }

        // Mirrors ThrownItemRenderer's draw call, with the facing modes
        // layered on before the item is drawn.
        poseStack.m_85836_();
        // The scale is pushed before the rotation, so the offsets applied later are scaled too.
        poseStack.m_85841_(scale, scale, scale);
        switch (tt.facing()) {
            case AUTO, BILLBOARD -> {
                // AUTO and BILLBOARD share one branch: the quaternion from f_114476_.m_253208_(),
                // then a 180-degree turn about the first axis.
                poseStack.m_252781_(this.f_114476_.m_253208_());
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            }
            case FLAT -> {
                poseStack.m_252781_(Axis.f_252436_.m_252977_(
                    VisualPose.yaw(entity, pPartialTicks)));
                poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
            }
            case FOLLOW -> VisualPose.point(poseStack,
                VisualPose.yaw(entity, pPartialTicks),
                VisualPose.pitch(entity, pPartialTicks));
        }
        // Passes zero where the GeckoLib renderer passes half the entity height, because this path
        // never lifts the pose by half height.
        VisualPose.offsets(poseStack, tt, 0f);
        this.items.m_269128_(entity.m_7846_(), ItemDisplayContext.GROUND,
            pPackedLight, OverlayTexture.f_118083_, poseStack, bufferSource,
            entity.m_9236_(), entity.m_19879_());
        // Matches the push made before the scale, restoring the caller's pose stack.
        poseStack.m_85849_();
    }
}
