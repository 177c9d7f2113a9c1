package com.example.myspellsaddon.morph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Probe entities for morph targets, created once per type and side and cached.
 */
public final class MorphTraits {

    private MorphTraits() {}

    private static final Map<EntityType<?>, Entity> SERVER_PROBES = new ConcurrentHashMap<>();
    private static final Map<EntityType<?>, Entity> CLIENT_PROBES = new ConcurrentHashMap<>();

    /** A cached probe entity for {@code type}, or null for entities that don't construct. */
    public static Entity probe(Level level, EntityType<?> type) {
        // Separate maps per side, so a client probe is never handed to server logic or the
        // reverse.
        Map<EntityType<?>, Entity> probes = level.f_46443_ ? CLIENT_PROBES : SERVER_PROBES;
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
}
