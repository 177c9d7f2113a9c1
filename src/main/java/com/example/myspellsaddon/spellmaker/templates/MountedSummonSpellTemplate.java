package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.SummonAggroNearbyGoal;
import com.example.myspellsaddon.entity.ai.SummonAvengeOwnerAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonDefendOwnerGoal;
import com.example.myspellsaddon.entity.ai.SummonDespawnGoal;
import com.example.myspellsaddon.entity.ai.SummonMeleeAttackGoal;
import com.example.myspellsaddon.entity.ai.SummonSpawnProtection;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * "Mounted Summon" — summons up to {@link #MAX_PAIRS} rider+mount pairs in front of the caster.
 * Each rider is equipped from the armor/weapon params and forced onto its mount; both are bound
 * to the caster, glow for the summon's lifetime and despawn after the set duration (if any).
 * Only the mount gets the trample melee goal.
 */
public class MountedSummonSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_PAIRS = 5;

    @Override
    public String id() {
        return "mounted_summon";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Mounted Summon";
    }

    @Override
    public List<ParamDef> params() {
        return List.of(
                // riderEntity/mountEntity are ENTITY-type params — any entity id works, not just these presets.
                new ParamDef("riderEntity", ParamType.ENTITY, "minecraft:zombie", "Rider Entity"),
                new ParamDef("mountEntity", ParamType.ENTITY, "minecraft:horse", "Mount Entity"),
                ParamDef.intParam("pairCount", 1, "How Many Rider+Mount Pairs (capped at " + MAX_PAIRS + ")"),
                ParamDef.floatParam("spawnDistance", 3.0f, "Spawn Distance Ahead of Caster"),
                ParamDef.itemParam("riderArmorHelmet", "minecraft:iron_helmet",
                        "Rider Armor (pick a helmet — the matching chestplate/leggings/boots are equipped too)"),
                ParamDef.itemParam("riderWeapon", "minecraft:iron_sword", "Rider Main-Hand Item (air for none)"),
                ParamDef.boolParam("tameAndSaddleMount", true, "Tame + Saddle the Mount to the Caster"),
                ParamDef.intParam("durationMinutes", 2, "Duration (minutes, 0/0 = permanent)"),
                ParamDef.intParam("durationSeconds", 0, "Duration (seconds)"),
                // Attack behavior.
                ParamDef.boolParam("aggroMobs", true, "Aggro Nearby Mobs"),
                ParamDef.boolParam("aggroOnOwnerAttack", true, "Aggro When Owner Attacks"),
                ParamDef.boolParam("aggroOnOwnerAttacked", true, "Aggro When Owner Attacked"),
                // Mount trample melee.
                ParamDef.floatParam("trampleDamage", 5.0f, "Mount Trample Damage"),
                ParamDef.floatParam("meleeRange", 2.5f, "Trample Reach"),
                ParamDef.intParam("meleeCooldownTicks", 20, "Trample Cooldown (ticks)"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "Trample School"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)"));
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        EntityType<?> riderType = resolveType(p.getResourceLocation("riderEntity", "minecraft:zombie"));
        EntityType<?> mountType = resolveType(p.getResourceLocation("mountEntity", "minecraft:horse"));
        if (riderType == null || mountType == null) return;

        // Clamped to 1..MAX_PAIRS, so zero or negative asks still summon one pair and 99 summons
        // five.
        int pairCount = Math.min(MAX_PAIRS, Math.max(1, p.getInt("pairCount", 1)));
        float dist = p.getFloat("spawnDistance", 3.0f);

        // Duration applies to both mounts and riders; 0 means permanent.
        int durationTicks = (Math.max(0, p.getInt("durationMinutes", 2)) * 60
                + Math.max(0, p.getInt("durationSeconds", 0))) * 20;

        // Base point is the caster's position plus its look vector scaled by spawnDistance, so
        // looking up or down moves the spawn point up or down too.
        Vec3 base = caster.m_20182_().m_82549_(caster.m_20154_().m_82490_(dist));
        for (int i = 0; i < pairCount; i++) {
            // Slight per-pair offset so a multi-pair cast doesn't hard-stack entities.
            double ox = (level.f_46441_.m_188500_() - 0.5) * (1.0 + pairCount * 0.6);
            double oz = (level.f_46441_.m_188500_() - 0.5) * (1.0 + pairCount * 0.6);
            Vec3 pairPos = new Vec3(base.f_82479_ + ox, base.f_82480_, base.f_82481_ + oz);

            Entity mountEntity = mountType.m_20615_(level);
            Entity riderEntity = riderType.m_20615_(level);
            // Creation can return null or a non-Mob — discard whatever half-created entity exists.
            if (!(mountEntity instanceof Mob mount) || !(riderEntity instanceof Mob rider)) {
                if (mountEntity != null) mountEntity.m_146870_();
                if (riderEntity != null) riderEntity.m_146870_();
                continue;
            }

            // Both share the same point and the caster's yaw; the rider is moved onto the mount
            // after spawning.
            mount.m_7678_(pairPos.f_82479_, pairPos.f_82480_, pairPos.f_82481_, caster.m_146908_(), 0.0f);
            rider.m_7678_(pairPos.f_82479_, pairPos.f_82480_, pairPos.f_82481_, caster.m_146908_(), 0.0f);
            // Spawn finalization can hand out the entity's natural random gear, so equipRider runs
            // afterwards and overrides those slots.
            mount.m_6518_(level, level.m_6436_(mount.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            rider.m_6518_(level, level.m_6436_(rider.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);

            if (p.getBoolean("tameAndSaddleMount", true)) tameAndSaddle(mount, caster);
            equipRider(rider, p);

            // Configure combatant goals before the actual spawn, which runs under spawn protection.
            configureCombatant(mount, caster, p, durationTicks, true);
            configureCombatant(rider, caster, p, durationTicks, false);
            // endProtectedSpawn sits in finally so a throwing addFreshEntity cannot leave
            // protection switched on for later spawns.
            SummonSpawnProtection.beginProtectedSpawn();
            try {
                level.m_7967_(mount);
                level.m_7967_(rider);
            } finally {
                SummonSpawnProtection.endProtectedSpawn();
            }

            // Force the rider onto the mount.
            rider.m_7998_(mount, true);
        }
    }

    private static EntityType<?> resolveType(ResourceLocation id) {
        // A null id yields a null type, which makes cast return without summoning anything.
        return id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    private void tameAndSaddle(Mob mount, LivingEntity caster) {
        // Only horse-family mounts are tamed and owned by the caster's UUID; other types keep
        // their own ownership.
        if (mount instanceof AbstractHorse horse) {
            horse.m_30651_(true);
            horse.m_30586_(caster.m_20148_());
        }
        // A saddle is added only when the mount can take one and has none, so an existing saddle
        // is never replaced.
        if (mount instanceof Saddleable saddleable && saddleable.m_6741_() && !saddleable.m_6254_()) {
            saddleable.m_5853_(null);
        }
    }

    /**
     * Equips a full helmet+chestplate+leggings+boots set derived from the single helmet ParamDef's
     * material prefix (e.g. {@code iron_helmet} → {@code iron_chestplate}/{@code leggings}/{@code boots}),
     * so the ONLY item a user needs to pick is the rider's "material". Relies on the sibling naming
     * convention holding for registry ids; a piece that doesn't follow it resolves to an empty
     * stack and is skipped by {@code equip()}.
     */
    private void equipRider(Mob rider, ParamValues p) {
        ResourceLocation helmetId = p.getResourceLocation("riderArmorHelmet", "minecraft:iron_helmet");
        if (helmetId != null) {
            String full = helmetId.toString();
            // The suffix test runs on the full namespaced id, so "minecraft:iron_helmet" gives the
            // base "minecraft:iron".
            if (full.endsWith("_helmet")) {
                String base = full.substring(0, full.length() - "_helmet".length());
                equip(rider, EquipmentSlot.HEAD, base + "_helmet");
                equip(rider, EquipmentSlot.CHEST, base + "_chestplate");
                equip(rider, EquipmentSlot.LEGS, base + "_leggings");
                equip(rider, EquipmentSlot.FEET, base + "_boots");
            } else {
                // Unrecognized naming without the _helmet suffix — still honor whatever single
                // item was picked, in the head slot.
                equip(rider, EquipmentSlot.HEAD, full);
            }
        }
        ResourceLocation weaponId = p.getResourceLocation("riderWeapon", "minecraft:iron_sword");
        if (weaponId != null) {
            equip(rider, EquipmentSlot.MAINHAND, weaponId.toString());
        }
    }

    private static void equip(Mob rider, EquipmentSlot slot, String itemId) {
        // An id that resolves to air gives an empty stack, which returns early and leaves the slot
        // untouched.
        ItemStack stack = new ItemStack(SpellMakerUtil.resolveItem(new ResourceLocation(itemId)));
        if (stack.m_41619_()) return;
        rider.m_8061_(slot, stack);
        rider.m_21409_(slot, 0.0f); // never drop summoned-construct gear back on the ground
    }

    private void configureCombatant(Mob combatant, LivingEntity caster, ParamValues p, int durationTicks, boolean isMount) {
        // Tag the owner, clear the mob's own targeting and keep it from despawning naturally.
        combatant.getPersistentData().m_128362_("myspellsaddon:summonOwner", caster.m_20148_());
        // Removing every existing target goal first means the only targets left are the aggro
        // goals added below.
        combatant.f_21346_.m_262460_(goal -> true);
        // Sets persistence so the mob is not removed by natural despawning; a timed end comes only
        // from SummonDespawnGoal.
        combatant.m_21530_();

        if (durationTicks > 0) {
            combatant.f_21345_.m_25352_(0, new SummonDespawnGoal(combatant, durationTicks));
        }
        // The glow outlasts the despawn by 20 ticks so it never fades before removal; a permanent
        // summon gets 1,000,000 ticks.
        int effectDuration = (durationTicks > 0) ? durationTicks + 20 : 1000000;
        combatant.m_7292_(new MobEffectInstance(MobEffects.f_19619_, effectDuration, 0, false, false, false));

        // Trample melee only on the mount.
        if (isMount && combatant instanceof PathfinderMob pfm) {
            // Cooldown is floored at 1 tick. Mounts that are not PathfinderMobs get no trample
            // goal at all.
            combatant.f_21345_.m_25352_(2, new SummonMeleeAttackGoal(pfm, caster,
                    p.getFloat("trampleDamage", 5.0f),
                    p.getString("school", "irons_spellbooks:nature"),
                    p.getBoolean("damageOverTime", false),
                    p.getInt("dotDurationTicks", 60),
                    p.getInt("dotTickInterval", 10),
                    p.getFloat("meleeRange", 2.5f),
                    Math.max(1, p.getInt("meleeCooldownTicks", 20)), 1.2));
        }

        // All three aggro goals share priority 1 in the target selector and are added
        // independently by their flags.
        if (p.getBoolean("aggroMobs", true)) {
            combatant.f_21346_.m_25352_(1, new SummonAggroNearbyGoal(combatant, 16.0, caster.m_20148_()));
        }
        if (p.getBoolean("aggroOnOwnerAttack", true)) {
            combatant.f_21346_.m_25352_(1, new SummonAvengeOwnerAttackGoal(combatant, caster));
        }
        if (p.getBoolean("aggroOnOwnerAttacked", true)) {
            combatant.f_21346_.m_25352_(1, new SummonDefendOwnerGoal(combatant, caster));
        }
    }
}
