package com.example.myspellsaddon.features;

import com.example.myspellsaddon.item.ClassCoreItem;
import com.example.myspellsaddon.item.ClassCoreResource;
import com.example.myspellsaddon.network.BindClassCoreSpellPacket;
import com.example.myspellsaddon.network.CreateClassCoreItemPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.SetClassCoreConfigPacket;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Class cores: made, configured and bound by packets (a bind replaces what the slot holds); casting
 * from the held core pays its slot's resource.
 */
class ClassCoreTest {
    /**
     * Spell ids bound to slots 0 and 1 below and cast by id in the tests.
     */
    static final String FIRE = "myspellsaddon:hybrid_template_fire";
    static final String ICE = "myspellsaddon:hybrid_template_ice";

    private static StandInServer server;
    private static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
        player = server.player();
    }

    @AfterEach
    void heal() {
        // Runs after each test on the shared player, since tests spend health and one sets it to
        // 4.
        player.m_21153_(player.m_21233_());
    }

    /**
     * An operator makes a core (it lands in the selected hotbar slot), sets slot 0 to cost 4 health
     * with a 1 s cooldown and slot 1 to cost 4 from its own pool (max 10, 20 a second, depleting
     * as given), and binds FIRE and ICE to them.
     */
    private static ItemStack coreInHand(float depletePerSecond) {
        // Clearing the inventory and selecting slot 0 puts the new core where the main hand reads
        // it.
        player.m_150109_().f_35974_.replaceAll(s -> ItemStack.f_41583_);
        player.m_150109_().f_35977_ = 0;
        // 3 is the icon index, read back by getIconIndex.
        ModNetwork.CHANNEL.sendToServer(new CreateClassCoreItemPacket(3));
        int m = ClassCoreResource.MANA.ordinal();
        // The arrays hold one entry per slot, 0 to 3; only slots 0 and 1 are bound and cast.
        ModNetwork.CHANNEL.sendToServer(new SetClassCoreConfigPacket(InteractionHand.MAIN_HAND, 4,
                new int[]{ClassCoreResource.HEALTH.ordinal(), ClassCoreResource.CUSTOM_POOL.ordinal(), m, m},
                new float[]{4, -1, -1, -1}, new float[]{1, 0, 0, 0}, new String[]{"", "Rage", "", ""},
                new float[]{100, 10, 100, 100}, new float[]{0, 4, 0, 0}, new float[]{0, 20, 0, 0},
                new float[]{0, 0, 0, 0}, new float[]{0, depletePerSecond, 0, 0}, new int[]{-1, -1, -1, -1},
                new String[]{"", "", "", ""}, new int[]{1, 1, 1, 1}, 3));
        ModNetwork.CHANNEL.sendToServer(new BindClassCoreSpellPacket(InteractionHand.MAIN_HAND, 0, FIRE, 1, false));
        ModNetwork.CHANNEL.sendToServer(new BindClassCoreSpellPacket(InteractionHand.MAIN_HAND, 1, ICE, 1, false));
        // Read after the packets, since the core only exists once the create packet has run.
        return player.m_21120_(InteractionHand.MAIN_HAND);
    }

    @Test
    void castingFromAHeldCoreChargesItsSlot() {
        ItemStack core = coreInHand(0);
        assertInstanceOf(ClassCoreItem.class, core.m_41720_());
        assertEquals(3, ClassCoreItem.getIconIndex(core));
        assertEquals(ClassCoreResource.HEALTH, ClassCoreItem.getResourceForSlot(core, 0));
        // A 1 s cooldown is stored as 20 ticks.
        assertEquals(20, ClassCoreItem.getCooldownTicksForSlot(core, 0));

        // The pool starts empty, fills at 1 a tick up to its max, and each cast takes its cost.
        assertTrue(server.run("cast " + ICE).contains("was canceled"));
        // At 20 a second the pool gains 1 a tick, so 15 ticks reach the cap of 10 with room to
        // spare.
        server.run("tick 15");
        assertEquals(10f, ClassCoreItem.getPoolCurrentForSlot(core, 1));
        String cast = server.run("cast " + ICE);
        assertTrue(cast.startsWith("Cast "), cast);
        // 10 minus the cost of 4 leaves 6.
        assertEquals(6f, ClassCoreItem.getPoolCurrentForSlot(core, 1));

        float health = player.m_21223_();
        assertTrue(server.run("cast " + FIRE).startsWith("Cast "));
        assertEquals(health - 4, player.m_21223_());
        // The slot's cooldown holds the next cast back until it runs out.
        assertTrue(server.run("cast " + FIRE).contains("was canceled"));
        // 20 ticks is the 1 s cooldown.
        server.run("tick 20");
        assertTrue(server.run("cast " + FIRE).startsWith("Cast "));
        assertEquals(health - 8, player.m_21223_());
    }

    @Test
    void bindingAFilledSlotReplacesItsSpell() {
        ItemStack core = coreInHand(0);
        // Level 3 over the level 1 FIRE in slot 0 replaces it; the slot's spell now reads level 3.
        ModNetwork.CHANNEL.sendToServer(new BindClassCoreSpellPacket(InteractionHand.MAIN_HAND, 0, FIRE, 3, false));
        assertEquals(3, ISpellContainer.get(core).getSpellAtIndex(0).getLevel());
    }

    @Test
    void costsNeverTakeHealthOrAPoolBelowZero() {
        // Depletes 100 a second against a fill of 20 a second.
        ItemStack core = coreInHand(100);
        // 4 health left and a cost of 4 would kill: the cast is refused and nothing is paid.
        player.m_21153_(4);
        assertTrue(server.run("cast " + FIRE).contains("was canceled"));
        assertEquals(4f, player.m_21223_());

        // A pool that depletes faster than it fills stays at 0.
        ClassCoreItem.setPoolCurrentForSlot(core, 1, 2f);
        // The net loss is (100 - 20) / 20 = 4 a tick, more than the 2 set, so without a floor the
        // pool would go below 0.
        server.run("tick 2");
        assertEquals(0f, ClassCoreItem.getPoolCurrentForSlot(core, 1));
    }
}
