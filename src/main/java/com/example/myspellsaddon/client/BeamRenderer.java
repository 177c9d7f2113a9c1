package com.example.myspellsaddon.client;

import com.example.myspellsaddon.network.BeamPacket;
import com.example.myspellsaddon.spellmaker.BeamFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Beams the server asks for ({@link BeamPacket}): each is drawn through its chain of points for its
 * ticks, in its style. A Smooth Beam is a core of the beam width in its core colour inside a glow of
 * glow x width in its colour; Lightning is that beam cut into short pieces shaken by its jitter,
 * sending out its number of short branches; a Light Pillar is a column of crossed core and glow
 * quads whose glow fades toward its end; Item Texture lays the chosen item along the beam in
 * squares of the beam width. The glow fades over the last quarter of its life.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class BeamRenderer {
    /**
     * One shown beam and the client ticks it has lived so far.
     */
    private static final class Beam {
        final BeamPacket spec;
        int age;

        Beam(BeamPacket spec) {
            this.spec = spec;
        }
    }

    /**
     * The beams now on screen; each one leaves once its age passes its ticks.
     */
    private static final List<Beam> BEAMS = new ArrayList<>();
    /** Full brightness, so an item beam is lit as the glow is. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private BeamRenderer() {}

    public static void add(BeamPacket packet) {
        // A beam needs two points; a zero lifetime still shows for one tick.
        if (packet.points.size() < 2) return;
        BEAMS.add(new Beam(packet));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // A beam of 5 ticks is drawn at ages 0 to 5 and removed when its age reaches 6. Zero or
        // negative ticks count as 1.
        BEAMS.removeIf(b -> ++b.age > Math.max(1, b.spec.ticks));
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so without this check the beams would be drawn at every
        // stage of a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || BEAMS.isEmpty()) return;
        MultiBufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        PoseStack pose = event.getPoseStack();
        // The stage's pose is turned to the camera but not moved to it; the beams are at level coordinates.
        Vec3 camera = event.getCamera().m_90583_();
        // Pushed so that the camera offset stays inside the beam drawing and is popped after the
        // last beam.
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (Beam beam : BEAMS) {
            // The buffer is asked for per beam: drawing an item in between moves the buffers on.
            if (beam.spec.style == BeamFx.TEXTURE) drawItem(beam.spec, pose, buffers);
            else draw(beam, pose.m_85850_().m_252922_(), buffers.m_6299_(RenderType.m_110502_()));
        }
        pose.m_85849_();
    }

    private static void draw(Beam beam, Matrix4f m, VertexConsumer vc) {
        BeamPacket p = beam.spec;
        int life = Math.max(1, p.ticks);
        // With a life of 20, fade stays at 1 up to age 15 and then is (20 - age) / 5: 0.8 at age
        // 16 and 0 at age 20.
        float fade = Math.min(1f, (life - beam.age) / (life * 0.25f));
        // The jitter is seeded per tick, so the beam shakes between ticks but holds still within one.
        Random random = new Random(p.seed + beam.age);
        boolean lightning = p.style == BeamFx.LIGHTNING;
        List<Vec3> pts = lightning ? jagged(p.points, p.jitter, random) : p.points;
        // The glow's alpha is at most half the core's, 128 against 255.
        int glowAlpha = Math.round(128 * fade);
        int coreAlpha = Math.round(255 * fade);
        float glowWidth = p.width * p.glow;
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vec3 a = pts.get(i), b = pts.get(i + 1);
            // In a pillar the glow's alpha runs from glowAlpha at a down to 0 at b, so the glow
            // fades toward the end.
            if (p.style == BeamFx.PILLAR) {
                Vec3 dir = b.m_82546_(a);
                Vec3 across = across(dir);
                // The second side is at right angles to both the segment and the first side, so
                // the two pairs of quads cross.
                Vec3 other = dir.m_82537_(across).m_82541_();
                for (Vec3 side : new Vec3[] {across, other}) {
                    quad(m, vc, a, b, side.m_82490_(glowWidth / 2.0), p.color, glowAlpha, 0);
                    quad(m, vc, a, b, side.m_82490_(p.width / 2.0), p.coreColor, coreAlpha, coreAlpha);
                }
                continue;
            }
            quad(m, vc, a, b, across(b.m_82546_(a)).m_82490_(glowWidth / 2.0), p.color, glowAlpha, glowAlpha);
            quad(m, vc, a, b, across(b.m_82546_(a)).m_82490_(p.width / 2.0), p.coreColor, coreAlpha, coreAlpha);
        }
        // Only lightning sends out branches.
        if (!lightning) return;
        for (int b = 0; b < p.branches; b++) {
            // Each branch starts at a random point of the jagged path. Its reach is at least 0.25:
            // a width of 0.1 gives 0.4, a width of 0.05 gives 0.25.
            Vec3 from = pts.get(random.nextInt(pts.size()));
            float reach = Math.max(0.25f, p.width * 4f);
            Vec3 to = from.m_82520_(offset(random, reach), offset(random, reach), offset(random, reach));
            quad(m, vc, from, to, across(to.m_82546_(from)).m_82490_(p.width * 0.15), p.color, coreAlpha, coreAlpha);
        }
    }

    /** The path cut into pieces of about a block, every inner point moved at random up to the jitter. */
    private static List<Vec3> jagged(List<Vec3> points, float jitter, Random random) {
        List<Vec3> out = new ArrayList<>();
        // Only the first point is added here; each segment then adds its points from k = 1, so no
        // shared point is repeated.
        out.add(points.get(0));
        for (int i = 0; i + 1 < points.size(); i++) {
            Vec3 a = points.get(i), b = points.get(i + 1);
            // A segment is cut into ceil(length) pieces, kept between 2 and 32: a 5.3-block
            // segment gives 6 pieces, a 0.4-block one 2, and a 100-block one 32.
            int pieces = Math.max(2, Math.min(32, (int) Math.ceil(a.m_82554_(b))));
            for (int k = 1; k <= pieces; k++) out.add(a.m_165921_(b, k / (double) pieces));
        }
        // The first and last points never move, so the bolt still joins its two ends.
        for (int i = 1; i + 1 < out.size(); i++) {
            out.set(i, out.get(i).m_82520_(offset(random, jitter), offset(random, jitter), offset(random, jitter)));
        }
        return out;
    }

    /**
     * The chosen item along each segment, one copy per square of the beam width (at most 128 per
     * segment), each turned to run along it.
     */
    private static void drawItem(BeamPacket p, PoseStack pose, MultiBufferSource buffers) {
        // A texture id that does not parse, or that names no item, draws nothing.
        ResourceLocation id = ResourceLocation.m_135820_(p.texture);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return;
        ItemStack stack = new ItemStack(item);
        Minecraft mc = Minecraft.m_91087_();
        for (int i = 0; i + 1 < p.points.size(); i++) {
            Vec3 a = p.points.get(i), b = p.points.get(i + 1);
            Vec3 dir = b.m_82546_(a);
            double length = dir.m_82553_();
            // A zero-length segment is skipped, since the direction below is divided by its
            // length.
            if (length < 1.0e-6) continue;
            // A 3-block segment with width 0.5 gives 6 copies. A width of 0 gives an infinite
            // ratio, which the cap holds to 128.
            int copies = (int) Math.max(1, Math.min(128, Math.round(length / p.width)));
            // Turns the item's up axis onto the segment's direction.
            Quaternionf turn = new Quaternionf().rotationTo(0f, 1f, 0f,
                    (float) (dir.f_82479_ / length), (float) (dir.f_82480_ / length), (float) (dir.f_82481_ / length));
            for (int k = 0; k < copies; k++) {
                // Each copy sits in the middle of its share of the segment: with 4 copies, at
                // 0.125, 0.375, 0.625 and 0.875.
                Vec3 at = a.m_165921_(b, (k + 0.5) / copies);
                pose.m_85836_();
                pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
                pose.m_252781_(turn);
                // Each copy is stretched to its share of the length, so the copies meet end to
                // end.
                pose.m_85841_(p.width, (float) (length / copies), p.width);
                mc.m_91291_().m_269128_(stack, ItemDisplayContext.NONE, FULL_BRIGHT, OverlayTexture.f_118083_, pose,
                        buffers, mc.f_91073_, 0);
                pose.m_85849_();
            }
        }
    }

    private static double offset(Random random, float size) {
        return (random.nextDouble() * 2 - 1) * size;
    }

    /** The unit vector across a segment, lying across the up axis (or x for vertical segments). */
    private static Vec3 across(Vec3 dir) {
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        // Falls back to crossing with x when the segment runs straight up or down, where crossing
        // with up gives nothing.
        if (side.m_82556_() < 1.0e-6) side = dir.m_82537_(new Vec3(1, 0, 0));
        return side.m_82541_();
    }

    /** A flat quad from a to b reaching {@code side} to either side, its alpha going from alphaA at a to alphaB at b. */
    private static void quad(Matrix4f m, VertexConsumer vc, Vec3 a, Vec3 b, Vec3 side, int rgb, int alphaA, int alphaB) {
        // rgb is read as 0xRRGGBB; any higher bits are ignored.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, bl = rgb & 255;
        Vec3[] corners = {a.m_82549_(side), b.m_82549_(side), b.m_82546_(side), a.m_82546_(side)};
        // The alphas follow the corner order, two corners at a and two at b.
        int[] alphas = {alphaA, alphaB, alphaB, alphaA};
        for (int i = 0; i < 4; i++) {
            Vec3 c = corners[i];
            vc.m_252986_(m, (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_).m_6122_(r, g, bl, alphas[i]).m_5752_();
        }
    }
}
