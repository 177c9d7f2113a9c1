// Part of the stand-in server: the host's item commands (give, use, inventory) for the console.
package standin.server;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.List;

public final class ItemCommands {
    private ItemCommands() {
    }

    public static void register() {
        // Loading the vanilla items registers them, so give can find them by id.
        java.util.Objects.requireNonNull(net.minecraft.world.item.Items.f_41852_);
        HostCommands.register("give", "<item id> [count]", (server, args) -> give(server.player(), args));
        HostCommands.register("use", "", (server, args) -> use(server.player()));
        HostCommands.register("inventory", "", (server, args) -> inventory(server.player()));
        HostCommands.register("key", "<key binding name>", (server, args) -> key(args));
        HostCommands.register("sneak", "on|off", (server, args) -> sneak(server.player(), args));
        HostCommands.register("wear", "", (server, args) -> wear(server.player()));
        HostCommands.register("tabs", "[tab id [take <n>]]", (server, args) -> tabs(server.player(), args));
    }

    /** Puts a new stack of the item into the player's inventory (dropped at the feet when full). */
    static String give(ServerPlayer player, List<String> args) {
        // Unlike the game's give command, which caps the count, any count from 1 up is made into a
        // single stack.
        if (args.isEmpty()) return "Usage: give <item id> [count]";
        ResourceLocation id = ResourceLocation.m_135820_(args.get(0));
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return "Unknown item: " + args.get(0);
        int count = args.size() > 1 ? Integer.parseInt(args.get(1)) : 1;
        if (count < 1) return "Count must be at least 1";
        ItemStack stack = new ItemStack(item, count);
        if (stack.m_41619_()) return "Cannot give " + id + ": it makes an empty stack";
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        return "Gave " + count + " " + id + " to " + player.playerName();
    }

    /**
     * The player uses what it holds, as a right click does: the main hand's stack, and the
     * offhand's when the main hand's use passes; each use is the client's half, then the server's.
     */
    static String use(ServerPlayer player) {
        StringBuilder out = new StringBuilder();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.m_21120_(hand);
            if (held.m_41619_()) continue;
            Client.useItem(hand);
            // Item.use is called directly. Unlike the game's server, which answers PASS while the
            // item is on cooldown, a cooldown does not stop the use here.
            InteractionResultHolder<ItemStack> result = held.m_41720_().m_7203_(player.m_9236_(), player, hand);
            if (result.getObject() != held) player.m_21008_(hand, result.getObject());
            if (out.length() > 0) out.append('\n');
            out.append("Used ").append(describe(held)).append(": ").append(result.getResult());
            // Unlike the game's client, which stops at any result that consumes the action,
            // CONSUME_PARTIAL does not stop here, so the offhand is then used too.
            if (result.getResult() == net.minecraft.world.InteractionResult.SUCCESS
                    || result.getResult() == net.minecraft.world.InteractionResult.CONSUME) break;
        }
        return out.length() == 0 ? "Nothing in either hand" : out.toString();
    }

    /** Every non-empty inventory slot: index, count, item id, custom name and tag. */
    static String inventory(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(i).append(": ").append(stack.m_41613_()).append(' ').append(describe(stack));
            if (stack.m_41782_()) sb.append(' ').append(stack.m_41783_());
        }
        return sb.length() == 0 ? "Inventory is empty" : sb.toString();
    }

    /** The client's player presses a registered key binding; the client then ticks once. */
    static String key(List<String> args) {
        if (args.isEmpty()) return "Usage: key <key binding name>";
        net.minecraft.client.KeyMapping key = net.minecraftforge.client.event.RegisterKeyMappingsEvent.find(args.get(0));
        if (key == null) return "No key binding " + args.get(0);
        key.click();
        Client.tick();
        return "Pressed " + args.get(0);
    }

    /** The player holds or lets go of the sneak key (on the server and on the client's player). */
    static String sneak(ServerPlayer player, List<String> args) {
        boolean down = args.isEmpty() || !args.get(0).equals("off");
        player.m_20260_(down);
        net.minecraft.client.player.LocalPlayer local = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (local != null) local.m_20260_(down);
        return player.playerName() + (down ? " sneaks" : " stands");
    }

    /**
     * The creative tabs with their titles and entry counts, or one tab's entries, as the creative
     * screen builds them; "take n" puts a copy of entry n into the inventory, as picking it there does.
     */
    static String tabs(ServerPlayer player, List<String> args) {
        var registry = net.minecraft.core.registries.Registries.f_279569_;
        StringBuilder sb = new StringBuilder();
        if (args.isEmpty()) {
            for (ResourceLocation id : registry.getKeys()) {
                net.minecraft.world.item.CreativeModeTab tab = registry.getValue(id);
                if (sb.length() > 0) sb.append('\n');
                sb.append(id).append(": ").append(tab.title().getString()).append(" (icon ").append(describe(tab.icon()))
                        .append(", ").append(tab.displayItems().size()).append(tab.displayItems().size() == 1 ? " entry)" : " entries)");
            }
            return sb.length() == 0 ? "No creative tabs" : sb.toString();
        }
        ResourceLocation id = ResourceLocation.m_135820_(args.get(0));
        net.minecraft.world.item.CreativeModeTab tab = id == null ? null : registry.getValue(id);
        if (tab == null) return "No creative tab " + args.get(0);
        List<ItemStack> entries = tab.displayItems();
        if (args.size() >= 3 && args.get(1).equals("take")) {
            int n = Integer.parseInt(args.get(2));
            if (n < 1 || n > entries.size()) return id + " has no entry " + n;
            ItemStack taken = entries.get(n - 1).m_41777_();
            String what = describe(taken);
            if (!player.m_150109_().m_36054_(taken)) player.m_36176_(taken, false);
            return "Took " + what + " from " + id;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(i + 1).append(": ").append(describe(entries.get(i)));
        }
        return sb.length() == 0 ? id + " has no entries" : sb.toString();
    }

    /** The player puts the main-hand stack into the first free curio slot (as the curio screen does). */
    static String wear(ServerPlayer player) {
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (held.m_41619_()) return "Nothing in the main hand";
        var curios = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).resolve();
        if (curios.isEmpty()) return "No curio slots";
        net.minecraftforge.items.IItemHandlerModifiable slots = curios.get().getEquippedCurios();
        // Unlike the Curios screen, the stack goes into the first empty slot without a check that
        // the slot accepts that item.
        for (int i = 0; i < slots.getSlots(); i++) {
            if (!slots.getStackInSlot(i).m_41619_()) continue;
            slots.setStackInSlot(i, held);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            return "Wearing " + describe(held) + " in curio slot " + i;
        }
        return "Every curio slot is taken";
    }

    private static String describe(ItemStack stack) {
        String id = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        return stack.m_41788_() ? id + " \"" + stack.m_41786_().getString() + "\"" : id;
    }
}
