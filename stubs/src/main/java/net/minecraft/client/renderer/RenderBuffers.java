// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer;

/** The client's buffers; a new frame starts with empty ones. */
public class RenderBuffers {
    private MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }

    /** Starts a new frame. */
    public void clear() {
        bufferSource = new MultiBufferSource.BufferSource();
    }
}
