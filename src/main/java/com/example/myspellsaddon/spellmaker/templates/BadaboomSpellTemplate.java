package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Badaboom: a crafted-block rocket ("Rocket Block") flies straight; once it has traveled
 * {@code splitDistance} it detonates and splits into a ring of mini-rockets that fly outward and
 * detonate themselves in midair. The same crafted block visual is used for both the main rocket
 * and the mini-rockets.
 *
 * <p>The main rocket deals no direct impact damage and its splash radius is 0.
 * The main explosion damages only entities within {@code mainExplosionRadius}; each mini
 * explosion damages only entities within its own {@code miniExplosionRadius}. Debris chunks
 * are purely cosmetic falling blocks and deal no damage.
 *
 * <p>The rocket is a live {@link CraftedBlockBoltProjectile} with gravity off.
 */
public class BadaboomSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "badaboom"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.BORDERLANDS; }

    @Override
    public String displayName() { return "Badaboom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                // ---- Visual ----
                ParamDef.itemParam("rocketBlockVisual", "minecraft:tnt", "Rocket Block Visual"),
                ParamDef.itemParam("debrisBlockVisual", "minecraft:cobblestone", "Debris Block Visual"),
                ParamDef.particleParam("rocketParticle", "minecraft:smoke", "Rocket Trail Particle"),
                ParamDef.particleParam("explosionParticle", "minecraft:explosion", "Explosion Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),

                // ---- Main rocket ----
                ParamDef.floatParam("mainRange", 30f, "Main Rocket Max Range"),
                ParamDef.floatParam("mainSpeed", 1.6f, "Main Rocket Travel Speed (blocks/tick)"),

                // ---- Split + mini-rockets ----
                // Distance traveled before the main rocket detonates and splits into mini-rockets.
                // Must be < mainRange or the rocket ranges out before it can split.
                ParamDef.floatParam("splitDistance", 10f, "Distance Traveled Before Splitting"),
                ParamDef.floatParam("mainExplosionRadius", 3.0f, "Main Split-Point Explosion Radius"),
                ParamDef.floatParam("mainExplosionDamage", 14f, "Main Split-Point Explosion Damage"),
                ParamDef.intParam("miniRocketCount", 5, "Number of Mini-Rockets on Split (capped at 10)"),
                ParamDef.floatParam("miniSpreadDegrees", 40f, "Cone Spread of Mini-Rockets"),
                ParamDef.floatParam("miniRange", 12f, "Mini-Rocket Max Range After Split"),
                ParamDef.floatParam("miniSpeed", 1.4f, "Mini-Rocket Travel Speed (blocks/tick)"),
                ParamDef.floatParam("miniExplosionRadius", 2.2f, "Mini-Rocket Explosion Radius"),
                ParamDef.floatParam("miniExplosionDamage", 8f, "Mini-Rocket Explosion Damage"),

                // ---- Debris ----
                ParamDef.intParam("debrisCount", 6, "Debris Chunks Per Explosion (capped at 12)"),
                ParamDef.intParam("debrisLifeTicks", 20, "How Long Debris Chunks Fly Before Vanishing"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    /**
     * Upper bounds applied to the user-supplied counts, so one cast never spawns more than 10
     * mini-rockets or 12 debris chunks per explosion.
     */
    private static final int MAX_MINI_ROCKETS = 10;
    private static final int MAX_DEBRIS = 12;

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound spell override handles the cast, nothing below runs and no rocket is
        // spawned.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }

        Vec3 from = SpellMakerUtil.castOrigin(caster);
        Vec3 dir = caster.m_20154_();
        // Speed is floored at 0.05 blocks/tick so a zero or negative setting still moves the
        // rocket, letting the range polling end.
        float speed = Math.max(0.05f, p.getFloat("mainSpeed", 1.6f));

        CraftedBlockBoltProjectile rocket = new CraftedBlockBoltProjectile(level, caster);
        rocket.configure(p, "rocketBlockVisual", "minecraft:tnt");
        // Impact damage and splash are zeroed so a collision only runs the onImpact callback, and
        // that callback deals the damage through explode.
        rocket.setImpactStats(0f, 0f, null);   // no direct-hit damage, no splash; we control damage ourselves
        rocket.m_20242_(true);                 // no gravity, so the rocket flies straight
        rocket.setTrailParticle(SpellMakerUtil.resolveParticle(
                p.getResourceLocation("rocketParticle", "minecraft:smoke")));
        // If the rocket hits something before reaching splitDistance, it still explodes at the hit
        // point and always splits into mini-rockets.
        rocket.setOnImpact(pos -> explode(level, caster, p, pos, dir, true));

        // Position and heading are set before the entity is added to the level, so it never
        // appears at the wrong spot for a tick.
        rocket.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        rocket.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0f);
        level.m_7967_(rocket);

        // Once it has flown far enough, the main rocket detonates into the mini-rocket ring.
        // The range check runs every tick.
        watchMainSplit(level, caster, p, rocket, from, dir);
    }

    /** Polls every tick until the main rocket has traveled {@code splitDistance} (explodes + splits)
     *  or {@code mainRange} (explodes without splitting), then removes it and detonates at its position. */
    private void watchMainSplit(ServerLevel level, LivingEntity caster, ParamValues p,
                                CraftedBlockBoltProjectile rocket, Vec3 from, Vec3 dir) {
        // Polling stops when the caster dies or the rocket is already removed, for example after
        // an impact has exploded it; this keeps one rocket from exploding twice.
        if (!caster.m_6084_() || rocket.m_213877_()) {
            return;
        }
        // Distance is straight-line from the cast origin; at 1.6 blocks/tick the default 10-block
        // split comes after about 7 ticks.
        double travelled = rocket.m_20182_().m_82554_(from);
        float splitAt = p.getFloat("splitDistance", 10f);
        float maxRange = p.getFloat("mainRange", 30f);
        // Either the configured split distance was reached, or the rocket has simply flown its
        // full range — whichever comes first. Reaching the split distance always splits.
        boolean splitNow = travelled >= splitAt;
        // rangedOut only matters when splitDistance is at least mainRange; in that case the rocket
        // explodes at mainRange without splitting.
        boolean rangedOut = travelled >= maxRange;
        if (splitNow || rangedOut) {
            Vec3 at = rocket.m_20182_();
            // The rocket is removed before detonating, so a later tick or impact cannot fire its
            // onImpact a second time.
            rocket.m_146870_();              // remove the rocket and detonate at its position ourselves
            explode(level, caster, p, at, dir, splitNow);
        } else {
            DelayedTaskScheduler.schedule(
                    () -> watchMainSplit(level, caster, p, rocket, from, dir), 1);
        }
    }

    /**
     * Explosion: a bright charge, area damage (no terrain damage), and physical debris that
     * flies outward and despawns. When {@code isMainRocket} is true, a ring of mini-rockets is
     * also launched from the explosion point.
     */
    private void explode(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 at,
                         Vec3 forward, boolean isMainRocket) {
        // Only the main explosion settings are read, so this method always deals main-rocket
        // radius and damage, even when called with isMainRocket false.
        float radius = p.getFloat("mainExplosionRadius", 3.0f);
        float damage = p.getFloat("mainExplosionDamage", 14f);
        detonate(level, caster, p, at, radius, damage);

        if (isMainRocket) {
            splitIntoMiniRockets(level, caster, p, at, forward);
        }
    }

    /**
     * Spawns {@code miniRocketCount} mini-rockets at the split point, fanned out at
     * {@code miniSpreadDegrees} from the main rocket's own heading. Each mini-rocket is itself a
     * live {@link CraftedBlockBoltProjectile} using the rocket block visual, with its own impact
     * damage and radius; when it ranges out it is detonated via {@link #detonate}.
     */
    private void splitIntoMiniRockets(ServerLevel level, LivingEntity caster, ParamValues p,
                                      Vec3 at, Vec3 forward) {
        // Count is clamped to 1..10, so a zero or negative setting still launches one mini-rocket.
        int count = Math.min(MAX_MINI_ROCKETS, Math.max(1, p.getInt("miniRocketCount", 5)));
        double spreadRad = Math.toRadians(p.getFloat("miniSpreadDegrees", 40f));
        float speed = Math.max(0.05f, p.getFloat("miniSpeed", 1.4f));

        // The cross product needs a reference axis that is not parallel to forward; world up is
        // swapped for world X when the heading is near vertical (|y| >= 0.99).
        Vec3 side = forward.m_82537_(Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        // side and up are unit vectors perpendicular to forward and to each other, the basis the
        // fan ring is built on.
        Vec3 up = forward.m_82537_(side).m_82541_();

        for (int i = 0; i < count; i++) {
            // Mini-rockets are spaced evenly around the ring; with count 5 they sit 72 degrees
            // apart.
            double ringAngle = (Math.PI * 2.0) * i / count;
            // Each direction tilts spreadRad away from forward: cos(spread) along forward plus
            // sin(spread) around the ring; at 40 degrees that is about 0.77 forward and 0.64
            // sideways.
            Vec3 fanDir = forward.m_82490_(Math.cos(spreadRad))
                    .m_82549_(side.m_82490_(Math.cos(ringAngle) * Math.sin(spreadRad)))
                    .m_82549_(up.m_82490_(Math.sin(ringAngle) * Math.sin(spreadRad)))
                    .m_82541_();

            CraftedBlockBoltProjectile mini = new CraftedBlockBoltProjectile(level, caster);
            mini.configure(p, "rocketBlockVisual", "minecraft:tnt");
            // Unlike the main rocket, a mini-rocket's own impact deals damage and splash, so a hit
            // is handled by the projectile rather than by detonate.
            mini.setImpactStats(
                    p.getFloat("miniExplosionDamage", 8f),
                    p.getFloat("miniExplosionRadius", 2.2f),
                    SpellMakerUtil.resolveParticle(
                            p.getResourceLocation("explosionParticle", "minecraft:explosion")));
            mini.m_20242_(true);
            mini.setTrailParticle(SpellMakerUtil.resolveParticle(
                    p.getResourceLocation("rocketParticle", "minecraft:smoke")));
            // On impact a mini-rocket only scatters debris; it does not split again.
            mini.setOnImpact(miniPos -> scatterDebris(level, caster, p, miniPos));

            mini.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            mini.m_6686_(fanDir.f_82479_, fanDir.f_82480_, fanDir.f_82481_, speed, 0f);
            level.m_7967_(mini);
            // Each mini-rocket gets its own range watcher, measured from the split point and not
            // from the caster.
            watchMiniRange(level, caster, p, mini, at);
        }
    }

    /** Polls every tick and detonates a mini-rocket once it has flown {@code miniRange} from the split point. */
    private void watchMiniRange(ServerLevel level, LivingEntity caster, ParamValues p,
                                CraftedBlockBoltProjectile mini, Vec3 from) {
        // Stops once the mini-rocket is removed, so a mini that already hit something does not
        // also detonate at range.
        if (!caster.m_6084_() || mini.m_213877_()) {
            return;
        }
        float range = p.getFloat("miniRange", 12f);
        // Range is reread every tick, so it always uses the current value in p.
        if (mini.m_20182_().m_82554_(from) >= range) {
            Vec3 at = mini.m_20182_();
            mini.m_146870_();
            detonate(level, caster, p, at,
                    p.getFloat("miniExplosionRadius", 2.2f),
                    p.getFloat("miniExplosionDamage", 8f));
        } else {
            DelayedTaskScheduler.schedule(
                    () -> watchMiniRange(level, caster, p, mini, from), 1);
        }
    }

    /** Shared detonation effect used by both the main split-point explosion and each mini-rocket. */
    private void detonate(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 at,
                          float radius, float damage) {
        ParticleOptions blast = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("explosionParticle", "minecraft:explosion"));
        // A user-chosen explosion particle that cannot be resolved is skipped; the fixed second
        // burst below always plays.
        if (blast != null) {
            SpellParticles.send(level, blast, at.f_82479_, at.f_82480_, at.f_82481_, 1,
                    0, 0, 0, 0);
        }
        SpellParticles.send(level, ParticleTypes.f_123747_, at.f_82479_, at.f_82480_, at.f_82481_, 1,
                0, 0, 0, 0);

        String school = p.getString("school", "irons_spellbooks:fire");
        // The caster is passed to the gather so it can be left out of its own blast damage.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, at, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
        }

        // Every detonation, main or mini, ends with a debris scatter at the same point.
        scatterDebris(level, caster, p, at);
    }

    /** Physical, frozen+velocity block props thrown from {@code at} in a random spread, then
     *  auto-removed after {@code debrisLifeTicks}. Cosmetic only — no damage is dealt by them. */
    private void scatterDebris(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 at) {
        BlockState debrisState = resolveState(p, "debrisBlockVisual", "minecraft:cobblestone", Blocks.f_50652_);
        // Debris count is clamped to 0..12; zero spawns no chunks, and the removal task then runs
        // on an empty list.
        int count = Math.min(MAX_DEBRIS, Math.max(0, p.getInt("debrisCount", 6)));
        // At least one tick of life, so chunks are never scheduled for removal in the same tick
        // they spawn.
        int lifeTicks = Math.max(1, p.getInt("debrisLifeTicks", 20));

        List<FallingBlockEntity> chunks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FallingBlockEntity chunk = SpellMakerUtil.spawnFrozenFallingBlockProp(
                    level, BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_), debrisState);

            // Random horizontal angle with a 0.15–0.4 horizontal speed and a 0.2–0.45 upward kick,
            // so chunks burst up and out.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double speed = 0.15 + level.f_46441_.m_188500_() * 0.25;
            chunk.m_20334_(Math.cos(angle) * speed,
                    0.2 + level.f_46441_.m_188500_() * 0.25,
                    Math.sin(angle) * speed);
            chunks.add(chunk);
        }

        // All chunks from this scatter are removed together once lifeTicks have passed.
        DelayedTaskScheduler.schedule(() -> chunks.forEach(FallingBlockEntity::m_146870_), lifeTicks);
    }

    private static BlockState resolveState(ParamValues p, String key, String defaultId, Block defaultBlock) {
        ResourceLocation id = p.getResourceLocation(key, defaultId);
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(id));
        // An item with no block form maps to air; it falls back to the default block so debris is
        // never invisible.
        if (block == Blocks.f_50016_) {
            block = defaultBlock;
        }
        return block.m_49966_();
    }
}
