package com.example.myspellsaddon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pose overrides (pitch, yaw, roll in degrees) the server sets on living spell entities: each such
 * entity is drawn turned by its override, about its middle.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class EntityPoseClient {
    /** One entity's override. */
    private record Pose(float pitch, float yaw, float roll) {}

    /**
     * Entries are kept by entity id until logout.
     */
    private static final Map<Integer, Pose> POSES = new HashMap<>();

    private EntityPoseClient() {}

    public static void set(int entityId, float pitch, float yaw, float roll) {
        // A later override for the same entity replaces the earlier one.
        POSES.put(entityId, new Pose(pitch, yaw, roll));
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?> event) {
        // Applied before the living renderer draws, so the whole model turns.
        apply(event.getEntity(), event.getPoseStack());
    }

    /** Turns the pose stack by the entity's override, about its middle; no change without one. */
    static void apply(Entity entity, PoseStack poseStack) {
        Pose pose = POSES.get(entity.m_19879_());
        if (pose == null) return;
        float half = entity.m_20206_() * 0.5f;
        // Up by half the height, turned, then back down, so the entity turns about its middle and
        // not its feet.
        poseStack.m_252880_(0f, half, 0f);
        // The order is yaw, then pitch, then roll; changing the order changes the result. Yaw is
        // negated.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-pose.yaw()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pose.pitch()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pose.roll()));
        poseStack.m_252880_(0f, -half, 0f);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        POSES.clear();
    }
}
