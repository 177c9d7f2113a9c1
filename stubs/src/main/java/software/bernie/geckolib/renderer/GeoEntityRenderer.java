// Stand-in for the host class of the same name: only what the mod calls.
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity> extends EntityRenderer<T> {
}
