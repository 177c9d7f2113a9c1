package com.example.myspellsaddon.client;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.VisualTransform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A block bolt: drawn as its prop skin's entity model when it carries one, otherwise as its
 * block, a cube of the bolt's visual scale tumbling as it flies.
 */
public class CraftedBlockBoltRenderer extends EntityRenderer<CraftedBlockBoltProjectile> {

    public CraftedBlockBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.25f;
    }

    @Override
    public void m_7392_(CraftedBlockBoltProjectile entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        float scale = entity.getBlockVisualScale();
        String skin = entity.getSkinModel();
        // If the entity model cannot be drawn (unknown type, no renderer, or a failure), the block
        // cube is drawn instead.
        if (ModelCatalog.isEntityModel(skin)
                && EntityModelProxy.render(entity, skin, partialTick, poseStack, buffers, packedLight, scale,
                VisualTransform.of(entity.m_7846_()))) {
            return;
        }
        poseStack.m_85836_();
        // The cube turns a little each tick of flight so a thrown block visibly tumbles.
        float spin = (entity.f_19797_ + partialTick) * 12f;
        // The cube is turned about its middle height: up by half, rotate, then down by half.
        poseStack.m_252880_(0f, scale * 0.5f, 0f);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(spin));
        poseStack.m_252880_(0f, -scale * 0.5f, 0f);
        poseStack.m_85841_(scale, scale, scale);
        // The scale comes before this shift, so the shift of half a block is scaled too and the
        // scaled cube stays centred on x and z.
        poseStack.m_85837_(-0.5, 0.0, -0.5);
        Minecraft.m_91087_().m_91289_().m_110912_(entity.getBlockVisual(), poseStack, buffers, packedLight,
                OverlayTexture.f_118083_);
        // Popped before super, so super gets the stack as it came in.
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(CraftedBlockBoltProjectile entity) {
        return blockTexture(entity.getBlockVisual());
    }

    /** The texture of a block: textures/block/&lt;block path&gt;.png in the block's namespace. */
    static ResourceLocation blockTexture(BlockState state) {
        // A null state, or a block with no registry key, falls back to stone.
        ResourceLocation id = state == null ? null : ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (id == null) id = new ResourceLocation("minecraft", "stone");
        // For example, minecraft:oak_planks gives minecraft:textures/block/oak_planks.png.
        return new ResourceLocation(id.m_135827_(), "textures/block/" + id.m_135815_() + ".png");
    }
}
