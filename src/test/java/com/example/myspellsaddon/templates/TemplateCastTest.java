/*
 * Casts each registered spell-maker template in its own patch of one shared level and checks that
 * the scene changes, then pins down particular behaviours: ring hit geometry, protected summons,
 * quill retaliation, blink and grapple stopping points, dash endings, train damage and raised
 * constellation lines. start() opens the server once and registers two join listeners, one that
 * cancels flagged entities and one that records every accepted join into joins. Each cast gets its
 * own origin, a multiple of SPACING apart, so the NEAR filters in particlesNear, soundsNear,
 * entitiesNear and joinsNear see only that cast. sceneState folds those counts, the states of
 * chosen entities and a block grid into one string, which is compared before and after a cast.
 */
package com.example.myspellsaddon.templates;

import com.example.myspellsaddon.entity.ai.SummonSpawnProtection;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.templates.BlinkSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.BlinkStrikeSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ConstellationCrabSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ConstellationPhoenixSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ConstellationRamSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ConstellationScorpionSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ConstellationTurtleSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ConstellationWolfSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.CrossBladeSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.GapCloserSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.GhostTrainSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.GrappleSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.PorcupineQuillsSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.RetreatStrikeSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.TorusRingSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.TriadDashSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.WhirlwindRushSpellTemplate;
import com.example.myspellsaddon.spells.GenericTemplateSpell;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every registered spell-maker template, cast once through its GenericTemplateSpell with its
 * default values, and the rules the shapes and summons rest on.
 */
class TemplateCastTest {
    /** Each template is cast this far along x from the previous one, so effects never mix. */
    private static final double SPACING = 600;
    /** Effects within this distance of a cast count as that cast's. */
    private static final double NEAR = 200;
    /** Persistent-data flag that makes the test's spawn rule turn an entity away. */
    private static final String BLOCKED = "templatetest_blocked";

    /**
     * Shared by every test and advanced only by explicit tick() calls, so each test decides how
     * many ticks its cast gets.
     */
    private static StandInServer server;
    private static ServerLevel level;
    /** Where entities joined the level, in order. */
    private static final List<Vec3> joins = new ArrayList<>();

    /**
     * Runs once for the class, so the listeners and the joins list last across all tests; only
     * distance from an origin keeps one test's joins apart from another's.
     */
    @BeforeAll
    static void start() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
        level = server.level();
        // A spawn rule such as another mod's: it turns away every entity carrying the flag.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class, e -> {
            // Cancelling here stops the entity from being added, so a plain add call then returns
            // false, which the summon test relies on.
            if (e.getEntity().getPersistentData().m_128471_(BLOCKED)) e.setCanceled(true);
        });
        // Registered at LOWEST with receiveCanceled false, so a join the blocking rule cancelled
        // never reaches this recorder and only entities that actually joined are listed.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, EntityJoinLevelEvent.class,
                e -> joins.add(e.getEntity().m_20182_()));
    }

    /**
     * Angles are given as 0 and 0; the tests treat +z as ahead of such a caster, placing walls,
     * roofs and targets at positive z offsets.
     */
    private static ServerPlayer casterAt(String name, Vec3 at) {
        ServerPlayer caster = new ServerPlayer(level, name);
        caster.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0f, 0f);
        level.m_7967_(caster);
        return caster;
    }

    /**
     * Yaw 180 is the opposite of the caster's yaw 0, turning the zombie back toward a caster
     * standing at lower z.
     */
    private static Zombie zombieAt(Vec3 at) {
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        zombie.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 180f, 0f);
        // A standing target: without its AI it only moves when something moves it.
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        return zombie;
    }

    private static long particlesNear(Vec3 at) {
        return level.particles().stream().filter(r -> r.pos().m_82554_(at) < NEAR).count();
    }

    private static long soundsNear(Vec3 at) {
        return level.sounds().stream().filter(r -> r.pos().m_82554_(at) < NEAR).count();
    }

    private static List<Entity> entitiesNear(Vec3 at) {
        return level.entities().stream().filter(e -> e.m_20182_().m_82554_(at) < NEAR).toList();
    }

    /**
     * Counts every join ever recorded near the point, including the scene's own setup joins, so
     * only a rise after the snapshot marks a cast's new entities.
     */
    private static long joinsNear(Vec3 at) {
        return joins.stream().filter(p -> p.m_82554_(at) < NEAR).count();
    }

    /** Where an entity is, for a living one its health and effects, for a player its items. */
    private static String state(Entity e) {
        String where = e.m_20182_().toString();
        if (e instanceof Player player) where += " " + player.m_150109_().f_35974_;
        // Entities that are not living, such as the dropped item, contribute only their position.
        return e instanceof LivingEntity living
                ? where + " " + living.m_21223_() + " " + living.m_21220_().size() : where;
    }

    /** Everything a cast near {@code origin} can be seen to change. */
    private static String sceneState(Vec3 origin, List<Entity> present) {
        // Counts come first, then one state per entity captured before the cast, then the grid;
        // only string equality is used, so the order matters just for consistency between
        // snapshots.
        StringBuilder out = new StringBuilder();
        out.append(particlesNear(origin)).append(' ').append(soundsNear(origin)).append(' ')
                .append(joinsNear(origin)).append(' ').append(entitiesNear(origin).size());
        for (Entity e : present) out.append('|').append(state(e));
        // The grid spans x -8..8, y 0..6 and z -4..12 from the origin's block, 17 by 7 by 17 =
        // 2023 characters, reaching further forward (+z) than back because casts aim ahead.
        BlockPos base = BlockPos.m_274561_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        for (int x = -8; x <= 8; x++) {
            for (int y = 0; y <= 6; y++) {
                for (int z = -4; z <= 12; z++) out.append(level.m_8055_(base.m_7918_(x, y, z)).m_60795_() ? '.' : '#');
            }
        }
        return out.toString();
    }

    /** Templates whose effect answers something a quiet scene does not offer. */
    private static final Map<String, String> NEEDS_MORE = Map.of(
            "counterspell", "catches projectiles flying at the caster",
            "bridge_walker", "bridges drops, and the flat ground has none",
            "hybrid", "runs the components it is given, and by default it is given none");

    /**
     * Template i is cast at x = (i + 1) * SPACING, so i = 0 sits at 600 and i = 1 at 1200;
     * positive x on the z = 0 line is left to this test, while the others use negative x or z = 8
     * * SPACING.
     */
    @Test
    void everyTemplateCastsWithItsDefaultsAndDoesSomething() {
        List<String> failures = new ArrayList<>();
        List<SpellMakerTemplate> all = SpellMakerTemplates.all();
        for (int i = 0; i < all.size(); i++) {
            SpellMakerTemplate template = all.get(i);
            Vec3 origin = new Vec3((i + 1) * SPACING, 0, 0);
            ServerPlayer caster = casterAt("Caster" + i, origin);
            // The scene, inside every template's default reach: an enemy ahead under a roof, one
            // standing in water, a bat in the air, and an item lying at the caster's feet. One tick
            // lets them settle.
            zombieAt(origin.m_82520_(0, 0, 4));
            // The block one step above the first zombie's spot at y 5 is the roof named in the
            // comment above.
            level.m_46597_(BlockPos.m_274561_(origin.f_82479_, 5, origin.f_82481_ + 4), Blocks.f_50069_.m_49966_());
            zombieAt(origin.m_82520_(1.5, 0, 5.5));
            level.m_46597_(BlockPos.m_274561_(origin.f_82479_ + 1.5, 0, origin.f_82481_ + 5.5), Blocks.f_49990_.m_49966_());
            Mob bat = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "bat")).m_20615_(level);
            bat.m_7678_(origin.f_82479_ - 1, 3, origin.f_82481_ + 6, 0f, 0f);
            bat.m_21557_(true);
            bat.m_20242_(true);
            level.m_7967_(bat);
            level.m_7967_(new ItemEntity(level, origin.f_82479_ + 1, 0, origin.f_82481_ + 1, new ItemStack(Items.f_42452_)));
            // The tick lets placed entities settle before the snapshot, so their settling is not
            // mistaken for the cast's effect.
            server.tick();
            // Fixed before the cast, so state() follows exactly these entities; anything the cast
            // spawns shows only through the counts.
            List<Entity> present = entitiesNear(origin);
            String before = sceneState(origin, present);
            try {
                // Cast at level 1 with the given school id, through the same entry point a
                // spellbook uses.
                new GenericTemplateSpell(template, "irons_spellbooks:fire")
                        .onCast(level, 1, caster, CastSource.SPELLBOOK, MagicData.getPlayerMagicData(caster));
                // Most casts show at once; a few only at the end of a longer window.
                boolean effect = false;
                // Up to 300 ticks, with a check only at t = 40, 60, ..., 280 (13 checks); the loop
                // stops at the first check that differs, and a change that appears and reverts
                // between two checks is not seen.
                for (int t = 0; t < 300 && !effect; t++) {
                    server.tick();
                    effect = t >= 40 && t % 20 == 0 && !sceneState(origin, present).equals(before);
                }
                // Templates listed in NEEDS_MORE are still cast, so an exception from them is
                // still reported; only their lack of a visible change is excused.
                if (!effect && !NEEDS_MORE.containsKey(template.id())) failures.add(template.id() + ": no effect");
            } catch (Throwable e) {
                failures.add(template.id() + ": " + e);
            } finally {
                // Removes the caster, the scene and anything spawned near the origin; placed
                // blocks stay, which is harmless because the next origin is 600 away.
                for (Entity e : entitiesNear(origin)) e.m_146870_();
            }
        }
        // Guards against an empty or partly filled registry, which would otherwise pass with no
        // failures.
        assertTrue(all.size() > 750, "only " + all.size() + " templates registered");
        assertTrue(failures.isEmpty(), failures.size() + " templates failed: " + failures);
    }

    @Test
    void aRingHitsWhatItsEdgeTouchesButNotWhatStandsInsideItNorTheCaster() {
        Vec3 origin = new Vec3(-SPACING, 0, 0);
        ServerPlayer caster = casterAt("RingCaster", origin);
        // The halo follows the caster at 60% of its height with radius 3, lying flat at first.
        Zombie onRing = zombieAt(origin.m_82520_(3, 0, 0));
        // From the ring's centre at the caster, 1.2 is well inside the tube's inner edge at radius
        // 3 - 0.8 / 2 = 2.6, while onRing stands on the radius itself.
        Zombie inside = zombieAt(origin.m_82520_(0, 0, -1.2));
        Map<String, String> raw = new HashMap<>();
        raw.put("wobbleDegrees", "0");
        raw.put("ringRadius", "3");
        raw.put("tubeThickness", "0.8");
        ParamValues values = new ParamValues(raw);
        // Fills only parameters not already present, so the three values set above are kept.
        values.fillMissingDefaults(new TorusRingSpellTemplate().params());
        float caster0 = caster.m_21223_();
        float ring0 = onRing.m_21223_();
        float inside0 = inside.m_21223_();

        new TorusRingSpellTemplate().cast(level, caster, values);
        for (int t = 0; t < 10; t++) server.tick();

        assertTrue(onRing.m_21223_() < ring0, "the mob on the ring was not hit");
        assertEquals(inside0, inside.m_21223_(), "the mob inside the ring was hit");
        assertEquals(caster0, caster.m_21223_(), "the caster was hit by its own ring");
        caster.m_146870_();
        onRing.m_146870_();
        inside.m_146870_();
    }

    @Test
    void aProtectedSummonJoinsEvenWhenASpawnRuleTurnsItAway() {
        Zombie plain = new Zombie(EntityType.f_20501_, level);
        plain.getPersistentData().m_128379_(BLOCKED, true);
        // Proves the blocking rule works first, so the protected add below passing is not just the
        // rule failing to apply.
        assertFalse(level.m_7967_(plain), "the test's spawn rule did not apply");

        Zombie summoned = new Zombie(EntityType.f_20501_, level);
        summoned.getPersistentData().m_128379_(BLOCKED, true);
        // The finally block closes the protection window even if the assertion fails; left open,
        // later adds in this and other tests would skip the blocking rule.
        SummonSpawnProtection.beginProtectedSpawn();
        try {
            assertTrue(level.m_7967_(summoned), "the protected summon was turned away");
        } finally {
            SummonSpawnProtection.endProtectedSpawn();
        }
        // Once the window is closed the rule applies again.
        Zombie later = new Zombie(EntityType.f_20501_, level);
        later.getPersistentData().m_128379_(BLOCKED, true);
        assertFalse(level.m_7967_(later));
        summoned.m_146870_();
    }

    @Test
    void quillsFireBackAtWhoeverHurtsTheBristlingCaster() {
        Vec3 origin = new Vec3(-2 * SPACING, 0, 0);
        ServerPlayer caster = casterAt("QuillCaster", origin);
        Zombie attacker = zombieAt(origin.m_82520_(1.5, 0, 0));
        PorcupineQuillsSpellTemplate quills = new PorcupineQuillsSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(quills);
        quills.cast(level, caster, values);
        float before = attacker.m_21223_();

        // The hurt event reaches the template's subscriber, which sends the volley.
        caster.m_6469_(level.m_269111_().m_269333_(attacker), 1f);
        for (int t = 0; t < 10; t++) server.tick();

        assertTrue(attacker.m_21223_() < before, "no quill hit the attacker");
        caster.m_146870_();
        attacker.m_146870_();
    }

    /** A stone wall across the caster's way, {@code distance} ahead and {@code height} blocks high. */
    private static void wall(Vec3 origin, double distance, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = -2; x <= 2; x++) {
                level.m_46597_(BlockPos.m_274561_(origin.f_82479_ + x, y, origin.f_82481_ + distance), Blocks.f_50069_.m_49966_());
            }
        }
    }

    private static void castDefaults(SpellMakerTemplate template, ServerPlayer caster, int ticks) {
        ParamValues values = ParamValues.defaultsFor(template);
        // Runs the cast inside SpellMakerTemplates.withCastingParams with the same values, unlike
        // the tests that call cast directly.
        SpellMakerTemplates.withCastingParams(values, () -> template.cast(level, caster, values));
        for (int t = 0; t < ticks; t++) server.tick();
    }

    @Test
    void blinkGoesItsFullDistanceButStopsShortOfAWall() {
        Vec3 open = new Vec3(-3 * SPACING, 0, 0);
        ServerPlayer free = casterAt("BlinkOpen", open);
        castDefaults(new BlinkSpellTemplate(), free, 1);
        // With no obstacle the default blink lands exactly 8 blocks forward along z.
        assertEquals(8.0, free.m_20189_() - open.f_82481_, 0.01);

        Vec3 walled = new Vec3(-4 * SPACING, 0, 0);
        wall(walled, 5, 3);
        ServerPlayer blocked = casterAt("BlinkWall", walled);
        castDefaults(new BlinkSpellTemplate(), blocked, 1);
        double front = blocked.m_20191_().f_82293_ - walled.f_82481_;
        // Passing needs the caster to have moved more than 3 blocks yet have its box's front edge
        // still before the wall's face at 5.
        assertTrue(front < 5.0 && blocked.m_20189_() - walled.f_82481_ > 3.0,
                "the blink ended at " + blocked.m_20182_() + ", not just short of the wall at 5");
        free.m_146870_();
        blocked.m_146870_();
    }

    @Test
    void grappleReelsToTheWallAndHopsOntoItsTop() {
        Vec3 origin = new Vec3(-5 * SPACING, 0, 0);
        wall(origin, 8, 3);
        ServerPlayer caster = casterAt("Grappler", origin);
        // Forty ticks give the reel-in and the hop time to finish before positions are read.
        castDefaults(new GrappleSpellTemplate(), caster, 40);
        // The wall is 3 blocks high starting at y 0, so standing on its top puts the caster's feet
        // at y 3.0.
        assertEquals(3.0, caster.m_20186_(), 0.01, "the caster is not standing on the wall's top");
        assertTrue(caster.m_20189_() - origin.f_82481_ > 8.0, "the caster did not step onto the wall");
        caster.m_146870_();
    }

    @Test
    void aGapCloserDashEndsWithTheCasterOutOfTheGround() {
        // Looking steeply down, with no target about.
        Vec3 down = new Vec3(-SPACING, 0, 8 * SPACING);
        ServerPlayer diver = casterAt("DashDown", down);
        diver.m_146926_(60f);
        castDefaults(new GapCloserSpellTemplate(), diver, 1);
        // The 1.0E-4 margin on the caster's box keeps a caster resting exactly on a surface from
        // failing the check.
        assertTrue(level.m_45756_(diver, diver.m_20191_().m_82406_(1.0E-4)), "the caster ended at " + diver.m_20182_());

        // Under a roof one block up that starts 3 blocks ahead.
        Vec3 roofed = new Vec3(-2 * SPACING, 0, 8 * SPACING);
        // A roof of y 1 blocks over x -2..2 and z 3..12, low enough that a standing caster cannot
        // pass under it.
        for (int z = 3; z <= 12; z++) {
            for (int x = -2; x <= 2; x++) {
                level.m_46597_(BlockPos.m_274561_(roofed.f_82479_ + x, 1, roofed.f_82481_ + z), Blocks.f_50069_.m_49966_());
            }
        }
        ServerPlayer ducker = casterAt("DashRoof", roofed);
        castDefaults(new GapCloserSpellTemplate(), ducker, 1);
        assertTrue(level.m_45756_(ducker, ducker.m_20191_().m_82406_(1.0E-4)), "the caster ended at " + ducker.m_20182_());
        // Ending beyond 2 blocks shows the dash reached the roof, whose first blocks are at z + 3.
        assertTrue(ducker.m_20189_() - roofed.f_82481_ > 2.0, "the dash did not reach the roof's edge");
        diver.m_146870_();
        ducker.m_146870_();

        // Looking a little down, the dash still goes forward and ends standing on the ground.
        ServerPlayer skimmer = casterAt("DashSkim", down);
        skimmer.m_146926_(10f);
        castDefaults(new GapCloserSpellTemplate(), skimmer, 1);
        assertTrue(skimmer.m_20189_() - down.f_82481_ > 1.0, "the dash did not move the caster forward");
        assertEquals(0.0, skimmer.m_20186_(), 1.0E-6, "the caster is not standing on the ground");
        skimmer.m_146870_();

        // The other blinks in the first scene and the other dashes under the roof, one at a time.
        for (SpellMakerTemplate blink : List.of(new BlinkSpellTemplate(), new BlinkStrikeSpellTemplate())) {
            ServerPlayer caster = casterAt(blink.id(), down);
            caster.m_146926_(60f);
            castDefaults(blink, caster, 1);
            assertTrue(level.m_45756_(caster, caster.m_20191_().m_82406_(1.0E-4)), blink.id() + " ended at " + caster.m_20182_());
            caster.m_146870_();
        }
        for (SpellMakerTemplate dash : List.of(new RetreatStrikeSpellTemplate(), new WhirlwindRushSpellTemplate(),
                new TriadDashSpellTemplate())) {
            ServerPlayer caster = casterAt(dash.id(), roofed);
            // The backward leap starts facing away from the roof.
            if (dash instanceof RetreatStrikeSpellTemplate) caster.m_146922_(180f);
            // Dashes get 10 ticks rather than 1 because they may take several ticks to move the
            // caster.
            castDefaults(dash, caster, 10);
            assertTrue(level.m_45756_(caster, caster.m_20191_().m_82406_(1.0E-4)), dash.id() + " ended at " + caster.m_20182_());
            caster.m_146870_();
        }
    }

    @Test
    void aGhostTrainsEngineAndEveryCarriageHitWhatStandsOnTheTrack() {
        Vec3 origin = new Vec3(-3 * SPACING, 0, 8 * SPACING);
        ServerPlayer caster = casterAt("Conductor", origin);
        Zombie onTrack = zombieAt(origin.m_82520_(0, 0, 6));
        // Maximum health is raised to 100 and then health set to match, so the zombie survives all
        // five hits and the total can be read off.
        onTrack.m_21051_(Attributes.f_22276_).m_22100_(100);
        onTrack.m_21153_(100);
        GhostTrainSpellTemplate train = new GhostTrainSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(train);
        // Without a fling the target stays on the track for every car.
        values.setRaw("fling", "0");
        train.cast(level, caster, values);
        for (int t = 0; t < 60; t++) server.tick();
        // The engine's 9, then 4 from each of the four carriages.
        assertEquals(100 - 9 - 4 * 4, onTrack.m_21223_(), 0.01);
        caster.m_146870_();
        onTrack.m_146870_();
    }

    @Test
    void linesRaisedAboveTheGroundHitTheMobsStandingInThem() {
        // The constellations stand in front of the caster, 1.6 to 2.4 blocks up; the blade spins at half
        // the caster's height. The casts run just past the flares, before the scorpion's stinger and the
        // wolf's bite come; the ram's charge passes beside its mob.
        List<SpellMakerTemplate> templates = List.of(new ConstellationTurtleSpellTemplate(),
                new ConstellationPhoenixSpellTemplate(), new CrossBladeSpellTemplate(), new ConstellationCrabSpellTemplate(),
                new ConstellationRamSpellTemplate(), new ConstellationScorpionSpellTemplate(),
                new ConstellationWolfSpellTemplate());
        // Offsets from each caster's origin, matched by index to the templates list above.
        List<Vec3> targets = List.of(new Vec3(0, 0, 6), new Vec3(2.5, 0, 6.5), new Vec3(2, 0, 0), new Vec3(0, 0, 7),
                new Vec3(1.5, 0, 5), new Vec3(2, 0, 6.5), new Vec3(1.5, 0, 5.5));
        for (int i = 0; i < templates.size(); i++) {
            // Origins at x = -2400, -3000, ... on z = 4800, away from the other tests' scenes.
            Vec3 origin = new Vec3(-(4 + i) * SPACING, 0, 8 * SPACING);
            ServerPlayer caster = casterAt("LineCaster" + i, origin);
            Zombie target = zombieAt(origin.m_82549_(targets.get(i)));
            float before = target.m_21223_();
            castDefaults(templates.get(i), caster, 32);
            assertTrue(target.m_21223_() < before, templates.get(i).id() + " did not hit the mob in its lines");
            caster.m_146870_();
            target.m_146870_();
        }
    }
}
