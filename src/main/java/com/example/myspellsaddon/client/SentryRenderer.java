package com.example.myspellsaddon.client;

import com.example.myspellsaddon.entity.SentryMob;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * The sentry's own model: a squat base and, on top of it, a turret head turned to the sentry's
 * yaw and pitch.
 */
public class SentryRenderer extends EntityRenderer<SentryMob> {
    /** No texture ships for the sentry yet; this names the blank placeholder. */
    private static final ResourceLocation TEXTURE = new ResourceLocation("myspellsaddon", "textures/entity/sentry.png");

    public SentryRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.4f;
    }

    @Override
    public void m_7392_(SentryMob entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        RenderType type = RenderType.m_110458_(TEXTURE);
        float w = entity.m_20205_();
        float h = entity.m_20206_();
        // Base: the lower 60% of the box, not turned.
        drawBox(poseStack, buffers, type, w, h * 0.6f, 0xFFFFFFFF);
        // Head: the upper part, turned to where the sentry aims.
        poseStack.m_85836_();
        poseStack.m_252880_(0f, h * 0.6f, 0f);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-VisualPose.yaw(entity, partialTick)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(VisualPose.pitch(entity, partialTick)));
        drawBox(poseStack, buffers, type, w * 0.7f, h * 0.4f, 0xFFFFFFFF);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(SentryMob entity) {
        return TEXTURE;
    }
}
