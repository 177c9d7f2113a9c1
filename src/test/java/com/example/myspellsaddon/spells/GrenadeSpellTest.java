/*
 * Drives grenade spells inside one StandInServer level that is started once for the whole class,
 * then ticks the server and reads effects, health and attributes off zombies and casters. Apart
 * from the console test, each case gets its caster from casterLookingDown, which first moves nextZ
 * on by 100. It puts zombies 1.5 to 9.5 along x from that caster and calls a spell's onCast with
 * the caster's MagicData. It then waits with the bounded tickUntilLanded loop or with "tick"
 * console runs. Entities a test builds itself go into added and are removed afterwards. Entities
 * the spells spawn stay behind, and only the spacing along z keeps them clear of later cases.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.CraftedZoneProjectile;
import com.example.myspellsaddon.entity.GasGrenadeProjectile;
import com.example.myspellsaddon.entity.HomingGrenadeProjectile;
import com.example.myspellsaddon.entity.PiranhaSubProjectile;
import com.example.myspellsaddon.entity.SquallGrenadeProjectile;
import com.example.myspellsaddon.entity.TripmineGrenadeProjectile;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModMobEffects;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellCastContext;
import com.example.myspellsaddon.spellmaker.templates.SquallSpellTemplate;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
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
 * slows only while it lasts; and the smoke wall stands for its duration.
 */
class GrenadeSpellTest {
    /** Each rule test throws this far along z from the origin, away from the other tests' casts. */
    private static double nextZ = 3000;

    /**
     * Both fields are static and set once in start(), so every test shares this server and its
     * level. Whatever one test leaves in the world is still there for the next, which is why each
     * cast gets its own z.
     */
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
        // Only entities listed in added are removed here. Grenades, clouds and zones that the
        // spells spawn themselves are not in the list and stay in the shared level.
        added.forEach(Entity::m_146870_);
    }

    /** A caster at a fresh spot, looking straight down. */
    private ServerPlayer casterLookingDown(String name) {
        // nextZ is moved on before it is used, so the first caster gets z 3100 and each later
        // caster 100 more. A gap of 100 is well beyond the 30-block search in tickUntilLanded and
        // the 5.5-block gas reach checked below, so one case's grenades and clouds are not seen by
        // another case.
        nextZ += 100;
        ServerPlayer caster = new ServerPlayer(level, name);
        caster.m_7678_(0, 0, nextZ, 0f, 90f);
        level.m_7967_(caster);
        // Each call makes a new ServerPlayer with the given name, unlike the console test, which
        // reuses server.player(). Recording it here lets the after-each hook remove it.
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
        // Both calls are given 200, and every damage assertion in this class counts from that
        // figure as 200 minus the health left. For example, the splitter grenade's 50 leaves 150.
        // A zombie that started from any other value would throw off every expected number.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(200);
        zombie.m_21153_(200);
        return zombie;
    }

    /** Ticks until no gas grenade is left in flight near the entity (at most a number of ticks). */
    private static void tickUntilLanded(Entity near, int maxTicks) {
        // The condition is checked before each tick. If no GasGrenadeProjectile is within the area
        // the 30 argument grows around near, the loop exits at once without ticking, so a cast
        // that threw nothing, or a grenade of another class, is not waited for. maxTicks caps the
        // wait if a grenade never lands.
        for (int i = 0; i < maxTicks && !level.m_45976_(GasGrenadeProjectile.class,
                near.m_20191_().m_82400_(30)).isEmpty(); i++) {
            server.tick();
        }
    }

    private static void throwGasDown(ServerPlayer caster, int spellLevel) {
        MagicData magic = MagicData.getPlayerMagicData(caster);
        new GasGrenadeSpell().onCast(level, spellLevel, caster, CastSource.SPELLBOOK, magic);
        // The wait is centred on the caster, not on a target, and lasts at most 20 ticks, so every
        // test that calls this assumes the grenade lands within that time.
        tickUntilLanded(caster, 20);
    }

    @Test
    void castGrenadeLandsByASummonedMobAndGasesIt() {
        ServerPlayer player = server.player();
        player.m_7678_(0, 0, 0, 0f, 0f);
        String summoned = server.run("summon zombie 0 0 5");
        assertTrue(summoned.startsWith("Summoned"), summoned);
        // get(0) takes the first zombie within 8 of the player. This works only while the console
        // summon is the sole zombie there; the rule tests cast 3100 or more along z, far from this
        // spot.
        Zombie zombie = level.m_45976_(Zombie.class, player.m_20191_().m_82400_(8)).get(0);
        // The zombie is added by hand because the console created it, not zombieAt.
        added.add(zombie);

        String cast = server.run("cast gas_grenade 1");
        // The check fails on either rejection prefix instead of expecting a particular success
        // text.
        assertFalse(cast.startsWith("Cannot") || cast.startsWith("Unknown"), cast);
        tickUntilLanded(zombie, 40);
        // The entities listing is passed as the failure message, so a miss shows what was in the
        // level at that moment.
        assertNotNull(zombie.m_21124_(ModMobEffects.GAS.get()), server.run("entities"));
        server.run("tick 20");
        // After 20 more ticks under the effect the zombie must be below its maximum, which shows
        // the gas does damage and is not only applied.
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

        // Both throws finish before either assertion runs. At x 4.5 the target lies between the
        // two reaches given in the messages, 3.5 at level 1 and 5.5 at level 5, which is half a
        // block more reach per level (3.5 + 4 × 0.5 = 5.5).
        assertNull(lowTarget.m_21124_(ModMobEffects.GAS.get()), "level 1 reaches 3.5 blocks");
        assertNotNull(highTarget.m_21124_(ModMobEffects.GAS.get()), "level 5 reaches 5.5 blocks");
    }

    @Test
    void throwerInsideTheCloudIsSparedWhileTheMobBesideIsNot() {
        ServerPlayer caster = casterLookingDown("Thrower");
        Zombie beside = zombieAt(1.5, caster.m_20189_());
        throwGasDown(caster, 1);

        // The zombie 1.5 away is well inside level 1's 3.5-block reach, so its effect shows the
        // cloud worked. The caster's health equal to its maximum then shows the caster took no
        // damage at all, not just no effect.
        assertNotNull(beside.m_21124_(ModMobEffects.GAS.get()));
        assertNull(caster.m_21124_(ModMobEffects.GAS.get()));
        assertEquals(caster.m_21233_(), caster.m_21223_());
    }

    @Test
    void gasEndsWhenItsTimeRunsOutAndStopsHurting() {
        ServerPlayer caster = casterLookingDown("Timer");
        Zombie target = sturdyZombieAt(1.5, caster.m_20189_());
        throwGasDown(caster, 1);
        // left is read from the effect instance right after landing, and the loop ticks exactly
        // that many times, so the null check tests that the effect ends within its own count.
        int left = target.m_21124_(ModMobEffects.GAS.get()).m_19557_();

        for (int i = 0; i < left; i++) server.tick();
        assertNull(target.m_21124_(ModMobEffects.GAS.get()));
        float afterGas = target.m_21223_();
        // A value below 200 shows the gas hurt the sturdy zombie before it ended. The next 40
        // ticks must leave that value unchanged, so no damage outlives the effect.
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
        // Frostbite is polled in its own loop of up to 20 ticks because tickUntilLanded only
        // watches GasGrenadeProjectile.
        for (int i = 0; i < 20 && target.m_21124_(ModMobEffects.FROSTBITE.get()) == null; i++) server.tick();
        int left = target.m_21124_(ModMobEffects.FROSTBITE.get()).m_19557_();
        assertTrue(target.m_21133_(Attributes.f_22279_) < speed, "frostbite slows");

        for (int i = 0; i < left; i++) server.tick();
        assertNull(target.m_21124_(ModMobEffects.FROSTBITE.get()));
        // The speed must equal the value read before the cast exactly, so any slowdown left over
        // after the effect ends, however small, fails here.
        assertEquals(speed, target.m_21133_(Attributes.f_22279_));
    }

    @Test
    void throwerBesideAVisualBlastIsSparedAndTheMobTakesTheGrenadeDamageOnce() {
        // Level 1 damage (the mirror grenade blasts twice) of grenades whose explosion only shows and
        // sounds; the thrower is left out.
        Map<AbstractSpell, Float> damage = Map.of(new GravityWellGrenadeSpell(), 30f, new BouncingGrenadeSpell(), 15f,
                new LongbowGrenadeSpell(), 18f, new SplitterGrenadeSpell(), 50f, new MirrorGrenadeSpell(), 160f);
        // These three face only the caster-health check, since they have no damage figure in the
        // map.
        List<AbstractSpell> alsoSparing = List.of(new HammerTimeSpell(), new MirvGrenadeSpell(), new CryoGrenadeSpell());
        // Map.of gives no fixed iteration order, so each grenade gets a fresh caster and zombie of
        // its own and does not depend on which grenade ran before it.
        for (AbstractSpell grenade : Stream.concat(damage.keySet().stream(), alsoSparing.stream()).toList()) {
            ServerPlayer caster = casterLookingDown("Beside");
            Zombie beside = sturdyZombieAt(1.5, caster.m_20189_());
            grenade.onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
            // 100 ticks per grenade lets its blast or blasts finish before any health is read.
            server.run("tick 100");
            String name = grenade.getClass().getSimpleName();
            assertEquals(caster.m_21233_(), caster.m_21223_(), name);
            // Expected health is 200 minus the map's figure; for example, the mirror grenade's two
            // blasts leave 200 - 160 = 40.
            if (damage.containsKey(grenade)) assertEquals(200 - damage.get(grenade), beside.m_21223_(), name);
        }
    }

    /** A homing grenade dropped beside a sturdy zombie, out of the thrower's reach; returns the health it took. */
    private float homingBlastLoss(String name, float damage) {
        ServerPlayer caster = casterLookingDown(name);
        Zombie target = sturdyZombieAt(9.5, caster.m_20189_());
        // The grenade is built and placed by hand rather than through a spell, so setDamage is the
        // only thing that differs between the two calls in the test below.
        HomingGrenadeProjectile grenade = new HomingGrenadeProjectile(level, caster);
        grenade.setDamage(damage);
        grenade.m_6034_(8, 1.0, caster.m_20189_());
        grenade.m_20334_(0, -0.5, 0);
        level.m_7967_(grenade);
        added.add(grenade);
        server.run("tick 20");
        // The helper returns the health lost, not the health left, so two runs can be subtracted
        // from each other.
        return 200 - target.m_21223_();
    }

    @Test
    void hitsRightAfterAnotherHitStillLand() {
        // Both runs use the same layout, so whatever the blast itself deals cancels out in the
        // difference and only the set damage remains: 20 - 14 = 6.
        assertEquals(6.0f, homingBlastLoss("HomingHigh", 20.0f) - homingBlastLoss("HomingLow", 14.0f),
                "the grenade's own damage comes on top of its blast");

        ServerPlayer caster = casterLookingDown("Squall");
        Zombie inSquall = sturdyZombieAt(1.5, caster.m_20189_());
        new SquallGrenadeSpell().onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
        server.run("tick 120");
        // 200 - 24 × 2 = 152: twenty-four hits of 2 must all land within the 120 ticks.
        assertEquals(200 - 24 * 2.0f, inSquall.m_21223_(), "every squall hit, four ticks apart, lands");

        ServerPlayer thrower = casterLookingDown("Piranha");
        Zombie bitten = sturdyZombieAt(1.5, thrower.m_20189_());
        PiranhaSubProjectile piranha = new PiranhaSubProjectile(level, thrower);
        piranha.m_6034_(1.5, 3, thrower.m_20189_() + 2);
        piranha.m_20334_(0, 0.15, 0);
        piranha.setHomingTarget(bitten);
        level.m_7967_(piranha);
        added.add(piranha);
        // The server ticks until the sub-projectile reports itself removed, capped at 200 ticks so
        // a piranha that never hits cannot stall the test.
        for (int i = 0; i < 200 && !piranha.m_213877_(); i++) server.tick();
        // 6 × 6 + 7 = 43 leaves the zombie at 157; this holds only if the last bite and the burst
        // that comes in the same tick both count.
        assertEquals(200 - (6 * 6.0f + 7.0f), bitten.m_21223_(), "six bites, then the whole burst in the same tick");
    }

    @Test
    void landedSquallZonesStayOnTheGroundWhileTheyLinger() {
        ServerPlayer caster = casterLookingDown("Zones");
        new SquallGrenadeSpell().onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
        SquallSpellTemplate template = new SquallSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(template);
        // The template is cast through SpellCastContext.run with its default values, so one zone
        // comes from the grenade spell and one from the spell-maker template.
        SpellCastContext.run(values, () -> template.cast(level, caster, values));
        server.run("tick 90");

        List<Entity> zones = level.m_6443_(Entity.class, caster.m_20191_().m_82377_(5, 200, 5),
                e -> e instanceof SquallGrenadeProjectile || e instanceof CraftedZoneProjectile);
        // Exactly two zones must be in the box grown by 5, 200 and 5 around the caster, one per
        // cast. Each must sit within 0.5 of height 0 after 90 ticks.
        assertEquals(2, zones.size());
        zones.forEach(zone -> assertEquals(0.0, zone.m_20186_(), 0.5, zone.getClass().getSimpleName()));
    }

    @Test
    void aSmokeWallBlindsWhoWalksInWhileItStandsAndNoOneAfter() {
        ServerPlayer caster = casterLookingDown("Smoke");
        new SmokeWallSpell().onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
        server.run("tick 60");
        // Timeline: the first zombie appears at tick 60 and is checked at tick 80. The second
        // appears at tick 180 and is checked at tick 200, past the eight seconds (160 ticks) the
        // message gives the level 1 wall.
        Zombie walksIn = zombieAt(0, caster.m_20189_() + 3);
        server.run("tick 20");
        assertNotNull(walksIn.m_21124_(MobEffects.f_19610_), "the wall still blinds three seconds on");

        server.run("tick 100");
        Zombie later = zombieAt(0, caster.m_20189_() + 3);
        server.run("tick 20");
        assertNull(later.m_21124_(MobEffects.f_19610_), "the level 1 wall is gone after eight seconds");
    }

    @Test
    void armedTripmineStillGoesOffAfterItIsSavedAndLoaded() {
        ServerPlayer caster = casterLookingDown("Tripmine");
        new TripmineGrenadeSpell().onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
        server.run("tick 20");
        TripmineGrenadeProjectile mine = level.m_45976_(TripmineGrenadeProjectile.class,
                caster.m_20191_().m_82400_(5)).get(0);
        CompoundTag saved = mine.m_20240_(new CompoundTag());
        // The tag is written before the original mine is discarded, so only the reloaded copy can
        // be what goes off.
        mine.m_146870_();

        TripmineGrenadeProjectile reloaded = new TripmineGrenadeProjectile(ModEntities.TRIPMINE_GRENADE.get(), level);
        reloaded.m_20258_(saved);
        level.m_7967_(reloaded);
        added.add(reloaded);
        Zombie intruder = sturdyZombieAt(1.5, caster.m_20189_());
        // One tick only, so the reloaded mine has to trigger straight away for both assertions to
        // hold.
        server.tick();

        assertTrue(reloaded.m_213877_(), "the mine is still armed and goes off");
        assertTrue(intruder.m_21223_() < 200);
    }
}
