package com.example.myspellsaddon.client;

import com.example.myspellsaddon.network.EntityPosePacket;
import com.example.myspellsaddon.network.FlashbangPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.registry.ModParticles;
import com.example.myspellsaddon.spellmaker.ScrollCrafting;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.Client;
import standin.server.StandInServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the client shows: renderers and particle providers, and the server's visual packets. */
class ClientVisualsTest {
    /**
     * Started once for the whole class, so players, entities and items left by one test are still
     * present in the next.
     */
    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
    }

    private static void toClient(Object packet) {
        // Targets only server.player(), the single player every check here renders for.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> server.player()), packet);
    }

    @Test
    void everyEntityTypeHasARendererAndEveryParticleTypeAProvider() {
        // Gathers every missing id before asserting, so a failure lists all entity types without a
        // renderer at once.
        List<ResourceLocation> missing = new ArrayList<>();
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            // Only ids whose m_135827_ equals myspellsaddon are checked, so entity types from
            // other namespaces are never required to have a renderer here.
            if (id.m_135827_().equals("myspellsaddon") && !Minecraft.m_91087_().m_91290_().registeredTypes().contains(type)) {
                missing.add(id);
            }
        }
        assertEquals(List.of(), missing);
        // Only these six are checked; a particle type left off this list is not tested.
        for (RegistryObject<SimpleParticleType> type : List.of(ModParticles.CUSTOM_SMOKE, ModParticles.SHOCKWAVE, ModParticles.FIERY_SMOKE,
                ModParticles.TOXIC_GAS, ModParticles.CRYO_EXPLOSION, ModParticles.ABYSSAL_SHROUD)) {
            assertTrue(Minecraft.m_91087_().f_91061_.hasProvider(type.get()), type.getId().toString());
        }
    }

    /** How tall the vertices drawn within a block of x = z = at in the level stand. */
    private static double height(Client.Frame frame, double at) {
        // Shifts the level point into camera-relative space; with the camera at x 38 and at 40,
        // vertices near x 2 are kept.
        double x = at - frame.camera().f_82479_, z = at - frame.camera().f_82481_;
        DoubleSummaryStatistics ys = frame.vertices().values().stream().flatMap(List::stream)
                .filter(v -> Math.abs(v.x() - x) < 1 && Math.abs(v.z() - z) < 1)
                .mapToDouble(MultiBufferSource.BufferSource.Vertex::y).summaryStatistics();
        // With no vertex inside the window, max is negative infinity and min positive infinity, so
        // the result is negative infinity rather than zero.
        return ys.getMax() - ys.getMin();
    }

    @Test
    void serverVisualPacketsActOnTheClient() {
        toClient(new FlashbangPacket(10));
        Client.Frame frame = Client.renderFrame(1f);
        // The flash is expected as the last GUI draw of the frame, in opaque white.
        GuiGraphics.Draw flash = frame.gui().draws().get(frame.gui().draws().size() - 1);
        assertEquals(0xFFFFFFFF, flash.color());
        // Eleven ticks is one more than the 10 sent in the packet; afterwards, no draw may span
        // the full GUI width.
        server.run("tick 11");
        frame = Client.renderFrame(1f);
        int guiWidth = frame.gui().m_280182_();
        assertTrue(frame.gui().draws().stream().noneMatch(d -> d.x2() - d.x() == guiWidth));

        // A pose override turns a living entity where it is drawn: rolled a quarter turn, it lies flat.
        server.run("summon myspellsaddon:sentry_mob 40 0 40");
        // Picks the first entity whose x is exactly 40; any other entity at that x could be picked
        // instead.
        Entity sentry = server.level().entities().stream().filter(e -> e.m_20185_() == 40).findFirst().orElseThrow();
        double standing = height(Client.renderFrame(1f), 40);
        toClient(new EntityPosePacket(sentry.m_19879_(), 0f, 0f, 90f));
        // After a 90-degree roll the drawn height should equal m_20205_, while the standing height
        // measured before equalled m_20206_.
        assertEquals(sentry.m_20205_(), height(Client.renderFrame(1f), 40), 1e-3);
        assertEquals(sentry.m_20206_(), standing, 1e-3);
        sentry.m_146870_();

        // A landslide crafted with a zombie model for its rubble draws its falling-block props as zombies.
        String zombieModel = "entity_cutout_no_cull:minecraft:textures/entity/zombie.png";
        // Checked before the cast, so the later containsKey proves that the landslide added the
        // zombie texture.
        assertFalse(Client.renderFrame(1f).vertices().containsKey(zombieModel));
        String landslide = ScrollCrafting.craftAndGive(server.player(), "hybrid", Map.of("school", "irons_spellbooks:nature",
                "activeComponents", "landslide#0", "landslide#0__blockVisualModel", "entity:minecraft:zombie"), "Zombie Slide", 1);
        server.run("cast " + landslide);
        assertTrue(Client.renderFrame(1f).vertices().containsKey(zombieModel));
        server.run("tick 40");
    }

    private static double distance(MultiBufferSource.BufferSource.Vertex a, MultiBufferSource.BufferSource.Vertex b) {
        // Straight-line distance between two recorded vertices in all three axes.
        return Math.sqrt(Math.pow(a.x() - b.x(), 2) + Math.pow(a.y() - b.y(), 2) + Math.pow(a.z() - b.z(), 2));
    }

    @Test
    void aBeamCraftedAsSmoothBeamIsDrawnAsAGlowOfItsSizeAroundItsCore() {
        // Away from the level's origin, so a beam drawn without the camera's offset lies far from its place.
        server.player().m_6021_(90, 0, -70);
        server.run("tick 1");
        String beam = ScrollCrafting.craftAndGive(server.player(), "hybrid", Map.of("school", "irons_spellbooks:fire",
                "activeComponents", "beam#0", "beam#0__beamStyle", "Smooth Beam", "beam#0__beamWidth", "0.2",
                "beam#0__beamGlow", "5", "beam#0__beamColor", "#FF2020", "beam#0__beamTicks", "4"), "Red Beam", 1);
        server.run("cast " + beam);
        // One straight segment: a glow quad 5 x 0.2 wide in the glow colour, then a core quad 0.2 wide.
        Client.Frame frame = Client.renderFrame(1f);
        List<MultiBufferSource.BufferSource.Vertex> quads = frame.vertices().get("lightning");
        // Eight vertices make the two four-corner quads: glow first, then core.
        assertEquals(8, quads.size());
        // Made camera-relative to match the recorded vertices, which lie in the same space.
        Vec3 start = SpellMakerUtil.castOrigin(server.player()).m_82546_(frame.camera());
        // Its first vertex is a glow corner: half the glow's width (5 x 0.2) from the start.
        assertEquals(0.5, new Vec3(quads.get(0).x(), quads.get(0).y(), quads.get(0).z()).m_82554_(start), 1e-3);
        assertEquals(0xFF2020, quads.get(0).color() & 0xFFFFFF);
        // Corners 0 and 3 span the full glow width, 5 times 0.2, which is 1.0.
        assertEquals(1.0, distance(quads.get(0), quads.get(3)), 1e-3);
        // Corners 4 and 7 span the core width of 0.2.
        assertEquals(0.2, distance(quads.get(4), quads.get(7)), 1e-3);
        // Five ticks outlasts the beam's 4 ticks, so no lightning vertices remain afterwards.
        server.run("tick 5");
        assertFalse(Client.renderFrame(1f).vertices().containsKey("lightning"));
    }
}
