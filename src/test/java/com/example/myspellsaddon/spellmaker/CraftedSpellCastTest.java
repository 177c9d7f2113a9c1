/*
 * Casts spells bound to the Spell Maker template slots through the console and checks that the
 * crafted values, read from the held scroll or from the player's store, change what the hybrid
 * template does: nova radius, animation order, blade reach, floor blocks, and how projectiles
 * loaded with no values behave. Before each test the server is started and the player is put back
 * at the origin; most tests then build a scroll carrying the crafted values beside its bound slot
 * spell, spawn zombies at offsets from the player and run ticks, and cleanUp empties the hand and
 * removes those zombies. The last test checks the slot registry itself.
 */
package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModSpells;
import com.example.myspellsaddon.spells.GenericTemplateSpell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellAnimations;
import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A crafted spell cast from the console: the player holds a scroll bound to a template slot, and
 * the slot's GenericTemplateSpell runs the hybrid template with the scroll's crafted values.
 */
class CraftedSpellCastTest {
    private static final String SLOT = "myspellsaddon:hybrid_template_fire";

    private StandInServer server;
    private ServerPlayer player;
    /**
     * Every zombie made by summon, kept so cleanUp can remove them after each test.
     */
    private final List<LivingEntity> summoned = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
        player = server.player();
        // The mob positions in each test are picked relative to this point and these angles, so
        // they are set again before each test.
        player.m_6034_(0, 0, 0);
        player.m_146922_(0);
        player.m_146926_(0);
    }

    /** The server is shared with other tests: the hand is emptied and the mobs are removed. */
    @AfterEach
    void cleanUp() {
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        summoned.forEach(Entity::m_146870_);
    }

    /** A hybrid of one radial nova (a burst around the caster) with crafted damage and radius. */
    private static Map<String, String> novaValues() {
        Map<String, String> values = new HashMap<>();
        values.put("school", "irons_spellbooks:fire");
        values.put("activeComponents", "radial_nova#0");
        // A component's value keys are its entry in activeComponents, then two underscores, then
        // the value name.
        values.put("radial_nova#0__damage", "4");
        values.put("radial_nova#0__radius", "3");
        return values;
    }

    /** Puts a scroll of the slot spell carrying the crafted values in the player's main hand. */
    private void holdScroll(String slotId, Map<String, String> values) {
        ItemStack scroll = new ItemStack(SpellMakerTemplates.scrollItem());
        // The scroll first gets the slot spell at level 1, then the crafted values and the hybrid
        // template id are written onto it.
        ISpellContainer.createScrollContainer(SpellRegistry.getSpell(slotId), 1, scroll);
        CraftedSpellData.write(scroll, "hybrid", new ParamValues(values));
        player.m_21008_(InteractionHand.MAIN_HAND, scroll);
    }

    private LivingEntity summon(double x, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(server.level());
        zombie.m_6034_(x, 0, z);
        server.level().m_7967_(zombie);
        summoned.add(zombie);
        return zombie;
    }

    @Test
    void castCraftedSpellHurtsMobsWithinTheCraftedRadiusOnly() {
        holdScroll(SLOT, novaValues());
        // From the player at the origin, near is about 2.06 blocks away and far about 4.03, so
        // only near lies within the crafted radius of 3.
        LivingEntity near = summon(2.0, 0.5);
        // Inside the template's default radius (5) but outside the crafted one (3).
        LivingEntity far = summon(4.0, 0.5);
        float nearBefore = near.m_21223_();
        float farBefore = far.m_21223_();

        String out = server.run("cast " + SLOT);

        assertTrue(out.startsWith("Cast " + SLOT), out);
        assertTrue(near.m_21223_() < nearBefore, "the mob within the crafted radius was not hurt");
        assertEquals(farBefore, far.m_21223_(), "the crafted radius was not used");
        assertEquals(player.m_21233_(), player.m_21223_(), "the caster is never hit by its own nova");
    }

    @Test
    void withNoScrollHeldTheCastReadsThePlayersStoreForThatSlotOnly() {
        // A scroll of another slot lends its values to no other slot.
        holdScroll("myspellsaddon:hybrid_template_holy", novaValues());
        // The held scroll is for the holy slot and the stored values are for the ender slot, so
        // the lightning slot has neither; the mob, about 1.8 blocks away, lies inside the radius
        // of 3.
        CraftedSpellStore.save(player, "myspellsaddon:hybrid_template_ender", "hybrid", new ParamValues(novaValues()));
        LivingEntity mob = summon(1.0, -1.5);
        float before = mob.m_21223_();

        server.run("cast myspellsaddon:hybrid_template_lightning");
        assertEquals(before, mob.m_21223_(), "a slot with no crafted values ran a component");

        server.run("cast myspellsaddon:hybrid_template_ender");
        assertTrue(mob.m_21223_() < before, "the stored values were not used");
    }

    @Test
    void theCraftedAnimationStackPlaysOnTheClientInItsOrder() {
        Map<String, String> values = novaValues();
        values.put("castAnimationStack", "anim#0,anim#1");
        values.put("anim#0__animation", "slash");
        values.put("anim#1__animation", "stomp");
        values.put("anim#1__delayTicks", "5");
        values.put("anim#1__stopAtTick", "9");
        holdScroll("myspellsaddon:hybrid_template_blood", values);
        server.run("tick 1");
        LocalPlayer clientPlayer = Minecraft.m_91087_().f_91074_;

        server.run("cast myspellsaddon:hybrid_template_blood");
        // Right after the cast slash plays; 6 ticks later stomp's delay of 5 has passed; 6 more,
        // 12 in all, puts stomp's stop tick of 9 behind it and nothing plays.
        assertEquals(SpellAnimations.SLASH_ANIMATION.getForPlayer().get(), ClientSpellCastHelper.PLAYING.get(clientPlayer));
        server.run("tick 6");
        assertEquals(SpellAnimations.STOMP.getForPlayer().get(), ClientSpellCastHelper.PLAYING.get(clientPlayer));
        server.run("tick 6");
        assertFalse(ClientSpellCastHelper.PLAYING.containsKey(clientPlayer));
    }

    @Test
    void theEnergyBladeClosesToItsFinalLengthAndCutsOnlyAlongItsFlightLine() {
        Map<String, String> values = new HashMap<>();
        values.put("school", "irons_spellbooks:fire");
        values.put("activeComponents", "energy_blade#0");
        holdScroll("myspellsaddon:hybrid_template_evocation", values);
        // ahead sits straight along z from the origin; aside is 6 blocks off that line.
        LivingEntity ahead = summon(0.0, 24.5);
        // Far outside the 1.5-block blade, beside the flight line.
        LivingEntity aside = summon(6.0, 17.0);
        float aheadBefore = ahead.m_21223_();
        float asideBefore = aside.m_21223_();

        server.run("cast myspellsaddon:hybrid_template_evocation");
        // 45 ticks give the blade time to reach ahead at z 24.5.
        server.run("tick 45");

        assertTrue(ahead.m_21223_() < aheadBefore, "the blade missed the mob on its flight line");
        assertEquals(asideBefore, aside.m_21223_(), "the blade reached far beyond its final length");
    }

    /**
     * A crafted projectile loaded with the world is made by its type alone, so it never gets the
     * crafted values; it still flies, lands and ends without failing the tick.
     */
    @Test
    void craftedProjectilesLoadedWithoutTheirValuesFlyAndLand() {
        for (RegistryObject<? extends EntityType<? extends Projectile>> type : List.of(ModEntities.CRAFTED_COMPLEX_ROOT,
                ModEntities.CRAFTED_SLOT_REEL, ModEntities.CRAFTED_STARFALL)) {
            // Made from its type alone, as when loaded with the world, then given the player, a
            // position and a motion before it is added.
            Projectile loaded = type.get().m_20615_(server.level());
            loaded.m_5602_(player);
            loaded.m_6034_(0, 3, 6);
            loaded.m_20334_(0, 0.3, 0.5);
            server.level().m_7967_(loaded);

            String out = server.run("tick 80");

            // 80 ticks must pass with no error in the console output, and by then the projectile
            // must be gone.
            assertFalse(out.contains("Error"), type.getId() + ": " + out);
            assertFalse(loaded.m_6084_(), type.getId() + " is still alive");
        }
    }

    /** The ground blocks in a square around a point on the ground. */
    private Set<Block> groundAround(int x, int z, int half) {
        // Reads the layer at y = -1, under the player's feet at y = 0, over a square of side 2 *
        // half + 1: half 7 gives 15 by 15, 225 blocks.
        Set<Block> blocks = new HashSet<>();
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                blocks.add(server.level().m_8055_(new BlockPos(x + dx, -1, z + dz)).m_60734_());
            }
        }
        return blocks;
    }

    @Test
    void overlappingFloorsTakeNoBlockFromEachOtherAndLeaveTheGroundAsItWas() {
        Map<String, String> values = new HashMap<>();
        values.put("school", "irons_spellbooks:nature");
        values.put("activeComponents", "molten_floor#0,slick_ice_floor#1");
        // The ice patch starts later over the same spot, and reaches farther.
        values.put("slick_ice_floor#1__delayTicks", "6");
        values.put("slick_ice_floor#1__radius", "6");
        holdScroll("myspellsaddon:hybrid_template_nature", values);

        server.run("cast myspellsaddon:hybrid_template_nature");
        server.run("tick 30");
        // After 30 ticks the 15-block square around (0, 16), wide enough for the radius of 6, must
        // hold both expected floor blocks at once.
        Set<Block> grown = groundAround(0, 16, 7);
        assertTrue(grown.contains(Blocks.f_50450_) && grown.contains(Blocks.f_50568_), grown.toString());

        server.run("tick 300");
        // 300 ticks later the whole square is back to a single kind of block, the ground as it was
        // before the cast.
        assertEquals(Set.of(Blocks.f_50069_), groundAround(0, 16, 7));
    }

    @Test
    void everySchoolGetsItsOwnPlainAndHoldSlots() {
        Set<String> ids = new HashSet<>();
        for (RegistryObject<AbstractSpell> slot : ModSpells.SPELL_MAKER_TEMPLATE_SPELLS) {
            AbstractSpell spell = slot.get();
            assertTrue(spell instanceof GenericTemplateSpell);
            // A repeated id would mean two slots share one registry entry, so add must return true
            // for each.
            assertTrue(ids.add(spell.getSpellId()), "two slots share " + spell.getSpellId());
            assertEquals(spell, SpellRegistry.getSpell(spell.getSpellId()));
            // An id with _template_hold_ must be continuous and any other must not.
            assertEquals(spell.getSpellId().contains("_template_hold_"), spell.getCastType() == CastType.CONTINUOUS,
                    spell.getSpellId());
        }
        // Each school gets exactly 100 slots; the _v49 id and the hold id checked below are two of
        // them.
        assertEquals(SchoolIds.ALL.length * 100, ids.size());
        for (String school : SchoolIds.ALL) {
            String suffix = SchoolIds.suffix(school);
            assertTrue(ids.contains("myspellsaddon:hybrid_template_" + suffix + "_v49"), school);
            assertTrue(ids.contains("myspellsaddon:hybrid_template_hold_" + suffix), school);
        }
        // Two schools with the same path in different namespaces must get different suffixes, or
        // their slot ids would clash.
        assertFalse(SchoolIds.suffix("irons_spellbooks:fire").equals(SchoolIds.suffix("othermod:fire")));
    }
}
