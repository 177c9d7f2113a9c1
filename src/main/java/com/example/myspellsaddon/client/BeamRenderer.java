package com.example.myspellsaddon.client;

import com.example.myspellsaddon.network.BeamPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.joml.Matrix4f;

/**
 * Beams the server asks for ({@link BeamPacket}): each is drawn through its chain of points for its
 * ticks, as a wide glow quad in its colour around a thin core in its core colour, shaking by its
 * jitter and sending out its number of short branches. The glow fades over the last quarter of its
 * life.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BeamRenderer {
    private static final class Beam {
        final BeamPacket spec;
        int age;

        Beam(BeamPacket spec) {
            this.spec = spec;
        }
    }

    private static final List<Beam> BEAMS = new ArrayList<>();

    private BeamRenderer() {}

    public static void add(BeamPacket packet) {
        // A beam needs two points; a zero lifetime still shows for one tick.
        if (packet.points.size() < 2) return;
        BEAMS.add(new Beam(packet));
    }

    /** How many beams are showing. */
    public static int activeCount() {
        return BEAMS.size();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        BEAMS.removeIf(b -> ++b.age > Math.max(1, b.spec.ticks));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || BEAMS.isEmpty()) return;
        MultiBufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        PoseStack pose = event.getPoseStack();
        for (Beam beam : BEAMS) draw(beam, pose.m_85850_().m_252922_(), vc);
    }

    private static void draw(Beam beam, Matrix4f m, VertexConsumer vc) {
        BeamPacket p = beam.spec;
        int life = Math.max(1, p.ticks);
        float fade = Math.min(1f, (life - beam.age) / (life * 0.25f));
        // The jitter is seeded per tick, so the beam shakes between ticks but holds still within one.
        Random random = new Random(p.seed + beam.age);
        List<Vec3> pts = new ArrayList<>(p.points.size());
        for (int i = 0; i < p.points.size(); i++) {
            Vec3 pt = p.points.get(i);
            boolean end = i == 0 || i == p.points.size() - 1;
            pts.add(end || p.jitter <= 0 ? pt : pt.m_82520_(offset(random, p.jitter), offset(random, p.jitter),
                    offset(random, p.jitter)));
        }
        int glowAlpha = Math.round(255 * Math.min(1f, Math.max(0f, p.glow)) * fade);
        for (int i = 0; i + 1 < pts.size(); i++) {
            quad(m, vc, pts.get(i), pts.get(i + 1), p.width, p.color, glowAlpha);
            quad(m, vc, pts.get(i), pts.get(i + 1), p.width * 0.4f, p.coreColor, Math.round(255 * fade));
        }
        for (int b = 0; b < p.branches; b++) {
            Vec3 from = pts.get(random.nextInt(pts.size()));
            float reach = Math.max(0.25f, p.width * 4f);
            Vec3 to = from.m_82520_(offset(random, reach), offset(random, reach), offset(random, reach));
            quad(m, vc, from, to, p.width * 0.3f, p.color, glowAlpha);
        }
    }

    private static double offset(Random random, float size) {
        return (random.nextDouble() * 2 - 1) * size;
    }

    /** A flat quad of the given width from a to b, lying across the up axis (or x for vertical segments). */
    private static void quad(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, float width, int rgb, int alpha) {
        Vec3 dir = b.m_82546_(a);
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-6) side = dir.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_().m_82490_(width / 2.0);
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
        Vec3[] corners = {a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), a.m_82546_(side)};
        for (Vec3 c : corners) {
            vc.m_252986_(m, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_6122_(r, g, bl, alpha).m_5752_();
        }
    }
}
