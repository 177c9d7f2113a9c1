// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Hands out a vertex buffer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /**
     * The client's buffers. The stand-in draws nothing: it keeps the finished vertices of each
     * render type (position and colour), in order.
     */
    class BufferSource implements MultiBufferSource {
        public record Vertex(double x, double y, double z, int color) {
        }

        private final Map<String, List<Vertex>> vertices = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            List<Vertex> out = vertices.computeIfAbsent(type.name(), k -> new ArrayList<>());
            return new VertexConsumer() {
                private double x, y, z;
                private int color = 0xFFFFFFFF;

                @Override
                public VertexConsumer m_5483_(double px, double py, double pz) {
                    x = px;
                    y = py;
                    z = pz;
                    return this;
                }

                @Override
                public VertexConsumer m_6122_(int r, int g, int b, int a) {
                    color = (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255);
                    return this;
                }

                @Override
                public VertexConsumer m_7421_(float u, float v) {
                    return this;
                }

                @Override
                public VertexConsumer m_7122_(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer m_7120_(int u, int v) {
                    return this;
                }

                @Override
                public VertexConsumer m_5601_(float nx, float ny, float nz) {
                    return this;
                }

                @Override
                public void m_5752_() {
                    // A vertex that lacks texture, light or normal is still kept here; the host
                    // rejects a vertex short of its format's elements.
                    out.add(new Vertex(x, y, z, color));
                }
            };
        }

        /** The finished vertices by render type name. */
        public Map<String, List<Vertex>> vertices() {
            return vertices;
        }
    }
}
