// Part of the stand-in server: the in-process client (one, as in single-player). It joins the
// server's level with a LocalPlayer, ticks with the server, and draws frames into recorders.
package standin.server;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.joml.Matrix4f;

import java.util.List;
import java.util.Map;

public final class Client {
    /** Full brightness, the light every entity is drawn with in the stand-in. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /** What one drawn frame held; the vertices are relative to the camera's position. */
    public record Frame(Map<String, List<MultiBufferSource.BufferSource.Vertex>> vertices, GuiGraphics gui, Vec3 camera) {
    }

    private static ServerLevel serverLevel;
    private static int particlesSeen;
    private static final java.util.Random random = new java.util.Random(0);

    private Client() {
    }

    /** The client joins the level as the server-side player's LocalPlayer. */
    public static void join(ServerPlayer serverPlayer, ServerLevel serverLevel) {
        if (!FMLEnvironment.dist.isClient()) return;
        Minecraft mc = Minecraft.m_91087_();
        Client.serverLevel = serverLevel;
        particlesSeen = serverLevel.particles().size();
        ClientLevel level = new ClientLevel(serverLevel);
        LocalPlayer player = new LocalPlayer(level, serverPlayer);
        mc.setLevel(level, player, serverPlayer.playerName());
    }

    /**
     * One client tick: the player copies its server-side state, the particles the server sent
     * since the last tick are made, particles and the open screen tick.
     */
    public static void tick() {
        if (!FMLEnvironment.dist.isClient()) return;
        Minecraft mc = Minecraft.m_91087_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91074_ != null) mc.f_91074_.syncFromServer();
        receiveParticles(mc);
        mc.f_91061_.m_107388_();
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * The client's half of a right click with the item in the hand: its player (synced first)
     * uses the item in the client's level, as the host's client does before the server's half.
     */
    public static void useItem(InteractionHand hand) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        player.syncFromServer();
        ItemStack held = player.m_21120_(hand);
        if (!held.m_41619_()) held.m_41720_().m_7203_(player.m_9236_(), player, hand);
    }

    /**
     * Spawns the particles the server level sent (the host sends them by packet): a count of 0 is
     * one particle moving by delta times speed; otherwise count particles spread by delta around
     * the point, each moving at random up to speed.
     */
    private static void receiveParticles(Minecraft mc) {
        if (mc.f_91073_ == null || serverLevel == null) return;
        List<Level.ParticleRecord> sent = serverLevel.particles();
        for (int i = particlesSeen; i < sent.size(); i++) {
            Level.ParticleRecord r = sent.get(i);
            if (r.count() == 0) {
                mc.f_91073_.m_7106_(r.particle(), r.pos().f_82479_, r.pos().f_82480_, r.pos().f_82481_,
                        r.delta().f_82479_ * r.speed(), r.delta().f_82480_ * r.speed(), r.delta().f_82481_ * r.speed());
                continue;
            }
            for (int n = 0; n < Math.min(r.count(), 1000); n++) {
                mc.f_91073_.m_7106_(r.particle(),
                        r.pos().f_82479_ + random.nextGaussian() * r.delta().f_82479_,
                        r.pos().f_82480_ + random.nextGaussian() * r.delta().f_82480_,
                        r.pos().f_82481_ + random.nextGaussian() * r.delta().f_82481_,
                        random.nextGaussian() * r.speed(), random.nextGaussian() * r.speed(),
                        random.nextGaussian() * r.speed());
            }
        }
        particlesSeen = sent.size();
    }

    /**
     * Draws one frame, as the host does relative to a camera at the local player's eye (an entity at
     * x is drawn at x minus the camera): every entity through its renderer (players through the
     * render-player events), the level stage event, then the HUD events and the open screen.
     */
    public static Frame renderFrame(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91269_().clear();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = new PoseStack();
        ClientLevel level = mc.f_91073_;
        Camera camera = new Camera(mc.f_91074_ != null ? mc.f_91074_.m_146892_() : Vec3.f_82478_);
        Vec3 cam = camera.m_90583_();
        if (level != null) {
            for (Entity e : level.m_104735_()) {
                // Positions are not interpolated by partialTick; the game draws each entity
                // between its previous and current tick positions.
                double x = e.m_20185_() - cam.f_82479_, y = e.m_20186_() - cam.f_82480_, z = e.m_20189_() - cam.f_82481_;
                if (e instanceof Player p) {
                    pose.m_85836_();
                    pose.m_85837_(x, y, z);
                    RenderPlayerEvent.Pre pre = new RenderPlayerEvent.Pre(p, partialTick, pose, buffers, FULL_BRIGHT);
                    MinecraftForge.EVENT_BUS.post(pre);
                    if (!pre.isCanceled()) {
                        // The host's player model, drawn as a box of the player's size in its skin.
                        mc.m_91290_().m_114384_(p, 0, 0, 0, p.m_146908_(), partialTick, pose, buffers, FULL_BRIGHT);
                        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(p, partialTick, pose, buffers, FULL_BRIGHT));
                    }
                    pose.m_85849_();
                    continue;
                }
                mc.m_91290_().m_114384_(e, x, y, z, e.m_146908_(), partialTick, pose, buffers, FULL_BRIGHT);
            }
        }
        // Only this one stage is posted here; Forge fires the event once for each stage of drawing
        // the level.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                pose, partialTick, camera));
        GuiGraphics gui = new GuiGraphics();
        // Only the Post event is posted, and the game's own HUD is not drawn.
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, partialTick));
        // The screen sees the mouse at -1, -1 rather than at the cursor.
        if (mc.f_91080_ != null) mc.f_91080_.m_88315_(gui, -1, -1, partialTick);
        return new Frame(buffers.vertices(), gui, cam);
    }

    /**
     * The stand-in's model of what the host draws from a model (an entity, an item, a block): a box
     * of the given size standing on the pose's origin, in the render type.
     */
    public static void drawBox(PoseStack poseStack, MultiBufferSource buffers, RenderType type,
                               float width, float height, int color) {
        VertexConsumer vc = buffers.m_6299_(type);
        Matrix4f m = poseStack.m_85850_().m_252922_();
        float h = width / 2f;
        float[][] corners = {{-h, 0, -h}, {h, 0, -h}, {h, height, -h}, {-h, height, -h},
                {-h, 0, h}, {h, 0, h}, {h, height, h}, {-h, height, h}};
        int[][] faces = {{0, 1, 2, 3}, {5, 4, 7, 6}, {4, 0, 3, 7}, {1, 5, 6, 2}, {3, 2, 6, 7}, {4, 5, 1, 0}};
        for (int[] f : faces) {
            for (int i : f) {
                vc.m_252986_(m, corners[i][0], corners[i][1], corners[i][2])
                        .m_6122_(color >> 16 & 255, color >> 8 & 255, color & 255, color >>> 24).m_5752_();
            }
        }
    }
}
