package com.example.myspellsaddon.spells;

import net.minecraft.world.entity.player.Player;

/**
 * A spell that pays its own cost when cast from a class core slot set to the CUSTOM resource: the
 * pre-cast check asks whether the player can afford it, and the cast charges it.
 */
public interface ICustomResourceSpell {

    /** Whether the player can pay this spell's own cost at the given spell level. */
    boolean canAffordCustomCost(Player player, int spellLevel);

    /** Charges this spell's own cost; called once per cast, after the affordability check passed. */
    void payCustomCost(Player player, int spellLevel);
}
