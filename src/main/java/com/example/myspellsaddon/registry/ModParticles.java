package com.example.myspellsaddon.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The addon's particle types. Each carries no options; the client draws them through the
 * providers ClientSetup registers. The main class hands PARTICLE_TYPES to the mod bus.
 */
public class ModParticles {

    /**
     * Each type's id is "myspellsaddon:" plus its path, such as "myspellsaddon:toxic_gas". The
     * providers ClientSetup registers must be keyed to these same objects.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "myspellsaddon");

    /**
     * false, unlike SHOCKWAVE: these may be left out when the client runs with reduced particles.
     */
    public static final RegistryObject<SimpleParticleType> CUSTOM_SMOKE =
            PARTICLE_TYPES.register("custom_smoke", () -> new SimpleParticleType(false));
    /** Always shown, even with reduced particles, so a blast's reach stays visible. */
    public static final RegistryObject<SimpleParticleType> SHOCKWAVE =
            PARTICLE_TYPES.register("shockwave", () -> new SimpleParticleType(true));
    public static final RegistryObject<SimpleParticleType> FIERY_SMOKE =
            PARTICLE_TYPES.register("fiery_smoke", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> TOXIC_GAS =
            PARTICLE_TYPES.register("toxic_gas", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> CRYO_EXPLOSION =
            PARTICLE_TYPES.register("cryo_explosion", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> ABYSSAL_SHROUD =
            PARTICLE_TYPES.register("abyssal_shroud", () -> new SimpleParticleType(false));
}
