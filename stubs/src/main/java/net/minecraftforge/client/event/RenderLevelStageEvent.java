// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fired at each stage of drawing the level; the stand-in fires the stage after translucent
 * blocks once per drawn frame. The pose stack is not moved to the camera: what is drawn at level
 * coordinates is moved by minus the camera's position first.
 */
public class RenderLevelStageEvent extends Event {
    public static final class Stage {
        /**
         * The only stage in this stub; Forge's Stage defines many more, such as AFTER_SKY.
         */
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();

        private Stage() {
        }
    }

    private final Stage stage;
    private final PoseStack poseStack;
    private final float partialTick;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, float partialTick, Camera camera) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.partialTick = partialTick;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }
}
