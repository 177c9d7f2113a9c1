package com.example.myspellsaddon.client;

import com.example.myspellsaddon.entity.SentryMob;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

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
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        float w = entity.m_20205_();
        float h = entity.m_20206_();
        // Base: the lower 60% of the box, not turned.
        box(poseStack, vc, w, h * 0.6f, packedLight);
        // Head: the upper part, turned to where the sentry aims.
        poseStack.m_85836_();
        // The head is moved to the top of the base first, so it turns about its own bottom centre
        // rather than the entity's feet.
        poseStack.m_252880_(0f, h * 0.6f, 0f);
        // Yaw is negated to match the game's convention and applied before pitch, so the head
        // tilts about its already turned axis, as VisualPose.point does.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-VisualPose.yaw(entity, partialTick)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(VisualPose.pitch(entity, partialTick)));
        // The head is 70% of the width and 40% of the height, so base and head together fill the
        // entity's full height.
        box(poseStack, vc, w * 0.7f, h * 0.4f, packedLight);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    /** A box of the given size standing on the pose's origin, the whole texture on each face. */
    private static void box(PoseStack poseStack, VertexConsumer vc, float width, float height, int packedLight) {
        Matrix4f m = poseStack.m_85850_().m_252922_();
        Matrix3f n = poseStack.m_85850_().m_252943_();
        // Here h is half the width, not a height: the box is centred on x and z and rises from y =
        // 0. A width of 1 puts the corners at ±0.5.
        float h = width / 2f;
        // Corners 0 to 3 are the -z side and 4 to 7 the +z side, each in the order bottom-left,
        // bottom-right, top-right, top-left.
        float[][] corners = {{-h, 0, -h}, {h, 0, -h}, {h, height, -h}, {-h, height, -h},
                {-h, 0, h}, {h, 0, h}, {h, height, h}, {-h, height, h}};
        // Faces run -z, +z, -x, +x, +y, -y, the same order as the normals. Each lists its corners
        // in the order that the uvs entries are matched to.
        int[][] faces = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
        float[][] normals = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
        // v runs from 1 at the bottom corners to 0 at the top, so the texture stands upright on
        // the side faces.
        float[][] uvs = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (int f = 0; f < faces.length; f++) {
            for (int k = 0; k < 4; k++) {
                float[] c = corners[faces[f][k]];
                // White, opaque vertex colour leaves the texture's own colours unchanged.
                vc.m_252986_(m, c[0], c[1], c[2]).m_6122_(255, 255, 255, 255).m_7421_(uvs[k][0], uvs[k][1])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(packedLight)
                        .m_252939_(n, normals[f][0], normals[f][1], normals[f][2]).m_5752_();
            }
        }
    }

    @Override
    public ResourceLocation m_5478_(SentryMob entity) {
        return TEXTURE;
    }
}
