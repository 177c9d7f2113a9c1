/*
 * Keeps a client-side map from entity id to prop skin, filled by receive and emptied on logout,
 * and draws each falling block from it: skinned ones through EntityModelProxy, and otherwise the
 * plain block model.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.PropSkins;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws every falling block. One the server gave a prop skin ({@code PropSkinPacket}) is drawn as
 * the skin's entity model at its scale and transform; any other as its block, a one-block cube.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class SkinnedFallingBlockRenderer extends EntityRenderer<FallingBlockEntity> {
    /**
     * Keyed by entity id; a later receive for the same id replaces the earlier skin, and entries
     * are cleared only on logout.
     */
    private static final Map<Integer, PropSkins.Skin> SKINS = new HashMap<>();

    public SkinnedFallingBlockRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.5f;
    }

    /** The skin the server set for the entity. */
    public static void receive(int entityId, PropSkins.Skin skin) {
        SKINS.put(entityId, skin);
    }

    @Override
    public void m_7392_(FallingBlockEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        PropSkins.Skin skin = SKINS.get(entity.m_19879_());
        // A false result from EntityModelProxy.render falls through to the plain block drawing
        // below, as does a missing skin.
        if (skin != null && EntityModelProxy.render(entity, skin.modelId(), partialTick, poseStack, buffers,
                packedLight, skin.scale(), skin.transform())) {
            return;
        }
        poseStack.m_85836_();
        // The block model spans 0 to 1 on each axis, so shifting x and z by -0.5 centres it on the
        // entity's position.
        poseStack.m_85837_(-0.5, 0.0, -0.5);
        Minecraft.m_91087_().m_91289_().m_110912_(entity.m_31980_(), poseStack, buffers, packedLight,
                OverlayTexture.f_118083_);
        poseStack.m_85849_();
        // The base call sits on the block path only; the skinned path returns before reaching it.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(FallingBlockEntity entity) {
        return CraftedBlockBoltRenderer.blockTexture(entity.m_31980_());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids belong to one connection, so skins are dropped when the player leaves a world
        // or server.
        SKINS.clear();
    }
}
