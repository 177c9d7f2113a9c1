package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.GasGrenadeProjectile;
import com.example.myspellsaddon.registry.ModMobEffects;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A grenade cast from the console lands by a summoned mob and gases it; then the rules the
 * grenades share: the level sets the reach, the thrower is spared, effects end on time, frostbite
 * slows only while it lasts.
 */
class GrenadeSpellTest {
    /** Each rule test throws this far along z from the origin, away from the other tests' casts. */
    private static double nextZ = 3000;

    private static StandInServer server;
    private static ServerLevel level;
    /** What a test added; it leaves the shared level when the test ends. */
    private final List<Entity> added = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
        level = server.level();
    }

    @AfterEach
    void removeWhatWasAdded() {
        added.forEach(Entity::m_146870_);
    }

    /** A caster at a fresh spot, looking straight down. */
    private ServerPlayer casterLookingDown(String name) {
        nextZ += 100;
        ServerPlayer caster = new ServerPlayer(level, name);
        caster.m_7678_(0, 0, nextZ, 0f, 90f);
        level.m_7967_(caster);
        added.add(caster);
        return caster;
    }

    private Zombie zombieAt(double x, double z) {
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        zombie.m_7678_(x, 0, z, 0f, 0f);
        level.m_7967_(zombie);
        added.add(zombie);
        return zombie;
    }

    /** A zombie with 200 health, which lives through a blast and a whole effect. */
    private Zombie sturdyZombieAt(double x, double z) {
        Zombie zombie = zombieAt(x, z);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(200);
        zombie.m_21153_(200);
        return zombie;
    }

    /** Ticks until no gas grenade is left in flight near the entity (at most a number of ticks). */
    private static void tickUntilLanded(Entity near, int maxTicks) {
        for (int i = 0; i < maxTicks && !level.m_45976_(GasGrenadeProjectile.class,
                near.m_20191_().m_82400_(30)).isEmpty(); i++) {
            server.tick();
        }
    }

    private static void throwGasDown(ServerPlayer caster, int spellLevel) {
        MagicData magic = MagicData.getPlayerMagicData(caster);
        new GasGrenadeSpell().onCast(level, spellLevel, caster, CastSource.SPELLBOOK, magic);
        tickUntilLanded(caster, 20);
    }

    @Test
    void castGrenadeLandsByASummonedMobAndGasesIt() {
        ServerPlayer player = server.player();
        player.m_7678_(0, 0, 0, 0f, 0f);
        String summoned = server.run("summon zombie 0 0 5");
        assertTrue(summoned.startsWith("Summoned"), summoned);
        Zombie zombie = level.m_45976_(Zombie.class, player.m_20191_().m_82400_(8)).get(0);
        added.add(zombie);

        String cast = server.run("cast gas_grenade 1");
        assertFalse(cast.startsWith("Cannot") || cast.startsWith("Unknown"), cast);
        tickUntilLanded(zombie, 40);
        assertNotNull(zombie.m_21124_(ModMobEffects.GAS.get()), server.run("entities"));
        server.run("tick 20");
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the gas hurts while it lasts");
        assertTrue(server.run("entities").contains("myspellsaddon:gas"));
    }

    @Test
    void higherLevelGasReachesFarther() {
        ServerPlayer low = casterLookingDown("LowLevel");
        Zombie lowTarget = zombieAt(4.5, low.m_20189_());
        throwGasDown(low, 1);
        ServerPlayer high = casterLookingDown("HighLevel");
        Zombie highTarget = zombieAt(4.5, high.m_20189_());
        throwGasDown(high, 5);

        assertNull(lowTarget.m_21124_(ModMobEffects.GAS.get()), "level 1 reaches 3.5 blocks");
        assertNotNull(highTarget.m_21124_(ModMobEffects.GAS.get()), "level 5 reaches 5.5 blocks");
    }

    @Test
    void throwerInsideTheCloudIsSparedWhileTheMobBesideIsNot() {
        ServerPlayer caster = casterLookingDown("Thrower");
        Zombie beside = zombieAt(1.5, caster.m_20189_());
        throwGasDown(caster, 1);

        assertNotNull(beside.m_21124_(ModMobEffects.GAS.get()));
        assertNull(caster.m_21124_(ModMobEffects.GAS.get()));
        assertEquals(caster.m_21233_(), caster.m_21223_());
    }

    @Test
    void gasEndsWhenItsTimeRunsOutAndStopsHurting() {
        ServerPlayer caster = casterLookingDown("Timer");
        Zombie target = sturdyZombieAt(1.5, caster.m_20189_());
        throwGasDown(caster, 1);
        int left = target.m_21124_(ModMobEffects.GAS.get()).m_19557_();

        for (int i = 0; i < left; i++) server.tick();
        assertNull(target.m_21124_(ModMobEffects.GAS.get()));
        float afterGas = target.m_21223_();
        assertTrue(afterGas < 200);
        server.run("tick 40");
        assertEquals(afterGas, target.m_21223_());
    }

    @Test
    void cryoFrostbiteSlowsWhileItLastsAndNotAfter() {
        ServerPlayer caster = casterLookingDown("Cryo");
        Zombie target = sturdyZombieAt(1.5, caster.m_20189_());
        double speed = target.m_21133_(Attributes.f_22279_);
        new CryoGrenadeSpell().onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
        for (int i = 0; i < 20 && target.m_21124_(ModMobEffects.FROSTBITE.get()) == null; i++) server.tick();
        int left = target.m_21124_(ModMobEffects.FROSTBITE.get()).m_19557_();
        assertTrue(target.m_21133_(Attributes.f_22279_) < speed, "frostbite slows");

        for (int i = 0; i < left; i++) server.tick();
        assertNull(target.m_21124_(ModMobEffects.FROSTBITE.get()));
        assertEquals(speed, target.m_21133_(Attributes.f_22279_));
    }

    @Test
    void throwerBesideAVisualBlastIsSparedAndTheMobTakesTheGrenadeDamageOnce() {
        // Level 1 damage (the mirror grenade blasts twice) of grenades whose explosion only shows and
        // sounds; the thrower is left out.
        Map<AbstractSpell, Float> damage = Map.of(new GravityWellGrenadeSpell(), 30f, new BouncingGrenadeSpell(), 15f,
                new LongbowGrenadeSpell(), 18f, new SplitterGrenadeSpell(), 50f, new MirrorGrenadeSpell(), 160f);
        List<AbstractSpell> alsoSparing = List.of(new HammerTimeSpell(), new MirvGrenadeSpell(), new CryoGrenadeSpell());
        for (AbstractSpell grenade : Stream.concat(damage.keySet().stream(), alsoSparing.stream()).toList()) {
            ServerPlayer caster = casterLookingDown("Beside");
            Zombie beside = sturdyZombieAt(1.5, caster.m_20189_());
            grenade.onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
            server.run("tick 100");
            String name = grenade.getClass().getSimpleName();
            assertEquals(caster.m_21233_(), caster.m_21223_(), name);
            if (damage.containsKey(grenade)) assertEquals(200 - damage.get(grenade), beside.m_21223_(), name);
        }
    }
}
