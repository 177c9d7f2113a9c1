/*
 * Turns each enemy that dies near the caster into a delayed area burst, for as long as the spell
 * lasts after a cast. cast records a Bloom for the caster in the static ACTIVE map and plays the
 * ring and sound. The static Forge death handler onDeath scans ACTIVE on every death, drops
 * expired or dead casters, and picks the first bloom whose caster is close enough to the victim.
 * For that bloom it schedules burst six ticks later. burst spawns the visual, explodes with
 * caster-attributed damage, and plays particles and sound at the point captured at death.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static onDeath handler on the Forge event bus, so ACTIVE is read from there and
 * not from the template instance.
 */
@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorpseBloomSpellTemplate implements SpellMakerTemplate {
    /**
     * One active cast: the caster, its parameters, and the level game time after which the bloom
     * is treated as expired.
     */
    private record Bloom(LivingEntity caster, ParamValues values, long until) {}
    /**
     * Keyed by caster UUID, so recasting before expiry replaces the earlier bloom rather than
     * stacking. Entries leave only through the pruning inside onDeath, so an expired bloom stays
     * in the map until some entity dies.
     */
    private static final Map<UUID, Bloom> ACTIVE = new HashMap<>();

    @Override public String id() { return "corpse_bloom"; }

    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }

    @Override public String displayName() { return "Corpse Bloom"; }

    @Override
    public List<ParamDef> params() {
        // Burst damage is scaled by the DYING MOB's max health (not the caster's).
        List<ParamDef> l = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:bone_block", "Burst Visual"),
                ParamDef.particleParam("particle", "minecraft:sculk_soul", "Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.intParam("durationTicks", 300, "Duration (ticks)"),
                ParamDef.floatParam("radius", 16f, "Radius Around You"),
                ParamDef.floatParam("burstRadius", 3.5f, "Burst Radius"),
                ParamDef.floatParam("burstDamage", 7f, "Burst Damage"),
                ParamDef.floatParam("healthScaling", 15f, "Extra Damage (% of the dead mob's max health)")));
        l.addAll(SpellMakerUtil.dotParams(false));
        l.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:sculk_soul"));
        l.addAll(SpellMakerUtil.spellOnlyParams());
        return l;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;

        // The duration is clamped to at least 20 ticks, so a zero or negative setting still gives
        // a one-second window.
        int duration = Math.max(20, values.getInt("durationTicks", 300));
        ACTIVE.put(entity.m_20148_(), new Bloom(entity, values, level.m_46467_() + duration));
        SpellMakerUtil.spawnParticleRing(level, ParticleTypes.f_235898_,
                entity.m_20182_().m_82520_(0, 0.2, 0), values.getFloat("radius", 16f), 40);
        SpellMakerUtil.playSoundId(level, entity.m_20182_(),
                "minecraft:block.sculk_catalyst.bloom", 1.5f, 0.8f);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Client-side deaths are ignored, and the empty check skips the loop cost on every death
        // when no bloom is running.
        if (!(dead.m_9236_() instanceof ServerLevel level) || ACTIVE.isEmpty()) return;

        // Iterates over a copy because expired entries are removed from ACTIVE inside the loop.
        // HashMap order is unspecified, so when several blooms qualify, which one bursts is not
        // fixed.
        for (Bloom bloom : new ArrayList<>(ACTIVE.values())) {
            LivingEntity caster = bloom.caster();
            // Lazy cleanup: a bloom past its end time, or one whose caster is dead, is dropped
            // here and gives no burst.
            if (level.m_46467_() > bloom.until() || !caster.m_6084_()) {
                ACTIVE.remove(caster.m_20148_());
                continue;
            }
            // The caster's own death and deaths in another dimension never trigger this bloom.
            if (caster.m_9236_() != level || dead == caster) continue;
            if (DrawnSpellUtil.isAlly(caster, dead)) continue;
            // The range is the distance between victim and caster, not between the victim and the
            // cast point, so the area follows the caster as they move.
            if (dead.m_20270_(caster) > bloom.values().getFloat("radius", 16f)) continue;

            // The position is captured now at mid-height of the victim, because the body may be
            // gone by the time the delayed burst runs.
            Vec3 pos = dead.m_20182_().m_82520_(0, dead.m_20206_() * 0.5, 0);
            // Flat damage plus a percentage of the victim's max health. With the defaults, a
            // 20-health mob gives 7 + 20 × 15 / 100 = 10 damage.
            float burstDamage = bloom.values().getFloat("burstDamage", 7f)
                    + dead.m_21233_() * bloom.values().getFloat("healthScaling", 15f) / 100f;
            // Brief delay before the bloom opens.
            DelayedTaskScheduler.schedule(() -> burst(level, bloom, pos, burstDamage), 6);
            // Only one bloom bursts per death, even if several casters have a bloom in range.
            return;
        }
    }

    /**
     * Runs on the scheduler after the delay. It uses the captured position and damage, and it
     * credits the explosion to the bloom's caster even if that caster has since died.
     */
    private static void burst(ServerLevel level, Bloom bloom, Vec3 pos, float damage) {
        ParamValues v = bloom.values();
        SpellVisualProp flower = SpellVisualProp.spawn(level, pos, v, "mainVisual", "minecraft:bone_block", 8);
        SpellFx.travel(level, flower, pos, pos.m_82520_(0, 0.8, 0), 4, null, null);
        // The burst radius is floored at 1 block, so a zero or negative setting still hits
        // something.
        SpellFx.explode(level, bloom.caster(), v, pos, Math.max(1f, v.getFloat("burstRadius", 3.5f)),
                damage, v.getString("school", "irons_spellbooks:blood"), 0.5);
        SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_, pos.f_82481_, v, 
                SpellFx.particle(v, "particle", "minecraft:sculk_soul", ParticleTypes.f_235898_));
        SpellMakerUtil.playSoundId(level, pos, "minecraft:block.sculk_shrieker.shriek", 0.8f, 1.4f);
    }
}
