/*
 * Registers eight harmful mob effects under the addon's namespace through one deferred register;
 * each RegistryObject can be read only after MOB_EFFECTS has been attached to the mod bus and
 * registration has run. Frostbite is the only one that adds an attribute modifier; the others pass
 * just a category and colour to their own effect classes.
 */
package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.effect.FrostbiteEffect;
import com.example.myspellsaddon.effect.FrozenEffect;
import com.example.myspellsaddon.effect.GasEffect;
import com.example.myspellsaddon.effect.IncendiaryBurnEffect;
import com.example.myspellsaddon.effect.MolotovBurnEffect;
import com.example.myspellsaddon.effect.PollinatedEffect;
import com.example.myspellsaddon.effect.StungEffect;
import com.example.myspellsaddon.effect.WebbedEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mob effects the grenades put on what they hit. All are harmful; the colour is the one its
 * particles and icon show. The main class hands MOB_EFFECTS to the mod bus.
 */
public class ModMobEffects {
    /**
     * The namespace becomes the prefix of each id below, for example "myspellsaddon:frostbite".
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "myspellsaddon");

    /**
     * Adds a MULTIPLY_TOTAL modifier of -0.15 to Attributes.f_22279_ while the effect lasts, so at
     * amplifier 0 a value of 1.0 becomes 0.85; the UUID string identifies this modifier on the
     * entity, so it has to stay fixed for the modifier to be found and removed again.
     */
    public static final RegistryObject<MobEffect> FROSTBITE = MOB_EFFECTS.register("frostbite",
            () -> new FrostbiteEffect(MobEffectCategory.HARMFUL, 0x9FD8F0).m_19472_(Attributes.f_22279_,
                    "5C4A2F3E-8D1B-4E6A-9F27-3B8C1D0E7A42", -0.15, AttributeModifier.Operation.MULTIPLY_TOTAL));
    /**
     * The supplier lambdas put off construction until registration runs, so none of these effect
     * objects exist when the class loads.
     */
    public static final RegistryObject<MobEffect> FROZEN = MOB_EFFECTS.register("frozen",
            () -> new FrozenEffect(MobEffectCategory.HARMFUL, 0xBFEFFF));
    public static final RegistryObject<MobEffect> GAS = MOB_EFFECTS.register("gas",
            () -> new GasEffect(MobEffectCategory.HARMFUL, 0x7A9A3C));
    public static final RegistryObject<MobEffect> INCENDIARY_BURN = MOB_EFFECTS.register("incendiary_burn",
            () -> new IncendiaryBurnEffect(MobEffectCategory.HARMFUL, 0xE05A1C));
    public static final RegistryObject<MobEffect> MOLOTOV_BURN = MOB_EFFECTS.register("molotov_burn",
            () -> new MolotovBurnEffect(MobEffectCategory.HARMFUL, 0xD8431A));
    public static final RegistryObject<MobEffect> POLLINATED = MOB_EFFECTS.register("pollinated",
            () -> new PollinatedEffect(MobEffectCategory.HARMFUL, 0xF2C94C));
    public static final RegistryObject<MobEffect> STUNG = MOB_EFFECTS.register("stung",
            () -> new StungEffect(MobEffectCategory.HARMFUL, 0xE8B030));
    public static final RegistryObject<MobEffect> WEBBED = MOB_EFFECTS.register("webbed",
            () -> new WebbedEffect(MobEffectCategory.HARMFUL, 0xDDDDDD));
}
