// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import standin.server.Client;

/** Draws items: the stand-in draws an item as one flat quad in a render type named after it. */
public class ItemRenderer {
    public void m_269128_(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                          PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
        if (stack == null || stack.m_41619_()) return;
        poseStack.m_85836_();
        poseStack.m_252880_(0f, -0.25f, 0f);
        // One flat quad in place of Minecraft's item model; light ignored.
        Client.drawBox(poseStack, buffers, itemType(stack), 0.5f, 0.5f, 0xFFFFFFFF);
        poseStack.m_85849_();
    }

    private static RenderType itemType(ItemStack stack) {
        return new RenderType("item:" + net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_())) {
        };
    }
}
