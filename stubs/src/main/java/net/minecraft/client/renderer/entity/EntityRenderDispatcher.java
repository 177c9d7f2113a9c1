// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the renderer of each entity type: the providers registered through
 * EntityRenderersEvent.RegisterRenderers, each made into its renderer on first use.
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
            return p == null ? null : p.m_174009_(new EntityRendererProvider.Context(this, itemRenderer));
        });
    }

    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return m_114382_(entity);
    }

    /** Draws an entity through its renderer, at its position relative to the camera. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    /** The camera's facing, which faces-the-camera drawings turn to. */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }
}
