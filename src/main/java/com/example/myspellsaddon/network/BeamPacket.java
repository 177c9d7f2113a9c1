/*
 * Carries one beam effect from server to client as a chain of points plus its colours, sizes,
 * duration, texture and seed. encode writes the fields in a fixed order and decode reads them back
 * in exactly that order, so adding or moving a field means changing both methods. handle queues
 * the rebuilt packet on the main thread and passes it to BeamRenderer only on the client.
 */
package com.example.myspellsaddon.network;

import com.example.myspellsaddon.client.BeamRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server -> client: draw a beam through a list of points. */
public class BeamPacket {

    /**
     * Goes over the wire as one byte, so it comes back unchanged only within -128..127; readByte
     * sign-extends, so 200 arrives as -56.
     */
    public final int style;

    /** Chain of points the beam passes through (at most 256 are read back). */
    public final List<Vec3> points;
    public final int color;
    public final int coreColor;
    public final float width;
    public final float glow;
    public final float jitter;
    /**
     * Also a single byte on the wire, with the same -128..127 range as style.
     */
    public final int branches;
    public final int ticks;
    /** Texture id for the beam; empty when none was given. */
    public final String texture;
    public final long seed;

    public BeamPacket(int style, List<Vec3> points, int color, int coreColor,
                      float width, float glow, float jitter, int branches,
                      int ticks, String texture, long seed) {
        this.style = style;
        // The caller's list is stored as given; encode later iterates it for the count and the
        // coordinates.
        this.points = points;
        this.color = color;
        this.coreColor = coreColor;
        this.width = width;
        this.glow = glow;
        this.jitter = jitter;
        this.branches = branches;
        this.ticks = ticks;
        // Null becomes empty here so encode always has a string to write.
        this.texture = texture == null ? "" : texture;
        this.seed = seed;
    }

    public static void encode(BeamPacket p, FriendlyByteBuf buf) {
        buf.writeByte(p.style);
        buf.m_130130_(p.points.size());
        for (Vec3 pt : p.points) {
            buf.writeDouble(pt.f_82479_);
            buf.writeDouble(pt.f_82480_);
            buf.writeDouble(pt.f_82481_);
        }
        buf.writeInt(p.color);
        buf.writeInt(p.coreColor);
        buf.writeFloat(p.width);
        buf.writeFloat(p.glow);
        buf.writeFloat(p.jitter);
        buf.writeByte(p.branches);
        buf.m_130130_(p.ticks);
        buf.m_130072_(p.texture, 256);
        buf.writeLong(p.seed);
    }

    public static BeamPacket decode(FriendlyByteBuf buf) {
        int style = buf.readByte();
        // The count is capped at 256 before the list is sized and filled, so a decoded packet
        // never holds more than 256 points.
        int n = Math.min(256, buf.m_130242_());
        List<Vec3> pts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            pts.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        int color = buf.readInt();
        int coreColor = buf.readInt();
        float width = buf.readFloat();
        float glow = buf.readFloat();
        float jitter = buf.readFloat();
        int branches = buf.readByte();
        int ticks = buf.m_130242_();
        String texture = buf.m_130136_(256);
        long seed = buf.readLong();
        return new BeamPacket(style, pts, color, coreColor, width, glow, jitter,
                branches, ticks, texture, seed);
    }

    public static void handle(BeamPacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork moves the work onto the main thread, and unsafeRunWhenOn calls the inner
        // supplier only on the client dist, so BeamRenderer is touched only there.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BeamRenderer.add(p)));
        // Marked handled at once; the queued work runs later.
        c.setPacketHandled(true);
    }
}
