// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Bee;
import standin.server.Client;

/** Draws the bee model: the stand-in's model is a box of the entity's size in the bee texture. */
public class BeeRenderer extends EntityRenderer<Bee> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/entity/bee/bee.png");

    public BeeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.4f;
    }

    @Override
    public void m_7392_(Bee entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        Client.drawBox(poseStack, buffers, RenderType.m_110458_(m_5478_(entity)), entity.m_20205_(), entity.m_20206_(),
                0xFFFFFFFF);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(Bee entity) {
        return TEXTURE;
    }
}
