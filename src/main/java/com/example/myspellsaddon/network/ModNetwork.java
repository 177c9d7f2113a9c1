/*
 * Creates the mod's one SimpleChannel and registers each packet class on it with its static
 * encode, decode and handle methods. Each registration takes its id from a shared counter, so ids
 * follow call order from 0 to 15. Two peers agree on which class an id means only if both ran
 * these same calls in the same order.
 */
package com.example.myspellsaddon.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * SimpleChannel registration. Both sides reject mismatched protocol versions.
 */
public class ModNetwork {

    /**
     * The supplier and both acceptors below use this one string, so changing it makes builds with
     * the old value incompatible with builds carrying the new one.
     */
    private static final String PROTOCOL_VERSION = "4";

    /**
     * The first supplier reports this side's version, and the two equality checks test the remote
     * version for the client and the server side respectively.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("myspellsaddon", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    /**
     * The counter is shared by every registerMessage call and is never reset, so it holds 16 after
     * register() has run once.
     */
    private static int packetId = 0;

    /**
     * Post-increment returns the current value, so the first call yields 0 and leaves the counter
     * at 1.
     */
    private static int nextId() { return packetId++; }

    /**
     * Ids come purely from call order: FlashbangPacket gets 0, MorphSyncPacket 7,
     * LibraryRequestPacket 8 and EntityPosePacket 15. Inserting or moving a call shifts the id of
     * every packet registered after it.
     */
    public static void register() {
        CHANNEL.registerMessage(nextId(),
                FlashbangPacket.class,
                FlashbangPacket::encode,
                FlashbangPacket::decode,
                FlashbangPacket::handle);
        CHANNEL.registerMessage(nextId(),
                SetClassCoreConfigPacket.class,
                SetClassCoreConfigPacket::encode,
                SetClassCoreConfigPacket::decode,
                SetClassCoreConfigPacket::handle);
        CHANNEL.registerMessage(nextId(),
                CraftSpellPacket.class,
                CraftSpellPacket::encode,
                CraftSpellPacket::decode,
                CraftSpellPacket::handle);
        CHANNEL.registerMessage(nextId(),
                CreateClassCoreItemPacket.class,
                CreateClassCoreItemPacket::encode,
                CreateClassCoreItemPacket::decode,
                CreateClassCoreItemPacket::handle);
        CHANNEL.registerMessage(nextId(),
                BindClassCoreSpellPacket.class,
                BindClassCoreSpellPacket::encode,
                BindClassCoreSpellPacket::decode,
                BindClassCoreSpellPacket::handle);
        CHANNEL.registerMessage(nextId(),
                SyncSpellNamesPacket.class,
                SyncSpellNamesPacket::encode,
                SyncSpellNamesPacket::decode,
                SyncSpellNamesPacket::handle);
        CHANNEL.registerMessage(nextId(),
                SyncSpellIconsPacket.class,
                SyncSpellIconsPacket::encode,
                SyncSpellIconsPacket::decode,
                SyncSpellIconsPacket::handle);
        CHANNEL.registerMessage(nextId(),
                MorphSyncPacket.class,
                MorphSyncPacket::encode,
                MorphSyncPacket::decode,
                MorphSyncPacket::handle);
        CHANNEL.registerMessage(nextId(),
                LibraryRequestPacket.class,
                LibraryRequestPacket::encode,
                LibraryRequestPacket::decode,
                LibraryRequestPacket::handle);
        CHANNEL.registerMessage(nextId(),
                LibraryListPacket.class,
                LibraryListPacket::encode,
                LibraryListPacket::decode,
                LibraryListPacket::handle);
        // LibrarySubmitPacket is id 10 and LibraryAdminPacket 11, right after the request and list
        // pair at 8 and 9.
        CHANNEL.registerMessage(nextId(),
                LibrarySubmitPacket.class,
                LibrarySubmitPacket::encode,
                LibrarySubmitPacket::decode,
                LibrarySubmitPacket::handle);
        CHANNEL.registerMessage(nextId(),
                LibraryAdminPacket.class,
                LibraryAdminPacket::encode,
                LibraryAdminPacket::decode,
                LibraryAdminPacket::handle);
        CHANNEL.registerMessage(nextId(),
                MorphAbilityPacket.class,
                MorphAbilityPacket::encode,
                MorphAbilityPacket::decode,
                MorphAbilityPacket::handle);
        CHANNEL.registerMessage(nextId(),
                PropSkinPacket.class,
                PropSkinPacket::encode,
                PropSkinPacket::decode,
                PropSkinPacket::handle);
        CHANNEL.registerMessage(nextId(),
                BeamPacket.class,
                BeamPacket::encode,
                BeamPacket::decode,
                BeamPacket::handle);
        CHANNEL.registerMessage(nextId(),
                EntityPosePacket.class,
                EntityPosePacket::encode,
                EntityPosePacket::decode,
                EntityPosePacket::handle);
    }
}
