package com.example.myspellsaddon.morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Probe entities for morph targets, created once per type and side for the current level and cached.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MorphTraits {

    private MorphTraits() {}

    private static final Map<EntityType<?>, Entity> SERVER_PROBES = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Entity> CLIENT_PROBES = new ConcurrentHashMap<>();
    private static Level serverProbeLevel;
    private static Level clientProbeLevel;

    /** A cached probe entity for {@code type}, or null for entities that don't construct. */
    public static synchronized Entity probe(Level level, EntityType<?> type) {
        // Separate maps per side, so a client probe is never handed to server logic or the
        // reverse.
        Map<EntityType<?>, Entity> probes = level.f_46443_ ? CLIENT_PROBES : SERVER_PROBES;
        // Probes belong to one level; a different level drops the old ones.
        if (level.f_46443_ ? clientProbeLevel != level : serverProbeLevel != level) {
            probes.clear();
            if (level.f_46443_) clientProbeLevel = level; else serverProbeLevel = level;
        }
        Entity probe = probes.get(type);
        if (probe != null) return probe;
        try {
            Entity made = type.m_20615_(level);
            // A null result is not cached, so types that return null are built again on every
            // call.
            if (made != null) probes.put(type, made);
            return made;
        } catch (Throwable ignored) {
            return null; // entities that fail to construct get no probe
        }
    }

    /** Probes of a level that unloads are dropped with it. */
    @SubscribeEvent
    public static synchronized void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() == serverProbeLevel) {
            SERVER_PROBES.clear();
            serverProbeLevel = null;
        }
        if (event.getLevel() == clientProbeLevel) {
            CLIENT_PROBES.clear();
            clientProbeLevel = null;
        }
    }
}
