// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
    public static final BooleanProperty f_61401_ = BooleanProperty.m_61465_("waterlogged");
}
