// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;

/** Draws the entities of one type. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /** The base draws nothing of the entity itself (the host adds only a name tag here). */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    /** A box of the given size standing on the pose's origin, in the type's texture. */
    protected static void drawBox(PoseStack poseStack, MultiBufferSource buffers, RenderType type,
                                  float width, float height, int color) {
        VertexConsumer vc = buffers.m_6299_(type);
        Matrix4f m = poseStack.m_85850_().m_252922_();
        float h = width / 2f;
        float[][] corners = {{-h, 0, -h}, {h, 0, -h}, {h, height, -h}, {-h, height, -h},
                {-h, 0, h}, {h, 0, h}, {h, height, h}, {-h, height, h}};
        int[][] faces = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
        for (int[] f : faces) {
            for (int i : f) {
                vc.m_252986_(m, corners[i][0], corners[i][1], corners[i][2])
                        .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24).m_5752_();
            }
        }
    }
}
