package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.entity.CraftedBoltProjectile;
import com.example.myspellsaddon.entity.CraftedSplitSubProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.entity.ai.EntityBounceTracker;
import com.example.myspellsaddon.entity.ai.EntityFuseTracker;
import com.example.myspellsaddon.registry.ModEntities;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.joml.Vector3f;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The shared helpers of the spell-maker templates: the param groups every template can add
 * (bound spell, entity instead of a projectile, damage over time, projectile count, particle
 * slots), id lookups, hit shapes, damage, particles, sounds and the spawned entities and props.
 *
 * <p>Every {@code ...Params()} list holds the fields the spell maker screen shows, under the keys
 * the helpers below (and the templates) read back.
 */
public final class SpellMakerUtil {

    private SpellMakerUtil() {}

    // ─── Param groups ───────────────────────────────────────────────────────────

    /** Keys of the bound-spell group. */
    public static final String SPELL_ID_KEY = "spellId";
    public static final String SPELL_LEVEL_KEY = "spellLevel";

    /** The bound spell: when set, casting the template casts that spell instead. */
    public static List<ParamDef> spellOnlyParams() {
        // spellId defaults to "", which tryBoundSpellOverride reads as no bound spell. The level
        // defaults to 1.
        return List.of(
                ParamDef.spellIdParam(SPELL_ID_KEY, "", "Bound Spell (optional, overrides the effect)"),
                ParamDef.intParam(SPELL_LEVEL_KEY, 1, "Bound Spell Level"));
    }

    /** Throw an entity with a fuse instead of the template's own effect, plus the bound spell. */
    public static List<ParamDef> entityAndSpellParams() {
        // A mutable copy, because a List.of list cannot take the bound-spell fields appended
        // below.
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.boolParam("useEntity", false, "Use Entity Instead Of Item"),
                new ParamDef("entityVisual", ParamType.ENTITY, "minecraft:parrot", "Entity"),
                ParamDef.intParam("entityVariant", -1, "Entity Variant (-1 = random)"),
                ParamDef.intParam("entityFuseTicks", 30, "Entity Fuse (ticks)")));
        out.addAll(spellOnlyParams());
        return out;
    }

    /** Damage over time: the hit is spread over the duration, one part every interval. */
    public static List<ParamDef> dotParams(boolean enabledByDefault) {
        // The defaults of 60 and 10 match the fallbacks in applyDamage and
        // tryEntityOrSpellOverride, so both must change together.
        return List.of(
                ParamDef.boolParam("damageOverTime", enabledByDefault, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"));
    }

    /** How many projectiles {@link #launchMultiple} fires, and the angle between neighbours. */
    public static List<ParamDef> projectileCountParams() {
        return List.of(
                ParamDef.intParam("projectileCount", 1, "Projectile Count"),
                ParamDef.floatParam("projectileSpreadDegrees", 10f, "Angle Between Projectiles (degrees)"));
    }

    /** The key suffix of particle slot {@code slot}: "" for slot 1 (the "particle" param), else the number. */
    private static String slotSuffix(int slot) {
        // Slots 0 and 1 share the bare keys: slot 1 reads "particleBurstCount" and slot 3 reads
        // "particle3BurstCount".
        return slot <= 1 ? "" : String.valueOf(slot);
    }

    /**
     * Particle slot {@code slot}. Slot 1 is the template's own "particle" param, so its list holds
     * only the size of the burst it makes ({@link #sendParticleBurst}); an extra slot (2 and up)
     * holds its particle ("particle2" ...), defaulting to {@code defaultParticle}, and the size of
     * its burst ({@link #fireExtraParticleSlots}).
     */
    public static List<ParamDef> particleSlotParams(int slot, String defaultParticle) {
        String key = "particle" + slotSuffix(slot);
        String label = slot <= 1 ? "Particle" : "Particle " + slot;
        List<ParamDef> out = new ArrayList<>();
        // Slot 1's particle is the template's own "particle" param, so adding it here would repeat
        // that key.
        if (slot > 1) out.add(ParamDef.particleParam(key, defaultParticle, label));
        // Slot 1 bursts default to 12 particles and extra slots to 6. sendParticleBurst and
        // fireExtraParticleSlots fall back to the same numbers.
        out.add(ParamDef.intParam(key + "BurstCount", slot <= 1 ? BURST_COUNT : EXTRA_BURST_COUNT, label + " Burst Count"));
        out.add(ParamDef.floatParam(key + "BurstSpread", BURST_SPREAD, label + " Burst Spread"));
        out.add(ParamDef.floatParam(key + "BurstSpeed", BURST_SPEED, label + " Burst Speed"));
        return out;
    }

    /** Whether a particle id names a particle that takes settings (a colour, a block or an item). */
    public static boolean particleNeedsSettings(String particleId) {
        return settingKind(particleId) != SettingKind.NONE;
    }

    /**
     * The settings of a particle that takes them, under {@code "particle" + slot + ...}: a colour
     * (and size, for dust), a block or an item. Empty for a plain particle.
     */
    public static List<ParamDef> particleSettingParams(String slot, String particleId) {
        // slot is a string here. null or "" gives the bare "particle" keys, and "2" gives
        // "particle2Color" and so on, matching the suffixes resolveParticle is handed.
        String key = "particle" + (slot == null ? "" : slot);
        String label = slot == null || slot.isEmpty() ? "Particle" : "Particle " + slot;
        return switch (settingKind(particleId)) {
            case DUST -> List.of(
                    new ParamDef(key + "Color", ParamType.COLOR, "#FF0000", label + " Color"),
                    ParamDef.floatParam(key + "Scale", 1.0f, label + " Size"));
            // Blank by default, so the particle keeps its own colour unless one is set.
            case TINT -> List.of(new ParamDef(key + "Color", ParamType.COLOR, "", label + " Color (blank = default)"));
            case BLOCK -> List.of(ParamDef.itemParam(key + "Block", "minecraft:stone", label + " Block"));
            case ITEM -> List.of(ParamDef.itemParam(key + "Item", "minecraft:snowball", label + " Item"));
            case NONE -> List.of();
        };
    }

    /** One more step of a step pattern: its angle and distance. */
    public static List<ParamDef> stepSlotParams(int slot, float defaultAngle, float defaultDistance) {
        return List.of(
                ParamDef.floatParam("step" + slot + "Angle", defaultAngle, "Step " + slot + " Angle (degrees)"),
                ParamDef.floatParam("step" + slot + "Distance", defaultDistance, "Step " + slot + " Distance"));
    }

    /** One more roulette outcome: an effect with its duration and amplifier. */
    public static List<ParamDef> outcomeSlotParams(int slot, String defaultEffect) {
        return List.of(
                ParamDef.mobEffectParam("outcome" + slot + "Effect", defaultEffect, "Outcome " + slot + " Effect"),
                ParamDef.intParam("outcome" + slot + "DurationTicks", 100, "Outcome " + slot + " Duration (ticks)"),
                ParamDef.intParam("outcome" + slot + "Amplifier", 0, "Outcome " + slot + " Amplifier"));
    }

    /** One more effect applied on hit: the effect with its duration and amplifier. */
    public static List<ParamDef> onHitEffectSlotParams(int slot) {
        return List.of(
                ParamDef.mobEffectParam("onHitEffect" + slot, "minecraft:slowness", "On-Hit Effect " + slot),
                ParamDef.intParam("onHitEffect" + slot + "DurationTicks", 60, "On-Hit Effect " + slot + " Duration (ticks)"),
                ParamDef.intParam("onHitEffect" + slot + "Amplifier", 0, "On-Hit Effect " + slot + " Amplifier"));
    }

    // ─── Id lookups ─────────────────────────────────────────────────────────────

    /** The item of an id; null when the id is null or names no item. */
    public static Item resolveItem(ResourceLocation id) {
        return id == null ? null : ForgeRegistries.ITEMS.getValue(id);
    }

    /** The mob effect of an id; null when the id is null or names no effect. */
    public static MobEffect resolveMobEffect(ResourceLocation id) {
        return id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
    }

    /**
     * The particle of an id, ready to send; null when the id names no particle. A particle that
     * takes settings reads them from the running cast's values (slot 1 keys).
     */
    public static ParticleOptions resolveParticle(ResourceLocation id) {
        return resolveParticle(id, null);
    }

    /** Like {@link #resolveParticle(ResourceLocation)}; a block or item particle shows {@code visual} unless the cast sets its own. */
    public static ParticleOptions resolveParticle(ResourceLocation id, Item visual) {
        return resolveParticle(id, visual, SpellCastContext.current(), "");
    }

    private enum SettingKind { NONE, DUST, TINT, BLOCK, ITEM }

    /**
     * A null or unknown id gives NONE.
     */
    private static SettingKind settingKind(String particleId) {
        ResourceLocation id = particleId == null ? null : ResourceLocation.m_135820_(particleId);
        ParticleType type = id == null ? null : ForgeRegistries.PARTICLE_TYPES.getValue(id);
        if (type == null) return SettingKind.NONE;
        // These two types are tested before the ParticleOptions check, so they count as TINT even
        // when they could be sent as they are.
        if (type == ParticleTypes.f_123811_ || type == ParticleTypes.f_123770_) return SettingKind.TINT;
        // Any other type that is itself a ParticleOptions needs no settings.
        if (type instanceof ParticleOptions) return SettingKind.NONE;
        // Only the path is matched, so a type from any namespace with the path "dust" or "item",
        // or a path containing "block", takes those settings.
        String path = id.m_135815_();
        if (path.equals("dust")) return SettingKind.DUST;
        if (path.equals("item")) return SettingKind.ITEM;
        if (path.contains("block") || path.equals("falling_dust")) return SettingKind.BLOCK;
        return SettingKind.NONE;
    }

    private static ParticleOptions resolveParticle(ResourceLocation id, Item visual, ParamValues values, String slot) {
        if (id == null) return null;
        ParticleType type = ForgeRegistries.PARTICLE_TYPES.getValue(id);
        if (type == null) return null;
        // A ready-made type returns before any setting is read, so values may be null for it.
        if (type instanceof ParticleOptions ready) return ready;
        String key = "particle" + slot;
        switch (settingKind(id.toString())) {
            case DUST: {
                int rgb = BeamFx.parseColor(values == null ? "" : values.getString(key + "Color", "#FF0000"), 0xFF0000);
                // The size is held to 0.01..4. Without values it is 1.
                float scale = values == null ? 1f : Math.max(0.01f, Math.min(4f, values.getFloat(key + "Scale", 1f)));
                // Each channel is divided by 255: 0x3366FF becomes (0.2, 0.4, 1.0).
                return new DustParticleOptions(new Vector3f(((rgb >> 16) & 0xFF) / 255f,
                        ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f), scale);
            }
            case BLOCK: {
                Item blockItem = values == null ? null
                        : resolveItem(ResourceLocation.m_135820_(values.getString(key + "Block", "")));
                // An empty result, or Items.f_41852_, falls back to visual. A non-block item, or
                // one whose block is Blocks.f_50016_, then gives Blocks.f_50069_, so the particle
                // always has a block.
                if (blockItem == null || blockItem == Items.f_41852_) blockItem = visual;
                BlockState state = blockItem instanceof BlockItem bi && bi.m_40614_() != Blocks.f_50016_
                        ? bi.m_40614_().m_49966_() : Blocks.f_50069_.m_49966_();
                return new BlockParticleOption(type, state);
            }
            case ITEM: {
                Item item = values == null ? null
                        : resolveItem(ResourceLocation.m_135820_(values.getString(key + "Item", "")));
                // The cast's item comes first, then visual, then Items.f_42452_, so the particle
                // always has an item.
                if (item == null || item == Items.f_41852_) item = visual != null ? visual : Items.f_42452_;
                return new ItemParticleOption(type, new ItemStack(item));
            }
            // Any other kind gives null, and the burst and line helpers skip a null particle.
            default:
                return null;
        }
    }

    /**
     * The damage source of a spell hit of {@code school}: magic caused by {@code owner} through
     * {@code direct} (either may be null).
     */
    public static DamageSource resolveDamageSource(ServerLevel level, Entity direct, LivingEntity owner, String school) {
        // The direct entity is preferred as the cause. With neither entity, the source names no
        // one.
        Entity through = direct != null ? direct : owner;
        if (through == null) return level.m_269111_().m_269425_();
        return level.m_269111_().m_269104_(through, owner);
    }

    // ─── Damage ─────────────────────────────────────────────────────────────────

    /** {@link #applyDamage(ServerLevel, Entity, LivingEntity, LivingEntity, float, String, boolean, int, int)} with the damage-over-time settings and hit sounds of {@code values}. */
    public static void applyDamage(ServerLevel level, Entity direct, LivingEntity owner, LivingEntity target,
                                   float damage, String school, ParamValues values) {
        boolean dot = values != null && values.getBoolean("damageOverTime", false);
        // Without values, the DoT defaults match dotParams: 60 ticks, one part every 10.
        int duration = values == null ? 60 : values.getInt("dotDurationTicks", 60);
        int interval = values == null ? 10 : values.getInt("dotTickInterval", 10);
        hit(level, direct, owner, target, damage, school, dot, duration, interval, values);
    }

    /**
     * Deals {@code damage} of {@code school} to {@code target}. With damage over time the damage is
     * instead split into equal parts, one every {@code dotInterval} ticks over {@code dotDuration}
     * ticks (see {@link DamageOverTimeManager}). Plays the running cast's on-hit/on-kill sounds.
     */
    public static void applyDamage(ServerLevel level, Entity direct, LivingEntity owner, LivingEntity target,
                                   float damage, String school, boolean damageOverTime, int dotDuration, int dotInterval) {
        hit(level, direct, owner, target, damage, school, damageOverTime, dotDuration, dotInterval,
                SpellCastContext.current());
    }

    private static void hit(ServerLevel level, Entity direct, LivingEntity owner, LivingEntity target, float damage,
                            String school, boolean dot, int duration, int interval, ParamValues values) {
        // A null or dead target, or damage of 0 or less, gets nothing, not even the hit sound.
        if (target == null || !target.m_6084_() || damage <= 0f) return;
        if (dot) {
            // Example: 12 damage over 60 ticks every 10 gives 6 parts of 2, and 25 ticks every 10
            // gives 2 parts of 6. An interval of 0 becomes 1. A duration shorter than the interval
            // becomes one interval, so the whole hit lands as a single part.
            int every = Math.max(1, interval);
            int lasting = Math.max(every, duration);
            int parts = Math.max(1, lasting / every);
            DamageOverTimeManager.apply(target, owner, damage / parts, every, lasting, school);
        } else {
            target.m_6469_(resolveDamageSource(level, direct, owner, school), damage);
        }
        // The sound follows either branch, so a DoT hit sounds once, when it is applied.
        SpellSounds.onDamage(level, target, values);
    }

    // ─── Aiming and shapes ──────────────────────────────────────────────────────

    /** Where a cast leaves the caster: just below the eyes. */
    public static Vec3 castOrigin(LivingEntity caster) {
        return caster.m_146892_().m_82520_(0, -0.2, 0);
    }

    /** The first block the caster looks at within {@code range}, or the point {@code range} ahead. */
    public static Vec3 getTargetedPoint(ServerLevel level, LivingEntity caster, float range) {
        Vec3 eye = caster.m_146892_();
        // The look vector is normalized first, so range is in blocks. Fluids are ignored and only
        // block collision shapes stop the ray; entities never do.
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82541_().m_82490_(range));
        HitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A miss returns the full-range point, so the result is never null.
        return hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : end;
    }

    /**
     * Where a caster moved by {@code path} from its feet comes to rest: {@code margin} short of the
     * first solid block that the eyes, or a ray from half a block above the feet down to the end,
     * would pass through; a wall closer than the margin means no move. Where that feet ray meets the
     * top of a block, the caster stands on it instead. The end is never higher than the start or
     * the path at that point, so the head keeps the room it had, nor lower than a block top that
     * feet ray met.
     */
    public static Vec3 clearLanding(ServerLevel level, LivingEntity caster, Vec3 path, double margin) {
        Vec3 from = caster.m_20182_();
        // The feet ray starts half a block up and ends at from + path, since drop is path lowered
        // by that same half block.
        Vec3 feet = from.m_82520_(0, 0.5, 0);
        Vec3 drop = path.m_82520_(0, -0.5, 0);
        double travel = drop.m_82553_();
        double ground = -Double.MAX_VALUE;
        for (Vec3 start : new Vec3[]{feet, caster.m_146892_()}) {
            BlockHitResult hit = level.m_45547_(new ClipContext(start, start.m_82549_(start == feet ? drop : path),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // A feet-ray hit on an upward face is a floor: the caster stands on it, with no
                // margin taken off. Any other hit stops margin short, and travel never goes below
                // zero.
                boolean top = start == feet && hit.m_82434_() == Direction.UP;
                if (top) ground = hit.m_82450_().f_82480_;
                travel = Math.min(travel, Math.max(0.0, start.m_82554_(hit.m_82450_()) - (top ? 0.0 : margin)));
            }
        }
        // Example: path (4, 0, 0), margin 0.5 and an eye-ray wall 3 away give travel 2.5 of |drop|
        // 4.03. So part is 0.62 and the end x is 2.48, while y comes out 0.19 above from and is
        // then held down to from's y.
        double part = travel / drop.m_82553_();
        Vec3 to = feet.m_82549_(drop.m_82490_(part));
        // The y clamp: no higher than the start plus the rising part of the path, and no lower
        // than the floor top met.
        return new Vec3(to.f_82479_, Math.max(ground, Math.min(to.f_82480_,
                from.f_82480_ + Math.max(0.0, path.f_82480_ * part))), to.f_82481_);
    }

    /**
     * {@code point} moved onto the ground: down to the top of the first block with a collision
     * shape below it (up to 24 blocks), or up out of a block it is inside of (up to 8). A point
     * with no ground in reach stays where it is.
     */
    public static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 point) {
        BlockPos start = BlockPos.m_274561_(point.f_82479_, point.f_82480_, point.f_82481_);
        // Inside a block, the point climbs to the first free block and stands at its bottom. After
        // 8 solid blocks it stays where it is.
        if (solid(level, start)) {
            for (int up = 1; up <= 8; up++) {
                BlockPos pos = start.m_6630_(up);
                if (!solid(level, pos)) return new Vec3(point.f_82479_, pos.m_123342_(), point.f_82481_);
            }
            // The same object comes back whenever no ground is found, and watchLanding tells "no
            // ground" apart by that identity.
            return point;
        }
        for (int down = 1; down <= 24; down++) {
            BlockPos pos = start.m_6630_(-down);
            // The standing height is the block's y + 1, the top of the block found.
            if (solid(level, pos)) return new Vec3(point.f_82479_, pos.m_123342_() + 1, point.f_82481_);
        }
        return point;
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        // Solid means a non-empty collision shape, so blocks that can be walked through do not
        // count.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    /** Squared distance from {@code point} to the nearest point of the entity's box. */
    private static double boxDistanceSqr(Entity entity, Vec3 point) {
        AABB box = entity.m_20191_();
        // Each axis gives how far the point lies outside the box, or 0 inside it. Example: box x
        // 0..1 and point x 3 give dx 2.
        double dx = Math.max(Math.max(box.f_82288_ - point.f_82479_, 0), point.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - point.f_82480_, 0), point.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - point.f_82481_, 0), point.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Living, non-spectator entities whose box comes within {@code radius} of {@code center}, except {@code exclude}. */
    public static List<LivingEntity> gatherInRadius(ServerLevel level, Vec3 center, double radius, LivingEntity exclude) {
        double r = Math.max(0, radius);
        // The box query only narrows the search; the exact test is the box distance. So a large
        // mob whose centre lies outside the radius still counts when its box reaches in. A
        // negative radius acts as 0.
        return level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(r),
                e -> e != exclude && e.m_6084_() && !e.m_5833_() && boxDistanceSqr(e, center) <= r * r);
    }

    /** {@link #gatherAlongLine(ServerLevel, Vec3, Vec3, LivingEntity, double)} half a block wide. */
    public static List<LivingEntity> gatherAlongLine(ServerLevel level, Vec3 from, Vec3 to, LivingEntity exclude) {
        return gatherAlongLine(level, from, to, exclude, 0.5);
    }

    /**
     * Living, non-spectator entities that the segment {@code from}-{@code to} passes within
     * {@code thickness} of, nearest to {@code from} first, except {@code exclude}.
     */
    public static List<LivingEntity> gatherAlongLine(ServerLevel level, Vec3 from, Vec3 to, LivingEntity exclude,
                                                     double thickness) {
        double t = Math.max(0, thickness);
        // The search box gets half a block more than the thickness, and each entity's box is grown
        // by the thickness before the segment test.
        List<LivingEntity> out = new ArrayList<>(level.m_6443_(LivingEntity.class,
                new AABB(from, to).m_82400_(t + 0.5),
                e -> e != exclude && e.m_6084_() && !e.m_5833_() && touchesSegment(e.m_20191_().m_82400_(t), from, to)));
        out.sort((a, b) -> Double.compare(a.m_20238_(from), b.m_20238_(from)));
        return out;
    }

    private static boolean touchesSegment(AABB box, Vec3 from, Vec3 to) {
        return box.m_82390_(from) || box.m_82371_(from, to).isPresent();
    }

    /** The nearest living, non-spectator entity within {@code radius} of {@code pos}, except {@code exclude}; null if none. */
    public static LivingEntity findNearestLiving(ServerLevel level, Vec3 pos, double radius, LivingEntity exclude) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // On equal distance, the entity listed first is kept.
        for (LivingEntity e : gatherInRadius(level, pos, radius, exclude)) {
            double d = e.m_20238_(pos);
            if (d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        return best;
    }

    // ─── Particles and sounds ───────────────────────────────────────────────────

    static final int BURST_COUNT = 12;
    /**
     * Shared defaults: particleSlotParams offers them and the burst senders fall back to them.
     */
    static final int EXTRA_BURST_COUNT = 6;
    static final float BURST_SPREAD = 0.3f;
    static final float BURST_SPEED = 0.02f;

    /** How many extra particle slots a cast uses (0..9). */
    private static int extraSlots(ParamValues values) {
        // At most 9 extra slots, particle2 to particle10. No values means none.
        return values == null ? 0 : Math.max(0, Math.min(9, values.getInt("extraParticleCount", 0)));
    }

    /**
     * A burst of {@code particle} at a point, sized by the cast's slot-1 burst params and tinted by
     * its particle colour, followed by a burst of each of its extra particle slots there.
     */
    public static void sendParticleBurst(ServerLevel level, double x, double y, double z, ParamValues values,
                                         ParticleOptions particle) {
        // Marked before anything is sent, and only when extra slots exist.
        if (extraSlots(values) > 0) SpellParticles.markBurstHandled(values);
        if (particle != null) {
            // The count is held to 1..300.
            int count = values == null ? BURST_COUNT : Math.max(1, Math.min(300, values.getInt("particleBurstCount", BURST_COUNT)));
            double spread = values == null ? BURST_SPREAD : values.getFloat("particleBurstSpread", BURST_SPREAD);
            double speed = values == null ? BURST_SPEED : values.getFloat("particleBurstSpeed", BURST_SPEED);
            SpellParticles.withSlot("", () -> SpellParticles.sendFor(values, level, particle, x, y, z, count,
                    spread, spread, spread, speed));
        }
        // Extra slots fire even when particle is null.
        fireExtraParticleSlots(level, x, y, z, values);
    }

    /** A burst of each extra particle slot (particle2 .. particle{1 + extraParticleCount}) of the cast at a point. */
    public static void fireExtraParticleSlots(ServerLevel level, double x, double y, double z, ParamValues values) {
        // extraSlots returns 0 for null values, so values is never null inside the loop.
        int extra = extraSlots(values);
        for (int slot = 2; slot <= 1 + extra; slot++) {
            String key = "particle" + slot;
            String suffix = String.valueOf(slot);
            // The slot suffix makes resolveParticle read this slot's settings (particle3Color and
            // so on). An unknown particle id skips the slot.
            ParticleOptions particle = resolveParticle(values.getResourceLocation(key, "minecraft:crit"), null, values, suffix);
            if (particle == null) continue;
            int count = Math.max(1, Math.min(300, values.getInt(key + "BurstCount", EXTRA_BURST_COUNT)));
            double spread = values.getFloat(key + "BurstSpread", BURST_SPREAD);
            double speed = values.getFloat(key + "BurstSpeed", BURST_SPEED);
            SpellParticles.withSlot(suffix, () -> SpellParticles.sendFor(values, level, particle, x, y, z, count,
                    spread, spread, spread, speed));
        }
    }

    /**
     * {@code points} particles evenly spaced from {@code from} to {@code to}, both ends included;
     * the running cast's Beam Style draws a beam instead when it asks for one ({@link BeamFx#line}).
     */
    public static void spawnParticleLine(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to, int points) {
        spawnParticleLineFor(null, level, particle, from, to, points);
    }

    /** Like {@link #spawnParticleLine}, sent under {@code values}' cast (its colour, its extra particles, its beam). */
    public static void spawnParticleLineFor(ParamValues values, ServerLevel level, ParticleOptions particle,
                                            Vec3 from, Vec3 to, int points) {
        // When BeamFx draws a beam, it replaces the particles and nothing else is sent.
        if (values == null ? BeamFx.line(level, from, to)
                : BeamFx.pathWith(values, level, List.of(from, to), BeamFx.PARTICLES)) return;
        if (particle == null) return;
        // At least 2 points, so n - 1 is never 0. Five points land at 0, 1/4, 1/2, 3/4 and 1 of
        // the way.
        int n = Math.max(2, points);
        for (int i = 0; i < n; i++) {
            Vec3 p = from.m_165921_(to, (double) i / (n - 1));
            SpellParticles.sendFor(values, level, particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /** {@code points} particles evenly spaced on a level circle of {@code radius} around {@code center}. */
    public static void spawnParticleRing(ServerLevel level, ParticleOptions particle, Vec3 center, double radius, int points) {
        if (particle == null) return;
        // At least one point. Four points sit 90 degrees apart, starting on +x; radius 0 puts them
        // all on the center.
        int n = Math.max(1, points);
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            SpellParticles.send(level, particle, center.f_82479_ + Math.cos(a) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    /** A template's own sound, through the cast's built-in sound overrides (see {@link SpellSounds#playBuiltin}). */
    public static void playSoundId(ServerLevel level, Vec3 pos, String soundId, float volume, float pitch) {
        SpellSounds.playBuiltin(level, pos, soundId, volume, pitch);
    }

    // ─── Bound spell and entity overrides ───────────────────────────────────────

    /** Bound spells nest at most this deep, so a spell bound to itself cannot loop. */
    private static final int MAX_BOUND_DEPTH = 4;
    /**
     * One int[] per thread, so the depth can be raised and lowered in place without set(). Nested
     * casts on one thread share it.
     */
    private static final ThreadLocal<int[]> BOUND_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Casts the spell of {@code spellId} at {@code spellLevel} from {@code caster}, without mana or
     * cooldown. False when the id names no spell or bound spells nest too deep.
     */
    public static boolean castBoundSpell(ServerLevel level, LivingEntity caster, String spellId, int spellLevel) {
        if (spellId == null || spellId.isBlank()) return false;
        AbstractSpell spell = SpellRegistry.getSpell(spellId.trim());
        if (spell == null) return false;
        // Checked after the lookup, so an unknown id never counts toward the depth.
        int[] depth = BOUND_DEPTH.get();
        if (depth[0] >= MAX_BOUND_DEPTH) return false;
        depth[0]++;
        try {
            // Players cast as from a scroll, anything else as a mob. The level is at least 1.
            CastSource source = caster instanceof Player ? CastSource.SCROLL : CastSource.MOB;
            spell.onCast(level, Math.max(1, spellLevel), caster, source, MagicData.getPlayerMagicData(caster));
        } finally {
            // finally keeps the depth right even when the spell throws.
            depth[0]--;
        }
        return true;
    }

    /** When the values bind a spell ("spellId"), casts it instead of the template and returns true. */
    public static boolean tryBoundSpellOverride(ServerLevel level, LivingEntity caster, ParamValues values) {
        // values must not be null. A blank id leaves the template to run its own effect.
        String spellId = values.getString(SPELL_ID_KEY, "");
        if (spellId.isBlank()) return false;
        return castBoundSpell(level, caster, spellId, Math.max(1, values.getInt(SPELL_LEVEL_KEY, 1)));
    }

    /**
     * The bound spell, or with "useEntity" the chosen entity thrown from the caster, which explodes
     * for {@code damage} in {@code radius} when its fuse runs out. True when either replaced the
     * template's own effect.
     */
    public static boolean tryEntityOrSpellOverride(ServerLevel level, LivingEntity caster, ParamValues values,
                                                   float damage, float radius, String school, ParticleOptions particle) {
        if (tryBoundSpellOverride(level, caster, values)) return true;
        // The bound spell is tried first, so it wins over useEntity.
        if (!values.getBoolean("useEntity", false)) return false;
        Vec3 look = caster.m_20154_();
        // Spawned half a block ahead of the cast origin, and thrown at 1.3 times the look with
        // 0.25 added upward.
        Vec3 spawn = castOrigin(caster).m_82549_(look.m_82490_(0.5));
        // False also when the entity could not be made or added, so the caller sees no override.
        return spawnFuseEntity(level, values.getResourceLocation("entityVisual", "minecraft:parrot"), spawn,
                look.m_82490_(1.3).m_82520_(0, 0.25, 0), caster, damage, radius, school, particle,
                Math.max(1, values.getInt("entityFuseTicks", 30)), null,
                values.getBoolean("damageOverTime", false), values.getInt("dotDurationTicks", 60),
                values.getInt("dotTickInterval", 10), values.getInt("entityVariant", -1), values) != null;
    }

    // ─── Spawned entities ───────────────────────────────────────────────────────

    /** Makes an entity of {@code typeId} at {@code pos}, with {@code variant} when it is 0 or more; null if the type is unknown. */
    private static Entity createEntity(ServerLevel level, ResourceLocation typeId, Vec3 pos, int variant) {
        EntityType<?> type = typeId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        if (type == null) return null;
        Entity entity = type.m_20615_(level);
        if (entity == null) return null;
        // The yaw is random within 0..360 and the pitch is 0.
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, level.f_46441_.m_188501_() * 360f, 0f);
        if (variant >= 0) {
            // The variant goes through a full save and load of the entity's data with "Variant"
            // set. A negative variant leaves the type's own choice.
            CompoundTag tag = entity.m_20240_(new CompoundTag());
            tag.m_128405_("Variant", variant);
            entity.m_20258_(tag);
        }
        return entity;
    }

    /**
     * Readies an entity a spell spawns for {@code caster}: a projectile gets the caster as owner,
     * and the entity faces along {@code velocity}.
     */
    public static void prepareSpawnedEntity(Entity entity, LivingEntity caster, Vec3 velocity) {
        // Only a Projectile gets an owner, and a null caster leaves it unowned.
        if (entity instanceof Projectile projectile && caster != null) projectile.m_5602_(caster);
        // Near-zero velocities leave the facing alone. Example: velocity (1, 0, 0) gives yaw -90,
        // and straight up gives pitch -90.
        if (velocity != null && velocity.m_82556_() > 1.0E-6) {
            double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
            entity.m_146922_((float) Math.toDegrees(Math.atan2(-velocity.f_82479_, velocity.f_82481_)));
            entity.m_146926_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, horizontal)));
        }
    }

    /**
     * Throws an entity of {@code typeId} from {@code pos} with {@code velocity}; when its fuse runs
     * out it bursts {@code particle}, damages everything but the caster in {@code radius} and is
     * removed, then {@code onExplode} (may be null) gets the point. Returns the entity, or null.
     */
    public static Entity spawnFuseEntity(ServerLevel level, ResourceLocation typeId, Vec3 pos, Vec3 velocity,
                                         LivingEntity caster, float damage, float radius, String school,
                                         ParticleOptions particle, int fuseTicks, Consumer<Vec3> onExplode,
                                         boolean damageOverTime, int dotDuration, int dotInterval, int variant) {
        return spawnFuseEntity(level, typeId, pos, velocity, caster, damage, radius, school, particle, fuseTicks,
                onExplode, damageOverTime, dotDuration, dotInterval, variant, null);
    }

    /** Like the other spawnFuseEntity; the blast's particles follow {@code particleValues} (may be null). */
    public static Entity spawnFuseEntity(ServerLevel level, ResourceLocation typeId, Vec3 pos, Vec3 velocity,
                                         LivingEntity caster, float damage, float radius, String school,
                                         ParticleOptions particle, int fuseTicks, Consumer<Vec3> onExplode,
                                         boolean damageOverTime, int dotDuration, int dotInterval, int variant,
                                         ParamValues particleValues) {
        Entity entity = createEntity(level, typeId, pos, variant);
        if (entity == null) return null;
        prepareSpawnedEntity(entity, caster, velocity);
        if (velocity != null) {
            entity.m_20256_(velocity);
            entity.f_19864_ = true;
        }
        // Only an entity the level accepted gets a fuse. A refused one gives null and is never
        // tracked.
        if (!level.m_7967_(entity)) return null;
        // A fuse of 0 or less becomes 1 tick.
        EntityFuseTracker.register(entity, caster, damage, radius, school, particle, Math.max(1, fuseTicks),
                onExplode, damageOverTime, dotDuration, dotInterval, particleValues);
        return entity;
    }

    /**
     * Throws an entity of {@code typeId} that bounces (see {@link EntityBounceTracker}) and
     * explodes on touching a living entity or when its fuse runs out. Returns it, or null.
     */
    public static Entity spawnBouncingEntity(ServerLevel level, ResourceLocation typeId, Vec3 pos, Vec3 velocity,
                                             LivingEntity caster, float damage, float radius, String school,
                                             ParticleOptions particle, int fuseTicks, boolean damageOverTime,
                                             int dotDuration, int dotInterval, int variant, ParamValues particleValues) {
        Entity entity = spawnLoose(level, typeId, pos, velocity, caster, variant);
        if (entity == null) return null;
        EntityBounceTracker.register(entity, caster, damage, radius, school, particle, fuseTicks,
                damageOverTime, dotDuration, dotInterval, particleValues, velocity);
        return entity;
    }

    /** Like the other spawnBouncingEntity, with its own gravity, bounce, spin and bounce limit. */
    public static Entity spawnBouncingEntity(ServerLevel level, ResourceLocation typeId, Vec3 pos, Vec3 velocity,
                                             LivingEntity caster, float damage, float radius, String school,
                                             ParticleOptions particle, int fuseTicks, boolean damageOverTime,
                                             int dotDuration, int dotInterval, int variant, ParamValues particleValues,
                                             double gravity, float restitution, float spinDegreesPerTick, int maxBounces) {
        Entity entity = spawnLoose(level, typeId, pos, velocity, caster, variant);
        if (entity == null) return null;
        EntityBounceTracker.register(entity, caster, damage, radius, school, particle, fuseTicks,
                damageOverTime, dotDuration, dotInterval, particleValues, velocity,
                gravity, restitution, spinDegreesPerTick, maxBounces);
        return entity;
    }

    private static Entity spawnLoose(ServerLevel level, ResourceLocation typeId, Vec3 pos, Vec3 velocity,
                                     LivingEntity caster, int variant) {
        Entity entity = createEntity(level, typeId, pos, variant);
        if (entity == null) return null;
        prepareSpawnedEntity(entity, caster, velocity);
        if (velocity != null) entity.m_20256_(velocity);
        // Null when the level refuses the entity, so no bounce tracker is registered for it.
        return level.m_7967_(entity) ? entity : null;
    }

    /**
     * The Split template's secondaries from {@code pos}: "splitCount" of them spread evenly around
     * {@code forward}, each a small projectile (or, with "secondaryIsEntity", a fused entity)
     * dealing "secondaryDamage" in "secondaryRadius".
     */
    public static void spawnSplitSecondaries(ServerLevel level, LivingEntity owner, Vec3 pos, Vec3 forward,
                                             ParamValues values) {
        if (values == null) return;
        // Between 1 and 32 secondaries.
        int count = Math.max(1, Math.min(32, values.getInt("splitCount", 3)));
        float damage = values.getFloat("secondaryDamage", 8f);
        float radius = values.getFloat("secondaryRadius", 2f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        boolean dot = values.getBoolean("damageOverTime", false);
        int dotDuration = values.getInt("dotDurationTicks", 60);
        int dotInterval = values.getInt("dotTickInterval", 10);
        Vec3 flat = new Vec3(forward.f_82479_, 0, forward.f_82481_);
        // A straight-up or straight-down forward has no level part, so +z is used instead.
        if (flat.m_82556_() < 1.0E-6) flat = new Vec3(0, 0, 1);
        flat = flat.m_82541_();
        for (int i = 0; i < count; i++) {
            // Evenly spaced around the level direction and tilted up by 0.2: 4 secondaries leave
            // at 0, 90, 180 and 270 degrees.
            Vec3 dir = yRotate(flat, 2 * Math.PI * i / count).m_82520_(0, 0.2, 0).m_82541_();
            if (values.getBoolean("secondaryIsEntity", false)) {
                spawnFuseEntity(level, values.getResourceLocation("secondaryEntity", "minecraft:parrot"), pos,
                        dir.m_82490_(0.6), owner, damage, radius, school, particle,
                        Math.max(1, values.getInt("entityFuseTicks", 30)), null, dot, dotDuration, dotInterval,
                        values.getInt("entityVariant", -1), values);
                continue;
            }
            // Without an owner, the projectile is built from its registered type.
            CraftedSplitSubProjectile sub = owner != null ? new CraftedSplitSubProjectile(level, owner)
                    : new CraftedSplitSubProjectile(ModEntities.CRAFTED_SPLIT_SUB.get(), level);
            sub.setVisual(resolveItem(values.getResourceLocation("secondaryVisual", "minecraft:snowball")),
                    damage, radius, particle, school);
            sub.setDamageOverTime(dot, dotDuration, dotInterval);
            sub.setParticleValues(values);
            sub.setModelId(values.getString("secondaryVisualModel", ""));
            sub.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Speed 0.8 with no inaccuracy, so the spacing stays even.
            sub.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 0.8f, 0f);
            level.m_7967_(sub);
        }
    }

    /**
     * One turret shot from {@code muzzle} at {@code target}: an entity of {@code boltEntityId}
     * (fused to burst on arrival) or a bolt showing {@code boltVisual}.
     */
    public static void fireTurretBolt(ServerLevel level, Vec3 muzzle, LivingEntity target, LivingEntity owner,
                                      boolean useEntity, ResourceLocation boltEntityId, Item boltVisual, float damage,
                                      String school, boolean damageOverTime, int dotDuration, int dotInterval,
                                      double speed, int variant, ParamValues particleValues) {
        if (target == null) return;
        // Aimed at the target's mid-height. A target sitting at the muzzle itself is skipped.
        Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(muzzle);
        if (aim.m_82556_() < 1.0E-6) return;
        // The speed is at least 0.1 block per tick.
        double v = Math.max(0.1, speed);
        Vec3 dir = aim.m_82541_();
        if (useEntity) {
            // The fuse equals the flight time, so the entity bursts about where the target was: 12
            // blocks at 1.5 gives 8 ticks.
            int fuse = Math.max(1, (int) Math.ceil(aim.m_82553_() / v));
            ParticleOptions particle = particleValues == null ? null
                    : resolveParticle(particleValues.getResourceLocation("particle", "minecraft:crit"));
            // Entity bolts always burst with a blast radius of 1.0.
            Entity bolt = spawnFuseEntity(level, boltEntityId, muzzle, dir.m_82490_(v), owner, damage, 1.0f, school,
                    particle, fuse, null, damageOverTime, dotDuration, dotInterval, variant, particleValues);
            if (bolt != null) bolt.m_20242_(true);
            return;
        }
        CraftedBoltProjectile bolt = new CraftedBoltProjectile(level, owner);
        bolt.setVisual(boltVisual != null ? boltVisual : Items.f_42452_, damage, school);
        bolt.setDamageOverTime(damageOverTime, dotDuration, dotInterval);
        bolt.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        bolt.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, (float) v, 0f);
        level.m_7967_(bolt);
    }

    private static Vec3 yRotate(Vec3 v, double radians) {
        double cos = Math.cos(radians), sin = Math.sin(radians);
        // Turns around the y axis: (0, 0, 1) turned by pi/2 gives (1, 0, 0).
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }

    /** {@link #launchMultipleIndexed} without the index. */
    public static void launchMultiple(ServerLevel level, LivingEntity caster, ParamValues values,
                                      Supplier<? extends Projectile> factory) {
        launchMultipleIndexed(level, caster, values, i -> factory.get());
    }

    /**
     * Fires "projectileCount" projectiles made by {@code factory} (given each one's index) from the
     * caster's eyes along its look, fanned sideways "projectileSpreadDegrees" apart around the aim.
     */
    public static void launchMultipleIndexed(ServerLevel level, LivingEntity caster, ParamValues values,
                                             IntFunction<? extends Projectile> factory) {
        // values must not be null. Between 1 and 32 projectiles are fired.
        int count = Math.max(1, Math.min(32, values.getInt("projectileCount", 1)));
        double spread = values.getFloat("projectileSpreadDegrees", 10f);
        Vec3 look = caster.m_20154_();
        for (int i = 0; i < count; i++) {
            Projectile projectile = factory.apply(i);
            if (projectile == null) continue;
            // The fan is centred on the look: 3 projectiles 10 degrees apart get -10, 0 and 10,
            // and 4 get -15, -5, 5 and 15. A null from the factory leaves its gap in the fan.
            Vec3 dir = yRotate(look, Math.toRadians((i - (count - 1) / 2.0) * spread));
            Vec3 start = caster.m_146892_().m_82549_(dir.m_82490_(0.5));
            projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Speed 1.4 with an inaccuracy of 1.0.
            projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 1.0f);
            level.m_7967_(projectile);
        }
    }

    // ─── Visuals and block props ────────────────────────────────────────────────

    /** Shows {@code item} on the projectile at normal size. */
    public static void applyVisual(ThrowableItemProjectile projectile, Item item) {
        applyVisual(projectile, item, 1f, VisualTransform.DEFAULT);
    }

    /** Shows {@code item} on the projectile, scaled by {@code scale}. */
    public static void applyVisual(ThrowableItemProjectile projectile, Item item, float scale) {
        applyVisual(projectile, item, scale, VisualTransform.DEFAULT);
    }

    /**
     * Shows {@code item} (a snowball when null) on the projectile; the scale and the transform ride
     * on the item stack for the renderer.
     */
    public static void applyVisual(ThrowableItemProjectile projectile, Item item, float scale, VisualTransform transform) {
        // Items.f_41852_ counts as no item.
        ItemStack stack = new ItemStack(item != null && item != Items.f_41852_ ? item : Items.f_42452_);
        // The scale is written only when it differs from 1 and is a finite positive number;
        // otherwise nothing is stored.
        if (scale != 1f && Float.isFinite(scale) && scale > 0f) stack.m_41784_().m_128350_("MsaVisualScale", scale);
        if (transform != null) transform.writeTo(stack);
        projectile.m_37446_(stack);
    }

    /** Sets the block a block display shows. */
    public static void setBlockDisplayState(Display.BlockDisplay display, BlockState state) {
        display.m_269329_(state);
    }

    /**
     * A falling block showing {@code state} at {@code pos}, held still in the air (no gravity, no
     * motion) as a prop until the caller removes it. Whatever block stood at {@code pos} stays.
     */
    public static FallingBlockEntity spawnFrozenFallingBlockProp(ServerLevel level, BlockPos pos, BlockState state) {
        // Making the falling block may change the block at pos. If it did, the old state is put
        // back right away.
        BlockState before = level.m_8055_(pos);
        FallingBlockEntity prop = FallingBlockEntity.m_201971_(level, pos, state);
        if (level.m_8055_(pos) != before) level.m_46597_(pos, before);
        prop.m_20242_(true);
        prop.m_20256_(Vec3.f_82478_);
        prop.f_31943_ = false;
        PropSkins.attach(prop, PropSkins.forBlock(state));
        return prop;
    }

    /**
     * A falling block of {@code state} dropped from {@code pos} that vanishes where it lands instead
     * of becoming a block, hurting what it lands on by {@code damagePerBlock} per block fallen (at
     * most {@code maxDamage}; nothing when either is 0).
     */
    public static FallingBlockEntity spawnDespawningFallingBlock(ServerLevel level, BlockPos pos, BlockState state,
                                                                 float damagePerBlock, int maxDamage) {
        return dropDespawning(level, pos, state, null, damagePerBlock, maxDamage, null);
    }

    /**
     * Like {@link #spawnDespawningFallingBlock}; where it lands, everything but {@code caster} within
     * {@code impactRadius} also gets {@code stunEffect}.
     */
    public static FallingBlockEntity spawnDespawningFallingBlockWithLandingEffect(ServerLevel level, BlockPos pos,
            BlockState state, LivingEntity caster, float damagePerBlock, int maxDamage, float impactRadius,
            MobEffect stunEffect, int stunDuration, int stunAmplifier) {
        return dropDespawning(level, pos, state, caster, damagePerBlock, maxDamage, landing -> {
            // No effect, or a duration of 0 or less, skips the stun, but the particles and sound
            // still play. The amplifier is at least 0.
            if (stunEffect != null && stunDuration > 0) {
                for (LivingEntity e : gatherInRadius(level, landing, impactRadius, caster)) {
                    e.m_7292_(new MobEffectInstance(stunEffect, stunDuration, Math.max(0, stunAmplifier)));
                }
            }
            SpellParticles.send(level, new BlockParticleOption(ParticleTypes.f_123794_, state),
                    landing.f_82479_, landing.f_82480_ + 0.1, landing.f_82481_, 20, impactRadius * 0.3, 0.1,
                    impactRadius * 0.3, 0.1);
            playSoundId(level, landing, "minecraft:block.anvil.land", 1.0f, 1.0f);
        });
    }

    /** Falling blocks fall 0.04 faster each tick, as the host's do. */
    private static final double FALL_GRAVITY = 0.04;

    private static FallingBlockEntity dropDespawning(ServerLevel level, BlockPos pos, BlockState state,
                                                     LivingEntity owner, float damagePerBlock, int maxDamage,
                                                     Consumer<Vec3> onLand) {
        // As with the frozen prop, a block changed by creating the falling block is put back.
        BlockState before = level.m_8055_(pos);
        FallingBlockEntity block = FallingBlockEntity.m_201971_(level, pos, state);
        if (level.m_8055_(pos) != before) level.m_46597_(pos, before);
        block.f_31943_ = false;
        PropSkins.attach(block, PropSkins.forBlock(state));
        // The fall is measured from the height right after creation.
        double startY = block.m_20186_();
        watchLanding(level, block, owner, startY, damagePerBlock, maxDamage, onLand);
        return block;
    }

    /**
     * At the end of every tick: when the block's next fall step would reach the ground, it lands
     * here instead (so no block is placed), hurts what it lands on and is removed.
     */
    private static void watchLanding(ServerLevel level, FallingBlockEntity block, LivingEntity owner, double startY,
                                     float damagePerBlock, int maxDamage, Consumer<Vec3> onLand) {
        // Runs one tick later and schedules itself again every tick until the block lands or is
        // gone.
        DelayedTaskScheduler.schedule(() -> {
            if (!block.m_6084_()) return;
            Vec3 pos = block.m_20182_();
            // Predicts the next tick's height with the host's fall step, so the block is caught
            // before it could land and place itself.
            double nextY = pos.f_82480_ + block.m_20184_().f_82480_ - FALL_GRAVITY;
            Vec3 ground = groundSnap(level, null, pos);
            // ground != pos is an identity test, because groundSnap hands back the same object
            // when no ground is in reach.
            boolean grounded = ground != pos && ground.f_82480_ >= nextY;
            if (!grounded) {
                watchLanding(level, block, owner, startY, damagePerBlock, maxDamage, onLand);
                return;
            }
            Vec3 landing = new Vec3(pos.f_82479_, ground.f_82480_, pos.f_82481_);
            float fallen = (float) Math.max(0, startY - landing.f_82480_);
            if (damagePerBlock > 0f && maxDamage > 0) {
                // The first block of fall is free. Example: falling 5.5 at 2 per block gives
                // ceil(4.5) * 2 = 10, then capped at maxDamage. A fall of 1 block or less hurts
                // nothing.
                float dmg = Math.min(maxDamage, (float) Math.ceil(fallen - 1) * damagePerBlock);
                if (dmg > 0f) {
                    for (LivingEntity e : level.m_6443_(LivingEntity.class,
                            block.m_20191_().m_82386_(0, landing.f_82480_ - pos.f_82480_, 0), LivingEntity::m_6084_)) {
                        e.m_6469_(resolveDamageSource(level, block, owner, null), dmg);
                    }
                }
            }
            // The block is moved to the landing point before removal, and onLand runs afterwards
            // with that point.
            block.m_6034_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
            block.m_146870_();
            if (onLand != null) onLand.accept(landing);
        }, 1);
    }
}
