// Stand-in for the spells library class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

public class SpellRegistry {
    /** The registry of spells; addons hand their DeferredRegister of spells to it. */
    public static final IForgeRegistry<AbstractSpell> SPELL_REGISTRY_KEY =
            new ForgeRegistry<>(new ResourceLocation("irons_spellbooks", "spells"));

    /** The spell registered under an id such as "irons_spellbooks:fireball"; null for an unknown or malformed id. */
    public static AbstractSpell getSpell(String spellId) {
        ResourceLocation id = spellId == null ? null : ResourceLocation.m_135820_(spellId);
        return id == null ? null : getSpell(id);
    }

    public static AbstractSpell getSpell(ResourceLocation spellId) {
        return SPELL_REGISTRY_KEY.getValue(spellId);
    }
}
