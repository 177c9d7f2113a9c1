/*
 * Draws an entity-type model for a host entity. It keeps one client-side entity per host and type,
 * copies the host's place and turn onto it each frame, and hands it to the renderer the dispatcher
 * gives for it. The cache belongs to a single client level, and it is emptied when that level
 * changes or unloads. Copies whose host is gone are dropped only when a new copy is about to be
 * made. A runtime failure anywhere in drawing makes render return false, so the caller can draw
 * its fallback instead.
 */
package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.VisualTransform;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Draws an "entity:&lt;type&gt;" model: a client-only copy of an entity of that type, placed and
 * turned like the entity that shows it, drawn through that type's own renderer.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class EntityModelProxy {
    /**
     * Keyed by the host's entity id and the model type, so one host showing several types gets a
     * copy for each.
     */
    private record Key(int hostId, ResourceLocation type) {}

    /** One copy per shown entity and type, for the level they were made in. */
    private static final Map<Key, Entity> PROXIES = new HashMap<>();
    /**
     * The level the cached copies were made in, compared by identity to spot a level change.
     */
    private static ClientLevel proxiesLevel;

    private EntityModelProxy() {}

    /**
     * Uses the default visual transform.
     */
    static boolean render(Entity host, String modelId, float partialTick, PoseStack poseStack,
                          MultiBufferSource buffers, int packedLight, float scale) {
        return render(host, modelId, partialTick, poseStack, buffers, packedLight, scale, VisualTransform.DEFAULT);
    }

    /** Whether the model could be drawn; false for an unknown type or one without a renderer. */
    @SuppressWarnings("unchecked")
    static boolean render(Entity host, String modelId, float partialTick, PoseStack poseStack,
                          MultiBufferSource buffers, int packedLight, float scale, VisualTransform tt) {
        ResourceLocation typeId = ModelCatalog.entityTypeOf(modelId);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (typeId == null || level == null) return false;
        // Copies are made in their level, so a new level starts with an empty cache.
        if (level != proxiesLevel) {
            PROXIES.clear();
            proxiesLevel = level;
        }
        try {
            Key key = new Key(host.m_19879_(), typeId);
            // Only runs when a new copy is needed: any key whose host id no longer resolves in the
            // level is removed.
            if (!PROXIES.containsKey(key)) {
                PROXIES.keySet().removeIf(k -> level.m_6815_(k.hostId()) == null);
            }
            // computeIfAbsent stores nothing when the factory gives null, so an unknown type is
            // looked up again on the next frame.
            Entity proxy = PROXIES.computeIfAbsent(key, k -> {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
                return type == null ? null : type.m_20615_(level);
            });
            if (proxy == null) return false;
            // The host's values and the two fields beside them are copied each frame, so the copy
            // is drawn where and as the host is.
            proxy.m_6034_(host.m_20185_(), host.m_20186_(), host.m_20189_());
            proxy.m_146922_(host.m_146908_());
            proxy.f_19859_ = host.f_19859_;
            proxy.m_146926_(host.m_146909_());
            proxy.f_19860_ = host.f_19860_;
            EntityRenderer<Entity> renderer = (EntityRenderer<Entity>)
                    Minecraft.m_91087_().m_91290_().m_114382_(proxy);
            if (renderer == null) return false;
            // The entry taken here is given back in finally, so a throwing renderer still leaves
            // the caller's pose stack as it was.
            poseStack.m_85836_();
            try {
                poseStack.m_85841_(scale, scale, scale);
                // The transform's offsets come after the scale and are given half the copy's
                // m_20206_ value.
                VisualPose.offsets(poseStack, tt, proxy.m_20206_() * 0.5f);
                renderer.m_7392_(proxy, VisualPose.yaw(proxy, partialTick), partialTick, poseStack, buffers, packedLight);
            } finally {
                poseStack.m_85849_();
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The copies are dropped with the level they were made in when it unloads. */
    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        // Only the level the copies came from clears the cache; another level unloading leaves it
        // alone.
        if (event.getLevel() == proxiesLevel) {
            PROXIES.clear();
            proxiesLevel = null;
        }
    }
}
