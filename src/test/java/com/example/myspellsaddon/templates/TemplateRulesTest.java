/*
 * Checks rules shared by the spell-maker templates by casting them beside zombies and reading
 * health, blocks, particles, attributes and entity counts as the server ticks. Before each test
 * StandInServer.start is called, and the server's player has its place and rotation saved. The
 * player is then moved to (X, 0, Z) with rotation and velocity zeroed and health refilled. After
 * each test everything within 30 blocks of the caster is discarded and the player is put back as
 * it was. Every cast goes through cast(), which runs template.cast inside SpellCastContext.run
 * with the same ParamValues. Those values come from defaultsFor with string overrides set through
 * setRaw, or are assembled by HybridSpellTemplate on an empty map.
 */
package com.example.myspellsaddon.templates;

import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellCastContext;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.templates.AnvilDropSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ConvergenceBeamSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.CorpseBloomSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.FanVolleySpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.FlamethrowerStreamSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.FortressRingSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ForwardPunchWallSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.GravityInversionSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.GroundSlamSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ImpactSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ItemGrantSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.JuggleComboSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.KaosonBurstSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.LaserLatticeSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.MorphSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.OrbitalLaserArraySpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.PinwheelSlashSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.PolymorphSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.PoseidonTridentJudgmentSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.PulseRingsSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.RapidComboChainSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.RefractionSplitterSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.RotatingConeSweepSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.SapGeyserSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ScatterLaserSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.SoulTetherSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.SpikeDomeBurstSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.StarLaserBurstSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.SweepingFlameWallSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.SweepingLaserFanSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.ThunderballFistsSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.TsunamiSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.UnstoppableChargeSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.UnstoppableSlamSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.WeaverWebSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.WhirlwindRushSpellTemplate;
import com.example.myspellsaddon.spellmaker.templates.WinterOrbSpellTemplate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.server.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the templates share: who a shape hits, damage over time, temporary and falling blocks,
 * hybrid components and particle slots, death subscribers, entity and bound-spell overrides,
 * projectile counts.
 */
class TemplateRulesTest {
    /**
     * Every position in this class is an offset from (X, Z). zombieAt adds dx and dz to these, and
     * the cleanup and nearby() radii are measured from the caster standing here.
     */
    private static final double X = 600, Z = 600;

    private StandInServer server;
    private ServerLevel level;
    private ServerPlayer caster;
    private Vec3 home;
    private float homeYaw, homePitch;

    @BeforeEach
    void placeCaster() throws Exception {
        server = StandInServer.start(Path.of("test-run"));
        level = server.level();
        caster = server.player();
        // The player's place and rotation are saved before it is moved, so teardown can put it
        // back for whatever uses the server next.
        home = caster.m_20182_();
        homeYaw = caster.m_146908_();
        homePitch = caster.m_146909_();
        caster.m_6021_(X, 0, Z);
        // Velocity is zeroed so that no motion carried in from earlier use moves the caster during
        // a cast.
        caster.m_20256_(Vec3.f_82478_);
        // Both rotation values are set to 0 so the aim runs toward +dz, where tests put the zombie
        // they expect to be in front. The trident test changes only the first of the two.
        caster.m_146922_(0f);
        caster.m_146926_(0f);
        // Health is refilled so the checks that the caster's health equals its maximum start from
        // full.
        caster.m_21153_(caster.m_21233_());
    }

    @AfterEach
    void clearTheAreaAndSendTheCasterHome() {
        // The 30-block radius is measured from where the caster is now, which after a charge can
        // be away from (X, Z). The caster itself is skipped so it survives to be sent home.
        level.entities().stream().filter(e -> e != caster && e.m_20182_().m_82554_(caster.m_20182_()) < 30)
                .forEach(e -> e.m_146870_());
        caster.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        caster.m_146922_(homeYaw);
        caster.m_146926_(homePitch);
    }

    private Zombie zombieAt(double dx, double dz) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_21557_(true);
        zombie.m_6034_(X + dx, 0, Z + dz);
        level.m_7967_(zombie);
        return zombie;
    }

    private void cast(SpellMakerTemplate template, ParamValues values) {
        // Every cast goes through here, so the same ParamValues object is both the cast context
        // and the argument for the whole template.cast call.
        SpellCastContext.run(values, () -> template.cast(level, caster, values));
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    private long nearby() {
        // This counts everything within 20 of the caster, the caster included. Tests compare the
        // count before and after a cast, so only the difference matters.
        return level.entities().stream().filter(e -> e.m_20182_().m_82554_(caster.m_20182_()) < 20).count();
    }

    private static boolean hurt(Zombie z) {
        // Any health below the maximum counts as hurt; the amount is not checked.
        return z.m_21223_() < z.m_21233_();
    }

    @Test
    void beamHitsAlongItsLineOnly() {
        Zombie ahead = zombieAt(0, 6);
        Zombie aside = zombieAt(4, 6);
        FanVolleySpellTemplate fan = new FanVolleySpellTemplate();
        ParamValues values = ParamValues.defaultsFor(fan);
        // With a single beam, the zombie 4 blocks aside can be missed only through the beam's
        // width, not through a second beam aimed its way.
        values.setRaw("beamCount", "1");
        cast(fan, values);
        assertTrue(hurt(ahead), "the zombie the caster looks at is on the beam");
        assertTrue(!hurt(aside), "a zombie 4 blocks beside the beam is not");
        assertEquals(caster.m_21233_(), caster.m_21223_());
    }

    @Test
    void damageOverTimeIsSpreadOverItsDurationAndThenEnds() {
        Zombie target = zombieAt(2, 0);
        GroundSlamSpellTemplate slam = new GroundSlamSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(slam);
        // 9 damage spread over 60 ticks in 20-tick steps makes three pulses of 3. The checks are:
        // none at cast, 3 after 21 ticks, 9 after 66, and still 9 after 126.
        values.setRaw("damage", "9");
        values.setRaw("damageOverTime", "true");
        values.setRaw("dotDurationTicks", "60");
        values.setRaw("dotTickInterval", "20");
        // Knock-up is zeroed so that only the damage over time changes the zombie's health.
        values.setRaw("knockupStrength", "0");
        cast(slam, values);
        float start = target.m_21223_();
        assertEquals(target.m_21233_(), start, 0.001, "no damage lands at once");
        tick(21);
        assertEquals(start - 3, target.m_21223_(), 0.01, "the first third lands after one interval");
        tick(45);
        assertEquals(start - 9, target.m_21223_(), 0.01, "all of it has landed when the duration is over");
        tick(60);
        assertEquals(start - 9, target.m_21223_(), 0.01, "and nothing more afterwards");
    }

    @Test
    void temporaryWallBlocksAreRestoredWhenTheFormationEnds() {
        FortressRingSpellTemplate ring = new FortressRingSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(ring);
        values.setRaw("durationTicks", "10");
        cast(ring, values);
        // The formation lasts 10 ticks. Two ticks in, the 11 by 11 area around the caster, heights
        // 0 to 3, is scanned for blocks that are not air.
        tick(2);
        List<BlockPos> placed = new ArrayList<>();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int y = 0; y < 4; y++) {
                    BlockPos pos = BlockPos.m_274561_(X + dx, y, Z + dz);
                    // Any non-air block in the scanned area is taken as placed by the ring, so the
                    // area must hold only air beforehand for the restore check to test the ring.
                    if (!level.m_8055_(pos).m_60795_()) placed.add(pos);
                }
            }
        }
        assertTrue(placed.size() > 10, "the walls stand while the formation lasts: " + placed.size());
        assertTrue(level.m_8055_(BlockPos.m_274561_(X, 0, Z)).m_60795_(), "not on the caster");
        // 2 + 15 = 17 ticks in total, past the 10-tick duration, so every recorded position must
        // be air again.
        tick(15);
        for (BlockPos pos : placed) {
            assertTrue(level.m_8055_(pos).m_60795_(), "restored to air: " + pos);
        }
    }

    @Test
    void aHybridRunsEachComponentWithItsOwnValuesAfterItsDelay() {
        Zombie target = zombieAt(2, 0);
        ParamValues values = new ParamValues(new HashMap<>());
        // addComponent returns the key prefix for the new component. Its settings are stored under
        // prefix + "__" + name on a map that starts empty, with no defaultsFor, so these values
        // apply to this ground slam alone.
        String slam = HybridSpellTemplate.addComponent(values, "ground_slam");
        values.setRaw(slam + "__damage", "4");
        values.setRaw(slam + "__knockupStrength", "0");
        values.setRaw(slam + "__" + HybridSpellTemplate.DELAY_TICKS_KEY, "5");
        cast(new HybridSpellTemplate(), values);
        assertTrue(!hurt(target), "the component waits for its delay");
        // Six ticks passes the 5-tick delay, and the loss must be exactly the component's own 4.
        tick(6);
        assertEquals(target.m_21233_() - 4, target.m_21223_(), 0.01, "then slams with its own damage");
    }

    @Test
    void extraParticleSlotsFireWhereTheComponentSendsItsParticles() {
        ParamValues values = new ParamValues(new HashMap<>());
        String slam = HybridSpellTemplate.addComponent(values, "ground_slam");
        // addParticleSlot adds the extra slot, and the next line fills it under prefix +
        // "__particle2".
        HybridSpellTemplate.addParticleSlot(values, slam);
        values.setRaw(slam + "__particle2", "minecraft:flame");
        // The particle list's size is taken before the cast, so only particles recorded after it
        // are searched for the flame within 2 of the caster.
        int before = level.particles().size();
        cast(new HybridSpellTemplate(), values);
        tick(1);
        assertTrue(level.particles().subList(before, level.particles().size()).stream()
                .anyMatch(r -> r.particle() == ParticleTypes.f_123744_ && r.pos().m_82554_(caster.m_20182_()) < 2),
                "the second particle slot bursts at the slam");
    }

    @Test
    void aDroppedBlockHurtsWhatItLandsOnAndLeavesNoBlock() {
        Zombie target = zombieAt(0.5, 4.5);
        AnvilDropSpellTemplate anvil = new AnvilDropSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(anvil);
        // Spread 0 drops the block straight onto the zombie at the block centre (0.5, 4.5). Damage
        // 1 lets the loss read as a count: 11 means 12 blocks fallen under the "past the first"
        // rule in the message.
        values.setRaw("spreadRadius", "0");
        values.setRaw("damage", "1");
        cast(anvil, values);
        tick(40);
        assertEquals(target.m_21233_() - 11, target.m_21223_(), 0.01, "1 per block fallen, past the first");
        assertTrue(!target.m_21220_().isEmpty(), "and stunned where it landed");
        // Heights 0 to 13 in the target's column must all be air, so the dropped block did not
        // settle anywhere along its fall.
        for (int y = 0; y < 14; y++) {
            assertTrue(level.m_8055_(BlockPos.m_274561_(X + 0.5, y, Z + 4.5)).m_60795_(), "no block left at y " + y);
        }
    }

    @Test
    void aDeathNearABloomingCasterBurstsOntoWhatStandsAroundIt() {
        Zombie victim = zombieAt(3, 0);
        Zombie neighbour = zombieAt(5, 0);
        CorpseBloomSpellTemplate bloom = new CorpseBloomSpellTemplate();
        cast(bloom, ParamValues.defaultsFor(bloom));
        // The victim dies from a single 1000-damage call. The neighbour, 2 blocks past it and 5
        // from the caster, must be unhurt at once and take 7 + 0.15 × 20 = 10 within the next 8
        // ticks.
        victim.m_6469_(level.m_269111_().m_269425_(), 1000f);
        assertTrue(!hurt(neighbour), "the bloom opens a moment after the death");
        tick(8);
        assertEquals(neighbour.m_21233_() - 10, neighbour.m_21223_(), 0.01, "7 plus 15% of the dead one's 20 health");
        assertEquals(caster.m_21233_(), caster.m_21223_(), "the caster stands outside the burst");
    }

    @Test
    void anEntityThrownInsteadOfTheProjectileExplodesWhenItsFuseRunsOut() {
        Zombie target = zombieAt(0, 3);
        ImpactSpellTemplate impact = new ImpactSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(impact);
        values.setRaw("useEntity", "true");
        // The thrown entity replaces the projectile, so nearby() rises by exactly one. With a
        // 4-tick fuse the target is untouched after 3 ticks, and after 5 ticks the entity is gone
        // and the target is hurt.
        values.setRaw("entityFuseTicks", "4");
        long before = nearby();
        cast(impact, values);
        assertEquals(before + 1, nearby(), "the parrot is thrown, no projectile");
        tick(3);
        assertTrue(!hurt(target), "nothing happens before the fuse runs out");
        tick(2);
        assertEquals(before, nearby(), "then the parrot is gone");
        assertTrue(hurt(target), "in its blast");
        assertEquals(caster.m_21233_(), caster.m_21223_(), "which spares the caster");
    }

    @Test
    void aBoundSpellReplacesTheTemplateUnlessItNamesNoSpell() {
        Zombie target = zombieAt(2, 0);
        GroundSlamSpellTemplate slam = new GroundSlamSpellTemplate();
        ParamValues bound = ParamValues.defaultsFor(slam);
        // This id names a registered spell, so that spell's grenade is thrown and the slam does
        // not run: the zombie stays unhurt and one entity is added.
        bound.setRaw("spellId", "myspellsaddon:smoke_grenade");
        long before = nearby();
        cast(slam, bound);
        assertTrue(!hurt(target), "the bound spell is cast instead of the slam");
        assertEquals(before + 1, nearby(), "it throws its grenade");
        ParamValues unknown = ParamValues.defaultsFor(slam);
        // The same zombie is still at full health here, so a hurt zombie after this cast shows
        // that the unknown id fell back to the slam itself.
        unknown.setRaw("spellId", "myspellsaddon:no_such_spell");
        cast(slam, unknown);
        assertTrue(hurt(target), "an id that names no spell leaves the slam in place");
    }

    @Test
    void projectileCountFansTheShotsAroundTheAim() {
        ImpactSpellTemplate impact = new ImpactSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(impact);
        values.setRaw("projectileCount", "3");
        values.setRaw("projectileSpreadDegrees", "20");
        List<Double> sideways = new ArrayList<>();
        long before = nearby();
        cast(impact, values);
        // Only projectiles within 3 of the caster are read, which are the ones fresh from this
        // cast. atan2 of two of their velocity components gives each shot's sideways angle in
        // degrees.
        level.entities().stream().filter(e -> e instanceof Projectile
                        && e.m_20182_().m_82554_(caster.m_20182_()) < 3)
                .forEach(e -> sideways.add(Math.toDegrees(Math.atan2(e.m_20184_().f_82479_, e.m_20184_().f_82481_))));
        assertEquals(before + 3, nearby());
        // Sorting lines the angles up as -20, 0 and 20 whatever order the level lists the
        // projectiles in; each may be off by 3 degrees.
        sideways.sort(null);
        assertEquals(-20, sideways.get(0), 3, "one 20 degrees to one side");
        assertEquals(0, sideways.get(1), 3, "one along the aim");
        assertEquals(20, sideways.get(2), 3, "one 20 degrees to the other side");
    }

    @Test
    void aSapPuddleSlowsWhileStoodInAndNoLongerOnceItDriesUp() {
        Zombie target = zombieAt(0, 2);
        double speed = target.m_21133_(Attributes.f_22279_);
        SapGeyserSpellTemplate geyser = new SapGeyserSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(geyser);
        // One droplet, landing straight under the nozzle two blocks ahead.
        values.setRaw("sprayDurationTicks", "1");
        values.setRaw("sprayConeDegrees", "0");
        values.setRaw("sprayRange", "0");
        values.setRaw("dropletFlightTicks", "1");
        values.setRaw("dropletDirectDamage", "0");
        // The puddle lasts 20 ticks. The checks at ticks 5 and 17 fall inside that time, and the
        // one at tick 27 comes after it has dried up.
        values.setRaw("puddleLifetimeTicks", "20");
        cast(geyser, values);
        tick(5);
        // The expected speed is 0.6 times the value read before the cast, compared to within
        // 1.0E-6.
        assertEquals(speed * 0.6, target.m_21133_(Attributes.f_22279_), 1.0E-6, "slowed in the puddle");
        tick(12);
        assertEquals(speed * 0.6, target.m_21133_(Attributes.f_22279_), 1.0E-6, "for as long as it lasts");
        tick(10);
        assertEquals(speed, target.m_21133_(Attributes.f_22279_), 1.0E-6, "and back to full speed once it is gone");
    }

    @Test
    void aChargeStopsShortOfAWall() {
        List<BlockPos> wall = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int y = 0; y < 3; y++) wall.add(BlockPos.m_274561_(X + dx, y, Z + 4));
        }
        try {
            // A 5-wide, 3-high wall is placed 4 blocks ahead before the charge. The finally block
            // resets the same positions even if an assertion fails, so later tests in this level
            // do not meet the wall.
            wall.forEach(pos -> level.m_46597_(pos, Blocks.f_50069_.m_49966_()));
            UnstoppableChargeSpellTemplate charge = new UnstoppableChargeSpellTemplate();
            cast(charge, ParamValues.defaultsFor(charge));
            tick(12);
            // The caster must have moved more than 2 blocks forward, yet the far edge of its box
            // must stay at or before the wall's face at Z + 4.
            assertTrue(caster.m_20189_() > Z + 2, "the caster charged toward the wall: " + caster.m_20182_());
            assertTrue(caster.m_20191_().f_82293_ <= Z + 4, "and stopped in front of it: " + caster.m_20182_());
        } finally {
            wall.forEach(pos -> level.m_46597_(pos, Blocks.f_50016_.m_49966_()));
        }
    }

    @Test
    void aSpikeDomeLeavesNoShellBlocksBehind() {
        SpikeDomeBurstSpellTemplate dome = new SpikeDomeBurstSpellTemplate();
        ParamValues values = ParamValues.defaultsFor(dome);
        values.setRaw("durationTicks", "20");
        cast(dome, values);
        tick(10);
        // Only live falling blocks within 10 are counted. At most 3 rings of 8 = 24 may stand at
        // once, and none may be left 25 ticks in, past the 20-tick duration.
        long shell = level.entities().stream().filter(e -> e instanceof FallingBlockEntity && e.m_6084_()
                && e.m_20182_().m_82554_(caster.m_20182_()) < 10).count();
        assertTrue(shell <= 24, "one shell of 3 rings of 8 stands at a time: " + shell);
        tick(15);
        assertEquals(0, level.entities().stream().filter(e -> e instanceof FallingBlockEntity && e.m_6084_()
                && e.m_20182_().m_82554_(caster.m_20182_()) < 10).count(), "none once the dome is over");
    }

    @Test
    void aDiagonalTridentHitsWhatStandsOnItsProngsButNotWhatStandsBetweenThem() {
        // Facing south-east: the centre prong runs along x = z.
        caster.m_146922_(-45f);
        // With the aim turned to -45, the centre prong runs along x = z, so (5, 5) lies on it. (8,
        // 1) sits |8 - 1| / √2 ≈ 4.9 off that line.
        Zombie onProng = zombieAt(5, 5);
        Zombie between = zombieAt(8, 1);
        PoseidonTridentJudgmentSpellTemplate trident = new PoseidonTridentJudgmentSpellTemplate();
        cast(trident, ParamValues.defaultsFor(trident));
        assertTrue(hurt(onProng), "the zombie on the centre prong is hit");
        assertTrue(!hurt(between), "a zombie 3 blocks from the nearest prong is not");
    }

    @Test
    void gravityInversionSlamsWhatItHoldsWhenTheHoldEnds() {
        Zombie target = zombieAt(0, 4);
        GravityInversionSpellTemplate inversion = new GravityInversionSpellTemplate();
        cast(inversion, ParamValues.defaultsFor(inversion));
        // After 39 ticks the zombie must be untouched, and the 40th tick must bring the release
        // slam, which pins the slam to that exact tick.
        tick(39);
        assertTrue(!hurt(target), "nothing lands while the target is held");
        tick(1);
        assertTrue(hurt(target), "the release slam lands after the hold");
    }

    @Test
    void anItemGrantedIntoTheHandKeepsWhatWasHeld() {
        // Ten of one item are put in the main hand first, so the grant has something to displace.
        caster.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_, 10));
        try {
            ItemGrantSpellTemplate grant = new ItemGrantSpellTemplate();
            ParamValues values = ParamValues.defaultsFor(grant);
            values.setRaw("grantItem", "minecraft:ender_pearl");
            values.setRaw("equipToMainHand", "true");
            cast(grant, values);
            // The granted item must be in the main hand, and all 10 of the earlier items must
            // still be somewhere in the inventory.
            assertEquals(Items.f_42584_, caster.m_21205_().m_41720_(), "the grant is in the hand");
            assertEquals(10, caster.m_150109_().m_18947_(Items.f_42398_), "the sticks held before are all kept");
        } finally {
            // Every slot in that inventory list is emptied whether or not the assertions passed,
            // so the player leaves this test holding nothing.
            caster.m_150109_().f_35974_.replaceAll(stack -> ItemStack.f_41583_);
        }
    }

    /** A no-AI zombie with 200 health, which lives through every hit of a template. */
    private Zombie sturdyZombieAt(double dx, double dz) {
        Zombie zombie = zombieAt(dx, dz);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(200);
        zombie.m_21153_(200);
        return zombie;
    }

    /** Removes the zombies a case left and waits until the templates still running are over. */
    private void clearZombies() {
        // Zombies are removed before the wait, so templates still running for up to 130 ticks hit
        // nothing that the next case will measure.
        level.entities().stream().filter(e -> e instanceof Zombie).forEach(e -> e.m_146870_());
        tick(130);
    }

    /**
     * Templates that hit the same target more often than its hurt cooldown, with their default
     * values: the damage each deals in 60 ticks to a sturdy zombie ahead at the given distance.
     */
    @Test
    void hitsCloserTogetherThanTheHurtCooldownAllLand() {
        // LinkedHashMap keeps the cases in the order written. Each array holds the zombie's
        // distance ahead, then the damage it must take in 60 ticks.
        Map<SpellMakerTemplate, float[]> cases = new LinkedHashMap<>();
        // Four trunk hits of 7, four ticks apart.
        cases.put(new ConvergenceBeamSpellTemplate(), new float[]{10, 28});
        // Pulses of 2 every two ticks, 31 in the 60 ticks.
        cases.put(new FlamethrowerStreamSpellTemplate(), new float[]{6, 62});
        // The south wall, closed for the first 60 ticks, hits for 3 every five ticks: 12 hits.
        cases.put(new FortressRingSpellTemplate(), new float[]{3, 36});
        // The passing wall catches the zombie on three checks of 4, two ticks apart.
        cases.put(new ForwardPunchWallSpellTemplate(), new float[]{6, 12});
        // Four strikes of 4, four ticks apart, then the finisher of 12.
        cases.put(new JuggleComboSpellTemplate(), new float[]{4, 28});
        // Beam 4, bolt 6, beam 4, bolt 6, six ticks apart.
        cases.put(new KaosonBurstSpellTemplate(), new float[]{8, 20});
        // One beam hit of 3 every three ticks, 21 in the 60 ticks.
        cases.put(new OrbitalLaserArraySpellTemplate(), new float[]{8, 63});
        // Hits of 4 on steps 0, 8 and 16 while the zombie stands at the blade's hub.
        cases.put(new PinwheelSlashSpellTemplate(), new float[]{0.5f, 12});
        // Four pulses of 5, eight ticks apart, every ring reaching the zombie.
        cases.put(new PulseRingsSpellTemplate(), new float[]{2, 20});
        // Strikes of 3, 4 and 5 + 6, five ticks apart.
        cases.put(new RapidComboChainSpellTemplate(), new float[]{2, 18});
        // Four main-beam hits of 6, four ticks apart.
        cases.put(new RefractionSplitterSpellTemplate(), new float[]{6, 24});
        // Two cone hits of 2, four ticks apart, as the sweep passes straight ahead.
        cases.put(new RotatingConeSweepSpellTemplate(), new float[]{6, 4});
        // Four ring-and-X hits of 3, five ticks apart.
        cases.put(new ScatterLaserSpellTemplate(), new float[]{6, 12});
        // Three ray hits of 6, four ticks apart, from the burst on the zombie.
        cases.put(new StarLaserBurstSpellTemplate(), new float[]{6, 18});
        // Twenty-three wall checks of 3, two ticks apart, while the sweeping wall covers the zombie.
        cases.put(new SweepingFlameWallSpellTemplate(), new float[]{6, 69});
        // Eight beam contacts of 3, three ticks apart, as the fan sweeps out and back.
        cases.put(new SweepingLaserFanSpellTemplate(), new float[]{10, 24});
        // Five pull hits of 1.5, five ticks apart, then the slam's 22.
        cases.put(new ThunderballFistsSpellTemplate(), new float[]{10, 29.5f});
        // Trail pulses of 8 on ticks 4 and 8, and the wave's own contact of 8 on tick 7 between them.
        cases.put(new TsunamiSpellTemplate(), new float[]{6, 24});
        // The landing slam's 18, then five whirlwind pulses of 4, eight ticks apart.
        cases.put(new UnstoppableSlamSpellTemplate(), new float[]{6, 38});
        // Two blade hits of 5, six ticks apart (the per-entity cooldown), during the dash.
        cases.put(new WhirlwindRushSpellTemplate(), new float[]{4, 10});
        // The orb lands against the zombie, so every beam of 4, two ticks apart, hits it: 28 beams.
        cases.put(new WinterOrbSpellTemplate(), new float[]{4, 112});
        cases.forEach((template, distanceAndDamage) -> {
            // The caster is reset at the start of every case because some templates move it, and
            // the target's distance is measured from (X, Z).
            caster.m_6021_(X, 0, Z);
            Zombie target = sturdyZombieAt(0, distanceAndDamage[0]);
            cast(template, ParamValues.defaultsFor(template));
            tick(60);
            // The template id is the failure message, so a mismatch names its case. For example,
            // the flamethrower's 31 pulses of 2 must leave 200 - 62 = 138.
            assertEquals(200 - distanceAndDamage[1], target.m_21223_(), 0.01, template.id());
            clearZombies();
        });
        // The caster is moved back once more because the last case in the map may have moved it.
        caster.m_6021_(X, 0, Z);

        // The lattice centres on the aimed zombie, between its beams; the one behind it stands on
        // a beam: eight flashes of 4, eight ticks apart.
        zombieAt(0, 8);
        // The zombie placed at 8 is not kept; only the sturdy one behind it at 9 is measured, and
        // 8 × 4 = 32 must come off its 200.
        Zombie onBeam = sturdyZombieAt(0, 9);
        cast(new LaserLatticeSpellTemplate(), ParamValues.defaultsFor(new LaserLatticeSpellTemplate()));
        tick(60);
        assertEquals(200 - 32, onBeam.m_21223_(), 0.01, "laser_lattice");
        clearZombies();

        // A zombie on the chain between a tethered pair takes the beam every five ticks.
        sturdyZombieAt(0, 8);
        // The tethered pair stand at 8 and 15. One tick after the cast a third zombie is added at
        // 11.5, halfway between them, where only the chain reaches it.
        sturdyZombieAt(0, 15);
        cast(new SoulTetherSpellTemplate(), ParamValues.defaultsFor(new SoulTetherSpellTemplate()));
        tick(1);
        Zombie onChain = sturdyZombieAt(0, 11.5);
        // 1 + 59 = 60 ticks in total, the same window as the cases in the map.
        tick(59);
        assertEquals(200 - 48, onChain.m_21223_(), 0.01, "soul_tether");
        clearZombies();

        // The web pulls two zombies in and hurts each every eight ticks.
        List<Zombie> webbed = List.of(sturdyZombieAt(-2, 4), sturdyZombieAt(2, 4));
        cast(new WeaverWebSpellTemplate(), ParamValues.defaultsFor(new WeaverWebSpellTemplate()));
        tick(60);
        // Both pulled zombies must end at the same value, within 0.01.
        webbed.forEach(zombie -> assertEquals(187.36177, zombie.m_21223_(), 0.01, "weaver_web"));
    }

    @Test
    void aMorphRecastKeepsItsBoostsAndDisguiseWhenTheEarlierCastRunsOut() {
        MorphSpellTemplate morph = new MorphSpellTemplate();
        float base = caster.m_21233_();
        cast(morph, ParamValues.defaultsFor(morph));
        tick(100);
        cast(morph, ParamValues.defaultsFor(morph));
        // Casts come at ticks 0 and 100 and the checks at tick 210, so the first cast's time has
        // run out by the time the second cast's boost is checked.
        tick(110);
        // The check demands exactly 1.5 times the maximum read before any cast, so a second boost
        // stacked on the first would fail here.
        assertEquals(base * 1.5f, caster.m_21233_(), 0.01, "the second cast's health boost is still on");
        assertTrue(caster.m_20145_(), "the caster is still hidden by the second disguise");
        // At tick 310 the second cast's boost and hiding must both be gone.
        tick(100);
        assertEquals(base, caster.m_21233_(), 0.01, "the boost ends with the second cast");
        assertTrue(!caster.m_20145_(), "and the caster shows again");

        Zombie target = zombieAt(0, 4);
        float targetBase = target.m_21233_();
        PolymorphSpellTemplate polymorph = new PolymorphSpellTemplate();
        cast(polymorph, ParamValues.defaultsFor(polymorph));
        tick(100);
        cast(polymorph, ParamValues.defaultsFor(polymorph));
        tick(110);
        // The expected value is 0.6 times the zombie's starting maximum under the same recast
        // pattern: one multiplier, not two.
        assertEquals(targetBase * 0.6f, target.m_21233_(), 0.01, "a polymorph recast keeps its own weakening");
        UnstoppableChargeSpellTemplate charge = new UnstoppableChargeSpellTemplate();
        cast(charge, ParamValues.defaultsFor(charge));
        tick(11);
        cast(charge, ParamValues.defaultsFor(charge));
        // The charge is recast 11 ticks after the first one and checked 4 ticks later (tick 15)
        // for 1.0 on the f_22278_ attribute, then 8 ticks after that (tick 23) for 0.0.
        tick(4);
        assertEquals(1.0, caster.m_21133_(Attributes.f_22278_), 0.01, "a charge recast keeps its own hyper armor");
        tick(8);
        assertEquals(0.0, caster.m_21133_(Attributes.f_22278_), 0.01, "until its own time is up");
    }
}
