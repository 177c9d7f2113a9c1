// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.phys.shapes;

/** A block's collision shape; here a block is either a full cube or has no shape at all. */
public class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean m_83281_() {
        return empty;
    }
}
