// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Quaternionf;
import standin.server.Client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the renderer of each entity type: the providers registered through
 * EntityRenderersEvent.RegisterRenderers, each made into its renderer on first use. The host's
 * own (minecraft) types that no mod replaced get the host's model renderer.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final Quaternionf cameraOrientation = new Quaternionf();

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        providers.put(type, provider);
        renderers.remove(type);
    }

    /** The entity types that have a renderer. */
    public java.util.Set<EntityType<?>> registeredTypes() {
        return providers.keySet();
    }

    /** The renderer of the entity's type; null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityType<?> type = entity.m_6095_();
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(type, t -> {
            EntityRendererProvider<?> p = providers.get(t);
            if (p != null) return p.m_174009_(new EntityRendererProvider.Context(this, itemRenderer));
            ResourceLocation id = t == null ? (entity instanceof Player ? new ResourceLocation("minecraft", "player") : null)
                    : ForgeRegistries.ENTITY_TYPES.getKey(t);
            return id != null && id.m_135827_().equals("minecraft")
                    ? new HostModelRenderer(new EntityRendererProvider.Context(this, itemRenderer), id) : null;
        });
    }

    /**
     * Draws an entity through its renderer, at its position relative to the camera; a living one
     * between the render-living events (Pre may cancel it), as the host's living renderers do.
     */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        LivingEntity living = entity instanceof LivingEntity l ? l : null;
        if (living == null || !MinecraftForge.EVENT_BUS.post(
                new RenderLivingEvent.Pre<>(living, partialTick, poseStack, buffers, packedLight))) {
            // No shadow, fire or hitbox is drawn here; the host's dispatcher adds them after the
            // renderer.
            renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
            if (living != null) {
                MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living, partialTick, poseStack, buffers,
                        packedLight));
            }
        }
        poseStack.m_85849_();
    }

    /**
     * The host's renderer of one of its own types: its model, which the stand-in draws as a box
     * of the entity's size in the type's texture.
     */
    private static final class HostModelRenderer extends EntityRenderer<Entity> {
        private final ResourceLocation texture;

        HostModelRenderer(EntityRendererProvider.Context context, ResourceLocation type) {
            super(context);
            this.texture = new ResourceLocation(type.m_135827_(), "textures/entity/" + type.m_135815_() + ".png");
            this.f_114477_ = 0.5f;
        }

        @Override
        public void m_7392_(Entity entity, float entityYaw, float partialTick, PoseStack poseStack,
                            MultiBufferSource buffers, int packedLight) {
            Client.drawBox(poseStack, buffers, RenderType.m_110458_(texture), entity.m_20205_(), entity.m_20206_(),
                    0xFFFFFFFF);
        }

        @Override
        public ResourceLocation m_5478_(Entity entity) {
            return texture;
        }
    }

    /** The camera's facing, which faces-the-camera drawings turn to. */
    public Quaternionf m_253208_() {
        // Starts as the identity and this class never turns it; the host sets it from the camera
        // each frame.
        return cameraOrientation;
    }
}
