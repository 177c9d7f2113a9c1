// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No hurt flash and no white flash. */
    public static final int f_118083_ = 10 << 16;
}
