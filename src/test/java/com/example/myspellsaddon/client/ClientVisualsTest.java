package com.example.myspellsaddon.client;

import com.example.myspellsaddon.network.BeamPacket;
import com.example.myspellsaddon.network.EntityPosePacket;
import com.example.myspellsaddon.network.FlashbangPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.PropSkinPacket;
import com.example.myspellsaddon.registry.ModParticles;
import com.example.myspellsaddon.spellmaker.PropSkins;
import com.example.myspellsaddon.spellmaker.VisualTransform;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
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
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the client shows: renderers and particle providers, and the server's visual packets. */
class ClientVisualsTest {
    private static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
    }

    private static void toClient(Object packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> server.player()), packet);
    }

    @Test
    void everyEntityTypeHasARendererAndEveryParticleTypeAProvider() {
        List<ResourceLocation> missing = new ArrayList<>();
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            if (id.m_135827_().equals("myspellsaddon") && !Minecraft.m_91087_().m_91290_().registeredTypes().contains(type)) {
                missing.add(id);
            }
        }
        assertEquals(List.of(), missing);
        for (RegistryObject<SimpleParticleType> type : List.of(ModParticles.CUSTOM_SMOKE, ModParticles.SHOCKWAVE, ModParticles.FIERY_SMOKE,
                ModParticles.TOXIC_GAS, ModParticles.CRYO_EXPLOSION, ModParticles.ABYSSAL_SHROUD)) {
            assertTrue(Minecraft.m_91087_().f_91061_.hasProvider(type.get()), type.getId().toString());
        }
    }

    @Test
    void serverVisualPacketsActOnTheClient() {
        toClient(new FlashbangPacket(10));
        toClient(new BeamPacket(0, List.of(new Vec3(0, 1, 0), new Vec3(4, 1, 0)), 0xFF2020, 0xFFFFFF,
                0.5f, 1f, 0f, 0, 10, "", 7L));
        Client.Frame frame = Client.renderFrame(1f);
        GuiGraphics.Draw flash = frame.gui().draws().get(frame.gui().draws().size() - 1);
        assertEquals(0xFFFFFFFF, flash.color());
        // A two-point beam with no branches: a glow quad and a core quad.
        assertEquals(8, frame.vertices().get("lightning").size());
        server.run("tick 11");
        frame = Client.renderFrame(1f);
        assertFalse(frame.vertices().containsKey("lightning"));
        assertTrue(frame.gui().draws().stream().noneMatch(d -> d.x2() - d.x() == Minecraft.GUI_WIDTH));

        int id = server.player().m_19879_();
        toClient(new EntityPosePacket(id, 10f, 90f, 45f));
        assertEquals(new EntityPoseClient.Pose(10f, 90f, 45f), EntityPoseClient.get(id));
        toClient(new PropSkinPacket(id, new PropSkins.Skin("entity:minecraft:pig", 2f, VisualTransform.DEFAULT)));
        assertNotNull(SkinnedFallingBlockRenderer.skinOf(id));
        assertEquals("entity:minecraft:pig", SkinnedFallingBlockRenderer.skinOf(id).modelId());
    }
}
