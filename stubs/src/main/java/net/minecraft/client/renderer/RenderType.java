// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** How vertices are drawn: named by its kind and, for textured types, its texture. */
public class RenderType {
    private static final RenderType LIGHTNING = new RenderType("lightning");

    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** Untextured, coloured, translucent quads. */
    public static RenderType m_110502_() {
        return LIGHTNING;
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull:" + texture);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType t && t.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
