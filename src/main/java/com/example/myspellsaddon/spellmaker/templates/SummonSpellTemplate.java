/*
 * Spawns entities of a configured type near the caster and turns mobs among them into owned allies
 * with custom AI. cast looks up the entity type and spawns summonCount copies around a point in
 * front of the caster. spawnAlly spawns one ally with fixed settings for callers elsewhere in the
 * package. Both paths run applyAiConfig on mobs, which records the owner, replaces target goals
 * and adds despawn, melee, ranged and aggro goals from the parameters. Both paths add the entity
 * to the level between SummonSpawnProtection.beginProtectedSpawn and endProtectedSpawn.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.SummonAggroNearbyGoal;
import com.example.myspellsaddon.entity.ai.SummonAvengeOwnerAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonDefendOwnerGoal;
import com.example.myspellsaddon.entity.ai.SummonDespawnGoal;
import com.example.myspellsaddon.entity.ai.SummonMeleeAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonRangedCastGoal;
import com.example.myspellsaddon.entity.ai.SummonSpawnProtection;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class SummonSpellTemplate implements SpellMakerTemplate {
    /**
     * Persistent-data key under which applyAiConfig stores the caster's m_20148_ value on each
     * summoned mob. It is public so other code can read the owner back.
     */
    public static final String SUMMON_OWNER_KEY = "myspellsaddon:summonOwner";

    @Override
    public String id() {
        return "summon";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Summon";
    }

    @Override
    public List<ParamDef> params() {
        // Only summonCount, spawnDistance, variant, entityVisual and the AI settings are read in
        // this class. The cast visual, particle, damage and radius values reach
        // SummonRangedCastGoal through the ParamValues object it receives.
        return List.of(
                new ParamDef("entityVisual", ParamType.ENTITY,
                        "minecraft:pig", "Entity"),
                ParamDef.intParam("summonCount", 1, "Count"),
                ParamDef.floatParam("spawnDistance", 3.0f, "Spawn Distance"),
                ParamDef.intParam("variant", -1, "Variant (-1 = random)"),
                ParamDef.intParam("durationMinutes", 1, "Duration (minutes)"),
                ParamDef.intParam("durationSeconds", 0, "Duration (seconds)"),
                ParamDef.boolParam("aggroMobs", true, "Aggro Nearby Mobs"),
                ParamDef.boolParam("aggroOnOwnerAttack", true, "Aggro When Owner Attacks"),
                ParamDef.boolParam("aggroOnOwnerAttacked", true, "Aggro When Owner Attacked"),
                ParamDef.boolParam("fakeMelee", true, "Enable Melee Attack"),
                ParamDef.floatParam("meleeDamage", 4.0f, "Melee Damage"),
                ParamDef.floatParam("meleeRange", 2.0f, "Melee Range"),
                ParamDef.intParam("meleeCooldownTicks", 20, "Melee Cooldown (ticks)"),
                ParamDef.boolParam("rangedCast", false, "Enable Ranged Cast"),
                ParamDef.floatParam("castRange", 12.0f, "Cast Range"),
                ParamDef.intParam("castCooldownTicks", 40, "Cast Cooldown (ticks)"),
                ParamDef.spellIdParam("spellId", "", "Bound Spell (optional)"),
                ParamDef.intParam("spellLevel", 1, "Bound Spell Level"),
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Cast Visual Item"),
                ParamDef.particleParam("particle", "minecraft:crit", "Cast Particle"),
                ParamDef.floatParam("damage", 6.0f, "Cast Damage"),
                ParamDef.floatParam("radius", 2.0f, "Cast Radius"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "Cast School"),
                ParamDef.boolParam("damageOverTime", false, "Cast Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"));
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        ResourceLocation visual = v.getResourceLocation("entityVisual", "minecraft:pig");
        // A missing id or an unregistered type makes the cast do nothing at all.
        EntityType<?> type = visual == null ? null : (EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(visual);
        if (type == null) {
            return;
        }
        // Counts below 1 are raised to 1, so a cast always tries at least one spawn.
        int count = Math.max(1, v.getInt("summonCount", 1));
        float spawnDistance = v.getFloat("spawnDistance", 3.0f);

        Vec3 look = caster.m_20154_();
        // The base point lies spawnDistance along the caster's m_20154_ vector from its position.
        Vec3 basePos = caster.m_20182_().m_82549_(look.m_82490_(spawnDistance));

        for (int i = 0; i < count; i++) {
            Entity entity = type.m_20615_(level);
            // A failed creation skips only that copy, and the other iterations still run.
            if (entity == null) {
                continue;
            }
            // Each offset is a centred random draw scaled by 1 + count * 0.3, so larger groups
            // spread wider. A count of 1 gives a width of 1.3, and a count of 5 gives 2.5. The
            // vertical coordinate is taken unchanged from the base point.
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * (1.0 + count * 0.3);
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * (1.0 + count * 0.3);
            entity.m_7678_(basePos.f_82479_ + offsetX, basePos.f_82480_, basePos.f_82481_ + offsetZ,
                           caster.m_146908_(), 0.0f);

            // Non-mob entities are placed and added without an owner, lifetime or goals.
            if (entity instanceof Mob mob) {
                mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                            MobSpawnType.MOB_SUMMONED, null, null);

                // The Variant value is set by saving the mob to a tag, writing the integer and
                // loading it back. This runs after the m_6518_ spawn setup so it replaces whatever
                // that setup chose. The default of -1 keeps the setup's choice.
                int variant = v.getInt("variant", -1);
                if (variant >= 0) {
                    CompoundTag nbt = mob.m_20240_(new CompoundTag());
                    nbt.m_128405_("Variant", variant);
                    mob.m_20258_(nbt);
                }

                applyAiConfig(mob, caster, v);
            }

            // The try/finally ensures endProtectedSpawn always pairs with beginProtectedSpawn,
            // even if adding the entity throws.
            SummonSpawnProtection.beginProtectedSpawn();
            try {
                level.m_7967_(entity);
            } finally {
                SummonSpawnProtection.endProtectedSpawn();
            }
        }
    }

    /**
     * Spawns a single ally of the given entity type at the given position with a
     * fixed melee and aggro setup lasting the given number of seconds. Returns the
     * spawned entity, or null if the type cannot be created.
     */
    static Entity spawnAlly(ServerLevel level, LivingEntity caster, ResourceLocation entityVisual,
                            Vec3 spawnPos, int durationSeconds, float meleeDamage, String school) {
        EntityType<?> type = entityVisual == null ? null
                : (EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(entityVisual);
        if (type == null) {
            return null;
        }
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            return null;
        }
        // The yaw is random (0 to 360) rather than taken from the caster as in cast.
        entity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                level.f_46441_.m_188501_() * 360.0f, 0.0f);

        if (entity instanceof Mob mob) {
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                        MobSpawnType.MOB_SUMMONED, null, null);

            // The fixed settings pass through ParamValues as strings so applyAiConfig parses them
            // the same way as UI values. Keys not set here, such as damageOverTime and variant,
            // fall back to their defaults. Ranged casting stays off.
            Map<String, String> tunables = new HashMap<>();
            tunables.put("durationMinutes", "0");
            // The lifetime is at least one second. For example, 10 seconds becomes 200 ticks,
            // because durationMinutes is 0.
            tunables.put("durationSeconds", String.valueOf(Math.max(1, durationSeconds)));
            tunables.put("fakeMelee", "true");
            tunables.put("meleeDamage", String.valueOf(meleeDamage));
            tunables.put("meleeRange", "2.5");
            tunables.put("meleeCooldownTicks", "20");
            tunables.put("rangedCast", "false");
            tunables.put("aggroMobs", "true");
            tunables.put("aggroOnOwnerAttack", "true");
            tunables.put("aggroOnOwnerAttacked", "true");
            tunables.put("school", school);

            applyAiConfig(mob, caster, new ParamValues(tunables));
        }

        SummonSpawnProtection.beginProtectedSpawn();
        try {
            level.m_7967_(entity);
        } finally {
            SummonSpawnProtection.endProtectedSpawn();
        }
        // A non-null return means the entity was handed to the level. Callers must handle null for
        // an unknown type or a failed creation.
        return entity;
    }

    /**
     * Tags the mob with its owner, clears its vanilla target goals, and configures
     * the melee/cast/aggro goals plus the lifetime cap.
     */
    static void applyAiConfig(Mob mob, LivingEntity caster, ParamValues v) {
        // Each summoned mob stores its owner's m_20148_ value, which lets ownership be checked on
        // the mob alone.
        mob.getPersistentData().m_128362_(SUMMON_OWNER_KEY, caster.m_20148_());

        // The predicate accepts every goal in the f_21346_ collection, so only the aggro goals
        // added below remain there.
        mob.f_21346_.m_262460_(g -> true);

        // Both parts are clamped at 0 and converted at 20 ticks per second. The defaults (1
        // minute, 0 seconds) give 1200. Two minutes and 30 seconds give 2400 + 600 = 3000.
        int totalTicks = Math.max(0, v.getInt("durationMinutes", 1)) * 60 * 20
                + Math.max(0, v.getInt("durationSeconds", 0)) * 20;
        // A total of 0 means no despawn goal is added, so the mob has no lifetime cap.
        if (totalTicks > 0) {
            mob.f_21345_.m_25352_(0, new SummonDespawnGoal(mob, totalTicks));
        }
        // The effect lasts 20 ticks past the despawn time, or 1,000,000 ticks when there is no
        // cap. Its amplifier is 0 and all three boolean flags are false.
        int effectDuration = totalTicks > 0 ? totalTicks + 20 : 1_000_000;
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_, effectDuration, 0, false, false, false));

        boolean fakeMelee = v.getBoolean("fakeMelee", true);
        // The melee goal needs a PathfinderMob, so other mobs get no melee even when fakeMelee is
        // true. The cooldown is floored at 1 tick.
        if (fakeMelee && mob instanceof PathfinderMob pm) {
            float meleeDamage = v.getFloat("meleeDamage", 4.0f);
            float meleeRange = v.getFloat("meleeRange", 2.0f);
            int meleeCooldownTicks = Math.max(1, v.getInt("meleeCooldownTicks", 20));
            String meleeSchool = v.getString("school", "irons_spellbooks:fire");
            boolean dot = v.getBoolean("damageOverTime", false);
            int dotDur = v.getInt("dotDurationTicks", 60);
            int dotInt = v.getInt("dotTickInterval", 10);
            // The added goals use these numbers in the f_21345_ collection: 0 for despawn, 1 for
            // ranged cast and 2 for melee. The value 1.0 is passed as the goal's last argument.
            mob.f_21345_.m_25352_(2, new SummonMeleeAttackGoal(pm, caster, meleeDamage, meleeSchool,
                    dot, dotDur, dotInt, meleeRange, meleeCooldownTicks, 1.0));
        }

        boolean rangedCast = v.getBoolean("rangedCast", false);
        if (rangedCast) {
            float castRange = v.getFloat("castRange", 12.0f);
            int castCooldownTicks = Math.max(1, v.getInt("castCooldownTicks", 40));
            // The whole ParamValues object goes to the ranged goal, so it can read the cast
            // settings that the other goals here do not use.
            mob.f_21345_.m_25352_(1, new SummonRangedCastGoal(mob, v, castRange, castCooldownTicks));
        }

        boolean aggroMobs = v.getBoolean("aggroMobs", true);
        if (aggroMobs) {
            // The scan radius is fixed at 16.0 and receives the owner's m_20148_ value. All three
            // target goals share number 1 in the f_21346_ collection.
            mob.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(mob, 16.0, caster.m_20148_()));
        }
        boolean aggroOnOwnerAttack = v.getBoolean("aggroOnOwnerAttack", true);
        if (aggroOnOwnerAttack) {
            mob.f_21346_.m_25352_(1, new SummonAvengeOwnerAttackGoal(mob, caster));
        }
        boolean aggroOnOwnerAttacked = v.getBoolean("aggroOnOwnerAttacked", true);
        if (aggroOnOwnerAttacked) {
            mob.f_21346_.m_25352_(1, new SummonDefendOwnerGoal(mob, caster));
        }
    }
}
