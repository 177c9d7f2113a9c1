package com.example.myspellsaddon.features;

import com.example.myspellsaddon.morph.MorphManager;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.MorphAbilityPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** True Morph: the player takes a mob's body and traits, the client learns it, the ability key acts. */
class MorphTest {
    static final String KEY = "key.myspellsaddon.morph_ability";

    @Test
    void playerTakesAMobsFormAndItsAbilityKeyActs() throws Exception {
        StandInServer server = StandInServer.start(Path.of("test-run"));
        ServerPlayer player = server.player();
        ResourceLocation zombie = new ResourceLocation("minecraft", "zombie");
        assertTrue(MorphManager.start(player, zombie, 400, 1.0F));
        try {
            // Size follows the zombie body: 0.6 by 1.95, and the third value is 1.95 x 0.85 =
            // 1.6575.
            assertEquals(0.6F, player.m_20205_(), 1e-5);
            assertEquals(1.95F, player.m_20206_(), 1e-5);
            assertEquals(1.95F * 0.85F, player.m_20192_(), 1e-5);
            // The client was told by MorphSyncPacket.
            assertEquals(zombie, MorphManager.morphOf(Minecraft.m_91087_().f_91074_));
            // Traits refresh every 40 ticks: an undead body breathes under water.
            server.run("tick 40");
            assertTrue(player.m_21023_(MobEffects.f_19608_));

            // The ability key (its press sends MorphAbilityPacket) fires the form's ability once,
            // then reports its cooldown.
            assertTrue(server.run("key " + KEY).contains("Pounce!"));
            // The reply to the first press is kept before the second press adds its own message.
            String fired = last(player);
            server.run("key " + KEY);
            assertTrue(fired.endsWith("!"), fired);
            // A second press within the cooldown reports the wait instead of firing again.
            assertTrue(last(player).contains(" ready in "), last(player));
        } finally {
            // Ended in finally so a failed check leaves no form on the player.
            MorphManager.end(player);
        }
        assertNull(MorphManager.morphOf(Minecraft.m_91087_().f_91074_));
        // Back to 1.8 once the form ends.
        assertEquals(1.8F, player.m_20206_(), 1e-5);
        // Without a form the key does nothing, nor does the packet on its own.
        int before = player.messages().size();
        server.run("key " + KEY);
        ModNetwork.CHANNEL.sendToServer(new MorphAbilityPacket());
        // Compared by message count: neither the key nor a bare packet adds a message.
        assertEquals(before, player.messages().size());
        assertFalse(MorphManager.isMorphed(player));
    }

    @Test
    void blinkAtTheGroundLandsOnItAndDeathInAFormIsFinal() throws Exception {
        StandInServer server = StandInServer.start(Path.of("test-run"));
        ServerPlayer player = server.player();
        double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
        assertTrue(MorphManager.start(player, new ResourceLocation("minecraft", "enderman"), 400, 0.0F));
        try {
            // Standing on the flat ground (its top is y = 0), looking 45 degrees down ahead.
            player.m_6021_(0.5, 0.0, 0.5);
            player.m_146922_(0.0F);
            player.m_146926_(45.0F);
            server.run("key " + KEY);
            // Moved more than a block forward from its start at z 0.5.
            assertTrue(player.m_20189_() > 1.5, "z " + player.m_20189_());
            // Lands on the ground top at y 0 to within 1e-9, neither inside it nor above it.
            assertEquals(0.0, player.m_20186_(), 1e-9);
        } finally {
            MorphManager.end(player);
            player.m_146926_(0.0F);
            // Restores pitch and position even when a check fails.
            player.m_6021_(x, y, z);
        }

        ServerPlayer other = new ServerPlayer(server.level(), "Mia");
        assertTrue(MorphManager.start(other, new ResourceLocation("minecraft", "zombie"), 400, 1.0F));
        // 1000 damage is far above any health, so the hit kills.
        other.m_6469_(other.m_269291_().m_269264_(), 1000.0F);
        // Death ends the form; health stays 0 and the player is not brought back.
        assertFalse(MorphManager.isMorphed(other));
        assertEquals(0.0F, other.m_21223_());
        assertFalse(other.m_6084_());
    }

    private static String last(ServerPlayer player) {
        return player.messages().get(player.messages().size() - 1).getString();
    }
}
