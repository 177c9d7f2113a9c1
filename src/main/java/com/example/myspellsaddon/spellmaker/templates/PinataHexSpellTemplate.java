/*
 * Curses the enemy nearest the caster's aim point so that, until the curse ends, damage events on
 * it launch shards at other nearby enemies. cast records a Hex holding the caster, the parameters
 * and an end game time in the static HEXED map, keyed by the target's UUID. The Forge handler
 * onHurt looks the victim up there, enforces a per-target cooldown kept in LAST_BURST, and calls
 * burst. burst arcs visual props to the nearest foes and deals shard damage in each arc's
 * callback, or scatters the props in a ring when there are no foes. Both maps are pruned on each
 * cast and when an expired or failing target is hit.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Piñata Hex. Curses a target; while hexed, any damage it takes bursts shards
 * that arc toward nearby enemies (or scatter around it if there are none).
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PinataHexSpellTemplate implements SpellMakerTemplate {

    /**
     * Holds the caster and the full ParamValues from cast time, so later bursts use those
     * settings; until is an absolute game time taken from m_46467_.
     */
    private record Hex(LivingEntity caster, ParamValues values, long until) {}

    /**
     * Keyed by target UUID, so a second hex on the same target replaces the first, including its
     * caster and parameters.
     */
    private static final Map<UUID, Hex> HEXED = new HashMap<>();
    /**
     * Game time of each target's last burst, read by onHurt for the cooldown.
     */
    private static final Map<UUID, Long> LAST_BURST = new HashMap<>();

    @Override public String id() { return "pinata_hex"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Piñata Hex"; }

    @Override
    public List<ParamDef> params() {
        // Keys must match the strings read in cast, onHurt and burst, whose fallbacks repeat these
        // defaults.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:cake", "Shard Visual"),
                ParamDef.particleParam("particle", "minecraft:happy_villager", "Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 28f, "Target Range"),
                ParamDef.intParam("durationTicks", 200, "Curse Duration (ticks)"),
                ParamDef.intParam("shardsPerHit", 4, "Shards per Hit"),
                ParamDef.floatParam("shardDamage", 3f, "Shard Damage"),
                ParamDef.floatParam("shardRange", 10f, "Shard Seek Range"),
                ParamDef.intParam("burstCooldown", 8, "Min Ticks Between Bursts")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:happy_villager"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues pv) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, pv)) return;
        // The target is the enemy with the smallest m_20238_ value to the aim point among those
        // enemiesNear returns for a radius of 6.0; with none, the cast does nothing.
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, pv.getFloat("range", 28f));
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 6.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        if (target == null) return;
        // Ended hexes and their cooldown entries are dropped on each new hex.
        long now = level.m_46467_();
        HEXED.values().removeIf(h -> now > h.until());
        // LAST_BURST keeps entries only for hexes that survive the prune, so a target that is
        // hexed again while its hex is still running keeps its cooldown entry.
        LAST_BURST.keySet().retainAll(HEXED.keySet());
        // Duration is floored at 20 ticks, so durationTicks 5 still gives 20; the effect length,
        // until minus the current time, equals that duration in the same tick.
        long until = level.m_46467_() + Math.max(20, pv.getInt("durationTicks", 200));
        HEXED.put(target.m_20148_(), new Hex(caster, pv, until));
        target.m_147207_(new MobEffectInstance(
                MobEffects.f_19619_, (int) (until - level.m_46467_()), 0, false, false), caster);
        SpellParticles.send(level, ParticleTypes.f_123748_, target.m_20185_(),
                target.m_20186_() + target.m_20206_(), target.m_20189_(), 12, 0.4, 0.4, 0.4, 0);
        SpellMakerUtil.playSoundId(level, target.m_20182_(),
                "minecraft:entity.firework_rocket.twinkle", 1.2f, 1.2f);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Only server levels are handled, since game time and spawning both need the ServerLevel.
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        Hex hex = HEXED.get(victim.m_20148_());
        if (hex == null) return;
        long now = level.m_46467_();
        // An expired hex is removed on the next hit the target takes after it ends, or on the next cast.
        if (now > hex.until() || !victim.m_6084_()) {
            // Both maps are cleared for this target, so a later hex starts with no cooldown entry.
            HEXED.remove(victim.m_20148_());
            LAST_BURST.remove(victim.m_20148_());
            return;
        }
        Long last = LAST_BURST.get(victim.m_20148_());
        // Cooldown is floored at 1 tick. With the default 8, a hit at time 100 bursts, hits at 101
        // to 107 are ignored, and a hit at 108 bursts again; a target with no entry always bursts.
        if (last != null && now - last < Math.max(1, hex.values().getInt("burstCooldown", 8))) return;
        LAST_BURST.put(victim.m_20148_(), now);
        burst(level, hex, victim);
    }

    private static void burst(ServerLevel level, Hex hex, LivingEntity victim) {
        ParamValues pv = hex.values();
        LivingEntity caster = hex.caster();
        // Shards start at 70% of the victim's height above its position.
        Vec3 at = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.7, 0);
        List<LivingEntity> foes = new ArrayList<>(
                DrawnSpellUtil.enemiesNear(level, caster, at, pv.getFloat("shardRange", 10f)));
        // The victim is taken out so shards never target it, and the remaining foes are sorted
        // nearest first.
        foes.remove(victim);
        foes.sort(Comparator.comparingDouble(e -> e.m_20238_(at)));
        int shards = Math.max(1, pv.getInt("shardsPerHit", 4));
        String school = pv.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellFx.particle(pv,
                "particle", "minecraft:happy_villager", ParticleTypes.f_123748_);
        SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_, at.f_82481_, pv, particle);
        SpellMakerUtil.playSoundId(level, at,
                "minecraft:entity.firework_rocket.blast", 1f, 1.3f);
        for (int i = 0; i < shards; i++) {
            SpellVisualProp shard = SpellVisualProp.spawn(level, at, pv,
                    "mainVisual", "minecraft:cake", 40);
            // With no foes, shards spread evenly on a 3-block circle one block above the start,
            // e.g. 4 shards at 0, 90, 180 and 270 degrees; these arcs pass null callbacks and deal
            // no damage.
            if (foes.isEmpty()) {
                double ang = (2 * Math.PI * i) / shards;
                Vec3 dest = at.m_82520_(Math.cos(ang) * 3, 1, Math.sin(ang) * 3);
                SpellFx.arc(level, shard, at, dest, 10, 1.0, null, null);
                continue;
            }
            // Shards cycle through the foes nearest first: with 4 shards and 3 foes, the nearest
            // gets shards 0 and 3.
            LivingEntity foe = foes.get(i % foes.size());
            Vec3 dest = foe.m_20182_().m_82520_(0, foe.m_20206_() * 0.5, 0);
            // Damage lands in the arc's callback and only if the foe still passes m_6084_ then,
            // with f_19802_ set to 0 first; the impact particles are sent either way.
            SpellFx.arc(level, shard, at, dest, 8, 1.2, null, point -> {
                if (foe.m_6084_()) {
                    foe.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, foe,
                            pv.getFloat("shardDamage", 3f), school, pv);
                }
                SpellParticles.send(level, particle, point.f_82479_, point.f_82480_, point.f_82481_,
                        4, 0.2, 0.2, 0.2, 0.02);
            });
        }
    }
}
