package com.example.myspellsaddon.client;

import com.example.myspellsaddon.spellmaker.VisualTransform;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Pose helpers shared by the renderers of picked models and items. */
final class VisualPose {
    private VisualPose() {}

    /** The entity's yaw between last tick and this one. */
    static float yaw(Entity entity, float partialTick) {
        return Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
    }

    /** The entity's pitch between last tick and this one. */
    static float pitch(Entity entity, float partialTick) {
        return Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
    }

    /** Turns the pose to look along the given yaw and pitch (degrees, the game's convention). */
    static void point(PoseStack poseStack, float yaw, float pitch) {
        // Yaw comes before pitch. In the other order the pitch would be turned by the yaw.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    /** Yaw and pitch that face from the entity toward the camera (the client player's eyes). */
    static float[] towardCamera(Entity entity, float partialTick) {
        var player = Minecraft.m_91087_().f_91074_;
        // With no client player, this falls back to the entity's own facing.
        if (player == null) return new float[]{yaw(entity, partialTick), pitch(entity, partialTick)};
        Vec3 eye = player.m_146892_();
        double dx = eye.f_82479_ - entity.m_20185_();
        // Aims from half the entity's height, not from its feet.
        double dy = eye.f_82480_ - (entity.m_20186_() + entity.m_20206_() * 0.5);
        double dz = eye.f_82481_ - entity.m_20189_();
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Measured from +x and moved by 90 to the game's yaw, where 0 faces +z. A camera due +z
        // (dx 0, dz 1) gives 90 - 90 = 0.
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90f;
        // Negated because the game's pitch is positive looking down; a camera above the entity
        // gives a negative pitch.
        float pitch = (float) -(Mth.m_14136_(dy, flat) * (180.0 / Math.PI));
        return new float[]{yaw, pitch};
    }

    /** The transform's free rotation (yaw, pitch, roll) about the point half a height up. */
    static void offsets(PoseStack poseStack, VisualTransform tt, float half) {
        if (!tt.hasOffsets()) return;
        // Moving up half the height, rotating, then moving back turns the model about its middle
        // rather than its feet.
        poseStack.m_252880_(0f, half, 0f);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(tt.yaw()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(tt.pitch()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(tt.roll()));
        poseStack.m_252880_(0f, -half, 0f);
    }
}
