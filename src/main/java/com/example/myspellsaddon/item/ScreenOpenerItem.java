package com.example.myspellsaddon.item;

import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * A workstation item (the Spell Maker, the Class Core Maker, the Class Core Bench): using it opens
 * its screen on the client. The screen is given as a client-only action, so a dedicated server
 * never loads the screen class.
 */
public class ScreenOpenerItem extends Item {
    /**
     * The action comes through a supplier, so the lambda that names the screen class is only built
     * when DistExecutor runs it on the client.
     */
    private final Supplier<Runnable> openScreen;

    public ScreenOpenerItem(Item.Properties properties, Supplier<Runnable> openScreen) {
        super(properties);
        this.openScreen = openScreen;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the client side of the use opens the screen; the server side just agrees to it.
        if (level.m_5776_()) DistExecutor.unsafeRunWhenOn(Dist.CLIENT, openScreen);
        // The second argument is true only on the client, so the two sides report different
        // results for the same use.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
