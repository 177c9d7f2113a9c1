// Part of the stand-in server: the spells library's side of the host: its items, the per-player
// magic tick and the console command `cast <spell id> [level]`.
package standin.server;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastResult;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import java.util.ArrayList;
import java.util.List;

public final class SpellCommands {
    private SpellCommands() {
    }

    /** Called once before the mod loads. */
    public static void register() {
        ItemRegistry.register(FMLJavaModLoadingContext.get().getModEventBus());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.PlayerTickEvent.class, event -> {
            if (event.phase == TickEvent.Phase.END) MagicData.getPlayerMagicData(event.player).tick(event.player);
        });
        HostCommands.register("cast", "<spell id> [level]", (server, args) -> {
            if (args.isEmpty()) return "Usage: cast <spell id> [level]";
            AbstractSpell spell = find(args.get(0));
            if (spell == null) return "Unknown spell: " + args.get(0);
            int level;
            try {
                level = args.size() > 1 ? Integer.parseInt(args.get(1)) : 1;
            } catch (NumberFormatException e) {
                return "Not a spell level: " + args.get(1);
            }
            return cast(server.player(), spell, level);
        });
    }

    /** A full id, or a bare name looked up among every registered spell's path. */
    private static AbstractSpell find(String id) {
        if (id.contains(":")) return SpellRegistry.getSpell(id);
        List<AbstractSpell> byName = new ArrayList<>();
        for (ResourceLocation key : SpellRegistry.SPELL_REGISTRY_KEY.getKeys()) {
            if (key.m_135815_().equals(id)) byName.add(SpellRegistry.SPELL_REGISTRY_KEY.getValue(key));
        }
        return byName.size() == 1 ? byName.get(0) : null;
    }

    /** The player casts the spell from a spell book: mana, cooldown and both cast events apply. */
    static String cast(ServerPlayer player, AbstractSpell spell, int level) {
        MagicData magic = MagicData.getPlayerMagicData(player);
        float manaBefore = magic.getMana();
        CastResult result = spell.attemptInitiateCast(player.m_9236_(), level, player, CastSource.SPELLBOOK, true);
        if (!result.isSuccess()) return "Cannot cast " + spell.getSpellId() + ": " + result.message();
        if (spell.getCastType() != CastType.INSTANT && magic.isCasting()) {
            return "Casting " + spell.getSpellId() + " (level " + level + ", " + spell.getCastType() + ") for "
                    + magic.getCastDurationRemaining() + " ticks";
        }
        return "Cast " + spell.getSpellId() + " (level " + level + "): mana " + manaBefore + " -> " + magic.getMana()
                + ", cooldown " + magic.getCooldownRemaining(spell.getSpellId()) + " ticks";
    }
}
