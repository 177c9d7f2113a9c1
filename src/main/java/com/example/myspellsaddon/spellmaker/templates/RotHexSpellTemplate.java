/*
 * Curses the enemies around an aimed point. Each one takes initial damage, gets a floating marker
 * and is recorded in a shared map, so that any healing it receives before expiry is cancelled and
 * dealt back as damage. cast fills ROTTING and starts a follow loop per target; the loop moves the
 * marker every tick and clears the entry when the hex ends. onHeal, registered on the Forge event
 * bus, reads the same map. The map is static and keyed by target UUID, so every cast and caster
 * share it and the latest cast on a target wins.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A drawn enemy-targeted hex: decays a group and causes later healing to be
 * consumed as damage instead of restoring health.
 */
@Mod.EventBusSubscriber(
        modid = "myspellsaddon",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class RotHexSpellTemplate implements SpellMakerTemplate {
    /**
     * Hex state per target: the caster credited with the damage, the parameters that supply the
     * multiplier and school, and the absolute game time when the hex lapses.
     */
    private record Rot(LivingEntity caster, ParamValues values, long until) {}

    /**
     * Filled in cast and cleared in follow or onHeal.
     */
    private static final Map<UUID, Rot> ROTTING = new HashMap<>();

    @Override public String id() { return "rot_hex"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Rot Hex"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:rotten_flesh",
                        "Marker Visual"),
                ParamDef.particleParam("particle", "minecraft:mycelium",
                        "Rot Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood",
                        "School"),
                ParamDef.floatParam("range",
                        20f, "Range"),
                ParamDef.floatParam("radius", 4f, "Curse Radius"),
                ParamDef.floatParam("damage", 3f, "Initial Damage"),
                ParamDef.floatParam("rotMultiplier", 1.5f,
                        "Healing Turned to Damage (x)"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)")));
        // The damage-over-time parameters and one extra particle slot are appended before the
        // shared spell-only parameters.
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1,
                "minecraft:mycelium"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 center = DrawnSpellUtil.enemyAimPoint(level, caster,
                v.getFloat("range",
                        20f));
        // Lasts at least 20 ticks. until is an absolute game time, e.g. a cast at game time 1000
        // with 200 ticks gives 1200.
        int duration = Math.max(20, v.getInt("durationTicks", 200));
        long until = level.m_46467_() + duration;
        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:mycelium",
                ParticleTypes.f_123757_);
        // The radius is held at 1 or more, both for the ring and for the enemy search below.
        SpellMakerUtil.spawnParticleRing(level, particle, center,
                Math.max(1f, v.getFloat("radius", 4f)), 24);
        SpellMakerUtil.playSoundId(level, center,
                "minecraft:entity.zombie_villager.cure", 1f, 0.5f);

        for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster,
                center, Math.max(1f, v.getFloat("radius", 4f)))) {
            // put replaces any earlier hex on this target, so the newest caster, parameters and
            // expiry apply.
            ROTTING.put(target.m_20148_(), new Rot(caster, v, until));
            // Resetting the invulnerability ticks lets the initial damage land even if the target
            // was just hurt.
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target,
                    v.getFloat("damage", 3f),
                    v.getString("school", "irons_spellbooks:blood"), v);
            // The marker's own lifetime runs 10 ticks past the duration; follow discards it when
            // its loop ends.
            SpellVisualProp marker = SpellVisualProp.spawn(level,
                    target.m_20182_(), v, "mainVisual",
                    "minecraft:rotten_flesh", duration + 10);
            follow(level, target, marker, particle, 0, duration);
        }
    }

    private void follow(ServerLevel level, LivingEntity target,
                        SpellVisualProp marker, ParticleOptions particle,
                        int age, int duration) {
        // The entry is removed once its expiry has passed or the target has died, so a later cast
        // that overwrote it with a longer until keeps its hex on a living target.
        if (age >= duration || !target.m_6084_()) {
            marker.m_146870_();
            Rot rot = ROTTING.get(target.m_20148_());
            if (rot != null && (level.m_46467_() >= rot.until() || target.m_21224_())) {
                ROTTING.remove(target.m_20148_());
            }
            return;
        }

        // The marker floats half a block above the target's head and bobs by ±0.1, with a period
        // of about 42 ticks (2π/0.15).
        marker.place(target.m_20182_().m_82520_(0, target.m_20206_()
                        + 0.5 + Math.sin(age * 0.15) * 0.1, 0),
                null);
        // Emits a small burst at the target's mid-height every 10th tick.
        if (age % 10 == 0) {
            SpellParticles.send(level, particle, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5,
                    target.m_20189_(), 3, 0.3, 0.4, 0.3, 0.01);
        }
        // Runs again each tick with age + 1, so the loop lasts duration ticks unless the target
        // dies first.
        DelayedTaskScheduler.schedule(() -> follow(
                level, target, marker, particle, age + 1, duration), 1);
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (ROTTING.isEmpty() || !(entity.m_9236_() instanceof ServerLevel level)) return;
        Rot rot = ROTTING.get(entity.m_20148_());
        if (rot == null) return;
        // A heal after until, or on a dead entity, passes through and its entry is dropped.
        if (level.m_46467_() > rot.until() || !entity.m_6084_()) {
            ROTTING.remove(entity.m_20148_());
            return;
        }

        float healed = event.getAmount();
        // The heal is cancelled before the amount is checked, so zero or negative heals are
        // blocked as well while the hex lasts.
        event.setCanceled(true);
        if (healed <= 0f) return;
        // Deals the healed amount times rotMultiplier, e.g. a 4-point heal at 1.5 deals 6,
        // credited to the caster stored at cast time. The invulnerability reset lets it land right
        // after other damage.
        entity.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, rot.caster(), rot.caster(),
                entity,
                healed * rot.values().getFloat("rotMultiplier", 1.5f),
                rot.values().getString("school", "irons_spellbooks:blood"),
                rot.values());
        // A small burst near the entity's upper body marks each converted heal.
        SpellParticles.send(level, ParticleTypes.f_123798_, entity.m_20185_(),
                entity.m_20186_() + entity.m_20206_() * 0.6,
                entity.m_20189_(), 3, 0.3, 0.3, 0.3, 0.05);
    }
}
