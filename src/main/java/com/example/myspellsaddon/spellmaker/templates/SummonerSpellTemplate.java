/*
 * Creates one owned summoner mob in front of the caster, then keeps a pool of minions topped up
 * around it on a repeating schedule. cast builds and buffs the summoner, registers its despawn and
 * owner-targeting goals, spawns it under SummonSpawnProtection, then starts spawnWaveTick. Each
 * wave call prunes the shared aliveSummons list, spawns up to the free room through
 * spawnSubSummon, and reschedules itself through DelayedTaskScheduler. Summoner and minions get
 * stat changes from applyMultiplier and carry the caster's UUID under one persistent-data key.
 * Every key read by name here uses the same default that params() declares for it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import com.example.myspellsaddon.spellmaker.PrefixedParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Summons a single buffed entity which, while it stays alive, periodically
 * summons waves of minions around itself. The summoner and its minions each get
 * their own despawn timer and owner-based targeting goals.
 */
public class SummonerSpellTemplate implements SpellMakerTemplate
{
	// Fixed UUIDs so repeated casts overwrite stale modifiers rather than stacking.
	private static final UUID HEALTH_MOD_ID = UUID.fromString("1a2b3c4d-5e6f-4a1b-8c2d-3e4f5a6b7c8d");
	/**
	 * The same three IDs are used for the summoner and for every minion; modifiers belong to each
	 * entity's own attribute instance, so the shared IDs only matter when the same mob is buffed
	 * twice.
	 */
	private static final UUID SPEED_MOD_ID = UUID.fromString("2b3c4d5e-6f7a-4b2c-9d3e-4f5a6b7c8d9e");
	private static final UUID DAMAGE_MOD_ID = UUID.fromString("3c4d5e6f-7a8b-4c3d-ae4f-5a6b7c8d9e0f");

	@Override
	public String id()
	{
		return "summoner";
	}

	@Override
	public com.example.myspellsaddon.spellmaker.TemplateCategory category()
	{
		return com.example.myspellsaddon.spellmaker.TemplateCategory.SUMMON;
	}

	@Override
	public String displayName()
	{
		return "Summoner";
	}

	@Override
	public List<ParamDef> params()
	{
		// Returned as a mutable ArrayList. The subSummon__ entries are never read by name in this
		// class; spawnSubSummon hands them to SummonRangedCastGoal through a PrefixedParamValues
		// built with the prefix "subSummon".
		List<ParamDef> params = new ArrayList<>(List.of(
			new ParamDef("summonerEntity", ParamType.ENTITY, "minecraft:evoker", "Entity"),
			ParamDef.intParam("summonerVariant", -1, "Variant (-1 = random)"),
			ParamDef.floatParam("spawnDistance", 3.0f, "Spawn Distance"),
			ParamDef.intParam("durationMinutes", 2, "Duration (minutes)"),
			ParamDef.intParam("durationSeconds", 0, "Duration (seconds)"),
			ParamDef.floatParam("summonerHealthMultiplier", 1.5f, "Max Health Multiplier"),
			ParamDef.floatParam("summonerSpeedMultiplier", 1.0f, "Speed Multiplier"),
			ParamDef.floatParam("summonerDamageMultiplier", 1.0f, "Attack Damage Multiplier"),
			ParamDef.boolParam("summonerAggroMobs", true, "Aggro Nearby Mobs (Self-Defense)"),
			new ParamDef("subSummonEntity", ParamType.ENTITY, "minecraft:vex", "Sub-Summon: Entity"),
			ParamDef.intParam("subSummonVariant", -1, "Sub-Summon: Variant (-1 = random)"),
			ParamDef.intParam("subSummonWaveCount", 2, "Sub-Summon: Count Per Wave"),
			ParamDef.intParam("subSummonMaxAlive", 6, "Sub-Summon: Max Alive At Once"),
			ParamDef.intParam("subSummonIntervalTicks", 100, "Sub-Summon: Wave Interval (ticks)"),
			ParamDef.floatParam("subSummonSpawnRadius", 3.0f, "Sub-Summon: Spawn Radius Around Summoner"),
			ParamDef.intParam("subSummonDurationTicks", 200, "Sub-Summon: Lifespan (ticks)"),
			ParamDef.floatParam("subSummonHealthMultiplier", 1.0f, "Sub-Summon: Max Health Multiplier"),
			ParamDef.floatParam("subSummonSpeedMultiplier", 1.0f, "Sub-Summon: Speed Multiplier"),
			ParamDef.floatParam("subSummonDamageMultiplier", 1.0f, "Sub-Summon: Attack Damage Multiplier"),
			ParamDef.boolParam("subSummonAggroMobs", true, "Sub-Summon: Aggro Nearby Mobs"),
			ParamDef.boolParam("subSummonFakeMelee", true, "Sub-Summon: Enable Melee Attack"),
			ParamDef.floatParam("subSummonMeleeDamage", 4.0f, "Sub-Summon: Melee Damage"),
			ParamDef.floatParam("subSummonMeleeRange", 2.0f, "Sub-Summon: Melee Range"),
			ParamDef.intParam("subSummonMeleeCooldownTicks", 20, "Sub-Summon: Melee Cooldown (ticks)"),
			ParamDef.schoolParam("subSummonMeleeSchool", "irons_spellbooks:fire", "Sub-Summon: Melee School"),
			ParamDef.boolParam("subSummonDamageOverTime", false, "Sub-Summon: Melee Damage Over Time"),
			ParamDef.intParam("subSummonDotDurationTicks", 60, "Sub-Summon: Melee DoT Duration (ticks)"),
			ParamDef.intParam("subSummonDotTickInterval", 10, "Sub-Summon: Melee DoT Tick Interval (ticks)"),
			ParamDef.boolParam("subSummonRangedCast", false, "Sub-Summon: Enable Ranged Cast"),
			ParamDef.floatParam("subSummonCastRange", 12.0f, "Sub-Summon: Cast Range"),
			ParamDef.intParam("subSummonCastCooldownTicks", 40, "Sub-Summon: Cast Cooldown (ticks)"),
			ParamDef.spellIdParam("subSummon__spellId", "", "Sub-Summon: Bound Spell (optional)"),
			ParamDef.intParam("subSummon__spellLevel", 1, "Sub-Summon: Bound Spell Level"),
			ParamDef.itemParam("subSummon__mainVisual", "minecraft:snowball", "Sub-Summon: Cast Visual Item"),
			ParamDef.particleParam("subSummon__particle", "minecraft:crit", "Sub-Summon: Cast Particle"),
			ParamDef.floatParam("subSummon__damage", 6.0f, "Sub-Summon: Cast Damage"),
			ParamDef.floatParam("subSummon__radius", 2.0f, "Sub-Summon: Cast Radius"),
			ParamDef.schoolParam("subSummon__school", "irons_spellbooks:fire", "Sub-Summon: Cast School"),
			ParamDef.boolParam("subSummon__damageOverTime", false, "Sub-Summon: Cast Damage Over Time"),
			ParamDef.intParam("subSummon__dotDurationTicks", 60, "Sub-Summon: Cast DoT Duration (ticks)"),
			ParamDef.intParam("subSummon__dotTickInterval", 10, "Sub-Summon: Cast DoT Tick Interval (ticks)")
		));
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
	{
		ResourceLocation summonerId = params.getResourceLocation("summonerEntity", "minecraft:evoker");
		// A null id, or one not found in the entity registry, ends the cast with nothing spawned.
		EntityType<?> summonerType = summonerId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(summonerId);
		if (summonerType == null)
		{
			return;
		}
		float distance = params.getFloat("spawnDistance", 3.0f);
		Vec3 look = caster.m_20154_();
		// The spawn point is the caster position offset by the look vector scaled by
		// spawnDistance, for example 3 blocks along a look of (0, 0, 1).
		Vec3 spawnPos = caster.m_20182_().m_82549_(look.m_82490_(distance));
		Entity entity = summonerType.m_20615_(level);
		if (entity == null)
		{
			return;
		}
		entity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, caster.m_146908_(), 0.0f);

		if (!(entity instanceof Mob mob))
		{
			// Non-mob summoner fallback: spawn without any buffing/AI setup.
			SummonSpawnProtection.beginProtectedSpawn();
			try
			{
				level.m_7967_(entity);
			}
			finally
			{
				SummonSpawnProtection.endProtectedSpawn();
			}
			return;
		}

		// Called with MOB_SUMMONED before the variant override below, so a chosen variant is
		// applied after this call and is not replaced by it.
		mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
		int variant = params.getInt("summonerVariant", -1);
		// Negative values, including the default -1, keep whatever the mob already has; 0 or more
		// is written into the saved tag's "Variant" key and loaded back, so it only changes entity
		// types that read that key.
		if (variant >= 0)
		{
			CompoundTag tag = mob.m_20240_(new CompoundTag());
			tag.m_128405_("Variant", variant);
			mob.m_20258_(tag);
		}
		// Minions get the same key and caster UUID in spawnSubSummon, so both tiers point at one
		// owner.
		mob.getPersistentData().m_128362_("myspellsaddon:summonOwner", caster.m_20148_());
		// Runs before the target goals below are added, so this match-everything predicate cannot
		// affect the summon goals.
		mob.f_21346_.m_262460_(goal -> true);

		applyMultiplier(mob, Attributes.f_22276_, HEALTH_MOD_ID, params.getFloat("summonerHealthMultiplier", 1.5f));
		applyMultiplier(mob, Attributes.f_22279_, SPEED_MOD_ID, params.getFloat("summonerSpeedMultiplier", 1.0f));
		applyMultiplier(mob, Attributes.f_22281_, DAMAGE_MOD_ID, params.getFloat("summonerDamageMultiplier", 1.0f));
		// Done after the multipliers, so the value from m_21233_ already includes the health
		// modifier and the mob starts at its raised maximum.
		mob.m_21153_(mob.m_21233_());
		// 1,000,000 ticks is about 833 minutes at 20 ticks per second, far past the default
		// 2-minute lifetime; amplifier is 0 and the three false flags turn off ambient, particles
		// and icon.
		mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1000000, 0, false, false, false));

		// Each part is clamped at 0 before summing and the total at 1 tick: 2 min 0 s gives (120 +
		// 0) * 20 = 2400 ticks, while 0 min 0 s or negative inputs give 1 tick.
		int durationTicks = Math.max(1, (Math.max(0, params.getInt("durationMinutes", 2)) * 60 + Math.max(0, params.getInt("durationSeconds", 0))) * 20);
		// Priority 0 puts the despawn goal ahead of every other goal this class adds to f_21345_.
		mob.f_21345_.m_25352_(0, new SummonDespawnGoal(mob, durationTicks));
		if (params.getBoolean("summonerAggroMobs", true))
		{
			// The 16.0 range is fixed and this goal is optional; the avenge and defend goals below
			// are always added.
			mob.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(mob, 16.0, caster.m_20148_()));
		}
		mob.f_21346_.m_25352_(1, new SummonAvengeOwnerAttackGoal(mob, caster));
		mob.f_21346_.m_25352_(1, new SummonDefendOwnerGoal(mob, caster));

		// The finally block makes endProtectedSpawn run even if adding the entity throws, so begin
		// and end calls always stay paired.
		SummonSpawnProtection.beginProtectedSpawn();
		try
		{
			level.m_7967_(mob);
		}
		finally
		{
			SummonSpawnProtection.endProtectedSpawn();
		}

		// Wave settings are clamped to at least 1; spawnRadius is not clamped, and a negative
		// radius just flips the offset direction.
		int waveCount = Math.max(1, params.getInt("subSummonWaveCount", 2));
		int maxAlive = Math.max(1, params.getInt("subSummonMaxAlive", 6));
		int interval = Math.max(1, params.getInt("subSummonIntervalTicks", 100));
		float spawnRadius = params.getFloat("subSummonSpawnRadius", 3.0f);
		// One list per cast: every rescheduled call receives this same instance, so it tracks only
		// this summoner's minions.
		List<Mob> aliveSummons = new ArrayList<>();
		// The first wave spawns during the cast itself; later waves follow every interval ticks.
		spawnWaveTick(level, mob, caster, params, aliveSummons, waveCount, maxAlive, spawnRadius, interval);
	}

	/**
	 * Runs only while the summoner passes the m_6084_ check; once it fails, the method returns
	 * without rescheduling and the chain ends, leaving existing minions to their own despawn
	 * goals.
	 */
	private void spawnWaveTick(ServerLevel level, Mob summoner, LivingEntity caster, ParamValues params, List<Mob> aliveSummons, int waveCount, int maxAlive, float spawnRadius, int intervalTicks)
	{
		if (!summoner.m_6084_())
		{
			return;
		}
		// Pruning first frees the slots of minions that fail m_6084_, so the cap counts only live
		// ones.
		aliveSummons.removeIf(minion -> !minion.m_6084_());
		// With waveCount 2 and maxAlive 6, 5 alive gives min(2, 1) = 1 spawn and 6 alive gives 0,
		// so the loop is skipped; a negative room also skips it.
		int room = Math.min(waveCount, maxAlive - aliveSummons.size());
		for (int i = 0; i < room; i++)
		{
			Mob summoned = spawnSubSummon(level, summoner, caster, params, spawnRadius);
			// Failed spawns are not counted, so a wave can add fewer than room minions and the
			// next wave tries again.
			if (summoned != null)
			{
				aliveSummons.add(summoned);
			}
		}
		// Rescheduled even when nothing spawned, so a full pool is refilled after minions die.
		DelayedTaskScheduler.schedule(() -> spawnWaveTick(level, summoner, caster, params, aliveSummons, waveCount, maxAlive, spawnRadius, intervalTicks), intervalTicks);
	}

	/**
	 * Returns null without spawning when the minion type is unknown or not a Mob; otherwise
	 * returns the mob after adding it to the level.
	 */
	private Mob spawnSubSummon(ServerLevel level, Mob summoner, LivingEntity caster, ParamValues params, float spawnRadius)
	{
		ResourceLocation minionId = params.getResourceLocation("subSummonEntity", "minecraft:vex");
		EntityType<?> minionType = minionId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(minionId);
		if (minionType == null)
		{
			return null;
		}
		Entity entity = minionType.m_20615_(level);
		if (!(entity instanceof Mob mob))
		{
			// Minions must be mobs; anything else is not spawned.
			return null;
		}
		// Picks a point on a circle around the summoner: a random value of 0.25 gives angle π/2,
		// so cos is 0 and sin is 1, placing the minion spawnRadius blocks along +z at the
		// summoner's height.
		double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
		double x = summoner.m_20185_() + Math.cos(angle) * spawnRadius;
		double z = summoner.m_20189_() + Math.sin(angle) * spawnRadius;
		entity.m_7678_(x, summoner.m_20186_(), z, summoner.m_146908_(), 0.0f);

		mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
		int variant = params.getInt("subSummonVariant", -1);
		if (variant >= 0)
		{
			CompoundTag tag = mob.m_20240_(new CompoundTag());
			tag.m_128405_("Variant", variant);
			mob.m_20258_(tag);
		}
		mob.getPersistentData().m_128362_("myspellsaddon:summonOwner", caster.m_20148_());
		mob.f_21346_.m_262460_(goal -> true);

		applyMultiplier(mob, Attributes.f_22276_, HEALTH_MOD_ID, params.getFloat("subSummonHealthMultiplier", 1.0f));
		applyMultiplier(mob, Attributes.f_22279_, SPEED_MOD_ID, params.getFloat("subSummonSpeedMultiplier", 1.0f));
		applyMultiplier(mob, Attributes.f_22281_, DAMAGE_MOD_ID, params.getFloat("subSummonDamageMultiplier", 1.0f));
		mob.m_21153_(mob.m_21233_());
		mob.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 1000000, 0, false, false, false));

		// Lifespan is a single tick count clamped to at least 1, unlike the summoner's minutes and
		// seconds.
		int lifespanTicks = Math.max(1, params.getInt("subSummonDurationTicks", 200));
		mob.f_21345_.m_25352_(0, new SummonDespawnGoal(mob, lifespanTicks));
		// Melee needs a PathfinderMob; for other mobs this setting is skipped with no notice. DoT
		// duration and interval are passed as read, without clamping.
		if (params.getBoolean("subSummonFakeMelee", true) && mob instanceof PathfinderMob pathfinderMob)
		{
			float damage = params.getFloat("subSummonMeleeDamage", 4.0f);
			float range = params.getFloat("subSummonMeleeRange", 2.0f);
			int cooldown = Math.max(1, params.getInt("subSummonMeleeCooldownTicks", 20));
			String school = params.getString("subSummonMeleeSchool", "irons_spellbooks:fire");
			boolean dot = params.getBoolean("subSummonDamageOverTime", false);
			int dotDuration = params.getInt("subSummonDotDurationTicks", 60);
			int dotInterval = params.getInt("subSummonDotTickInterval", 10);
			mob.f_21345_.m_25352_(2, new SummonMeleeAttackGoal(pathfinderMob, caster, damage, school, dot, dotDuration, dotInterval, range, cooldown, 1.0));
		}
		// Ranged casting sits at priority 1, ahead of melee at 2 in the same selector, so with
		// both enabled the ranged goal is preferred.
		if (params.getBoolean("subSummonRangedCast", false))
		{
			float range = params.getFloat("subSummonCastRange", 12.0f);
			int cooldown = Math.max(1, params.getInt("subSummonCastCooldownTicks", 40));
			PrefixedParamValues castParams = new PrefixedParamValues(params, "subSummon");
			mob.f_21345_.m_25352_(1, new SummonRangedCastGoal(mob, castParams, range, cooldown));
		}
		if (params.getBoolean("subSummonAggroMobs", true))
		{
			mob.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(mob, 16.0, caster.m_20148_()));
		}
		mob.f_21346_.m_25352_(1, new SummonAvengeOwnerAttackGoal(mob, caster));
		mob.f_21346_.m_25352_(1, new SummonDefendOwnerGoal(mob, caster));

		SummonSpawnProtection.beginProtectedSpawn();
		try
		{
			level.m_7967_(mob);
		}
		finally
		{
			SummonSpawnProtection.endProtectedSpawn();
		}
		return mob;
	}

	/**
	 * Removes any modifier with this ID, then adds multiplier - 1 as MULTIPLY_TOTAL: 1.5 adds +0.5
	 * (×1.5), 0.5 adds -0.5 (halved). A mob lacking the attribute is left unchanged.
	 */
	private void applyMultiplier(LivingEntity entity, Attribute attribute, UUID modifierUUID, float multiplier)
	{
		AttributeInstance instance = entity.m_21051_(attribute);
		if (instance == null)
		{
			return;
		}
		// Remove any prior instance of our modifier so repeated casts don't stack.
		instance.m_22120_(modifierUUID);
		// Checked after the removal, so setting a multiplier back to 1.0 also clears an earlier
		// buff.
		if (multiplier == 1.0f)
		{
			return;
		}
		instance.m_22118_(new AttributeModifier(modifierUUID, "myspellsaddon:summoner", multiplier - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
	}
}
