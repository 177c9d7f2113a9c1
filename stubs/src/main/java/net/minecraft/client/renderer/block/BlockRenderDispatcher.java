// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;
import standin.server.Client;

/** Draws blocks outside the level: the stand-in's block model is a one-block cube in a render type named after the block. */
public class BlockRenderDispatcher {
    /** Draws the block's model in its block space, from the pose's origin to (1, 1, 1); air draws nothing. */
    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                          int packedOverlay) {
        // Only air is skipped here; the host skips any block with an invisible render shape.
        if (state.m_60795_()) return;
        poseStack.m_85836_();
        poseStack.m_252880_(0.5f, 0f, 0.5f);
        Client.drawBox(poseStack, buffers, new RenderType("block:" + ForgeRegistries.BLOCKS.getKey(state.m_60734_())) {
        }, 1f, 1f, 0xFFFFFFFF);
        poseStack.m_85849_();
    }
}
