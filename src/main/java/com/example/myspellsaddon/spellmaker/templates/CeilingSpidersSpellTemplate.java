/*
 * Places hidden spider props above the caster's aim point and, over the spell's duration,
 * repeatedly drops each one on a silk line onto a random enemy near that point. cast schedules
 * every drop for every spider up front, with staggered start times, and also schedules a final
 * discard of each spider. drop re-checks for enemies, finds the ceiling above the chosen victim,
 * and animates the spider down. On arrival it bites and poisons, then animates the spider back up
 * and hides it again. The aim point is fixed at cast time, so later drops search the same area
 * even if the caster moves.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ceiling Spiders: hidden spider props periodically drop on a silk line from the ceiling
 * above a random nearby enemy, bite and poison it, then climb back up. Each spider's
 * drops are driven by delayed tasks spread over the spell's duration.
 */
public class CeilingSpidersSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "ceiling_spiders";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.SUMMON;
    }

    @Override
    public String displayName() {
        return "Ceiling Spiders";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:spider_eye", "Spider Visual"),
                ParamDef.particleParam("particle", "minecraft:white_ash", "Silk Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 7f, "Radius"),
                ParamDef.intParam("maxSpiders", 5, "Spiders"),
                ParamDef.intParam("durationTicks", 240, "Duration (ticks)"),
                ParamDef.intParam("dropIntervalTicks", 40, "Ticks Between Drops"),
                ParamDef.floatParam("biteDamage", 4f, "Bite Damage"),
                ParamDef.intParam("poisonTicks", 60, "Poison per Bite (ticks)")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:white_ash"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 24f));
        // Clamps to at least one spider, a duration of at least one tick, and at least 10 ticks
        // between one spider's drops.
        int spiderCount = Math.max(1, values.getInt("maxSpiders", 5));
        int duration = Math.max(1, values.getInt("durationTicks", 240));
        int dropInterval = Math.max(10, values.getInt("dropIntervalTicks", 40));
        SpellMakerUtil.playSoundId(level, aim, "minecraft:entity.spider.ambient", 1.2f, 0.8f);
        for (int s = 0; s < spiderCount; s++) {
            // Spreads first drops evenly across one interval: five spiders with interval 40 first
            // drop at ticks 0, 8, 16, 24 and 32.
            int firstDrop = s * dropInterval / spiderCount;
            SpellVisualProp spider = SpellVisualProp.spawn(level, aim.m_82520_(0, 10, 0), values, "mainVisual", "minecraft:spider_eye", duration + 40);
            // Kept hidden while it waits ten blocks above the aim point until a drop moves and
            // shows it.
            spider.m_6842_(true);
            // Schedules every drop now: with duration 240, spider 0 drops at 0, 40, ..., 200 and
            // spider 4 at 32, 72, ..., 232, six drops each.
            for (int drop = firstDrop; drop < duration; drop += dropInterval) {
                DelayedTaskScheduler.schedule(() -> drop(level, caster, values, spider, aim), drop);
            }
            // Removes the spider 30 ticks after the duration ends, later than any scheduled drop
            // start.
            DelayedTaskScheduler.schedule(spider::m_146870_, duration + 30);
        }
    }

    private void drop(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp spider, Vec3 aim) {
        List<LivingEntity> nearby = DrawnSpellUtil.enemiesNear(level, caster, aim, values.getFloat("radius", 7f));
        // Enemies are re-queried at every drop; with none left, or the spider already gone, the
        // drop is skipped and the spider stays hidden.
        if (nearby.isEmpty() || !spider.m_6084_()) {
            return;
        }
        // The victim is picked uniformly at random, so several spiders may bite the same enemy.
        LivingEntity bitten = nearby.get(level.f_46441_.m_188503_(nearby.size()));
        // Raycast up from the victim to find the ceiling to hang from.
        Vec3 victimTop = bitten.m_20182_().m_82520_(0, bitten.m_20206_() + 0.2, 0);
        BlockHitResult ceiling = level.m_45547_(new ClipContext(victimTop, victimTop.m_82520_(0, 10, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bitten));
        // The ray reaches 10 blocks; on a miss the spider hangs 10 blocks above the victim,
        // otherwise 0.3 below the hit point so it sits under the ceiling surface.
        Vec3 ceilingPoint = ceiling.m_6662_() == HitResult.Type.MISS ? victimTop.m_82520_(0, 10, 0)
                : ceiling.m_82450_().m_82492_(0, 0.3, 0);
        // Shown only for the descent, bite and climb; the return travel hides it again when it
        // reaches the ceiling.
        spider.m_6842_(false);
        ParticleOptions silk = SpellFx.particle(values, "particle", "minecraft:white_ash", ParticleTypes.f_123790_);
        // No visual is handed to travel; instead, each step places the spider itself, facing down,
        // and redraws the silk from the hang point to it with 6 particles.
        SpellFx.travel(level, null, ceilingPoint, victimTop, 8,
                (point, step) -> {
                    spider.place(point, new Vec3(0, -1, 0));
                    SpellMakerUtil.spawnParticleLine(level, silk, ceilingPoint, point, 6);
                },
                impactPoint -> {
                    // Damage and poison apply only if the victim is still alive when the spider
                    // arrives; the poison has amplifier 0 and lasts at least one tick.
                    if (bitten.m_6084_()) {
                        // Reset so bites from spiders arriving close together each deal damage
                        // rather than being absorbed by the victim's post-hit immunity.
                        bitten.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, bitten, values.getFloat("biteDamage", 4f), values.getString("school", "irons_spellbooks:nature"), values);
                        bitten.m_7292_(new MobEffectInstance(MobEffects.f_19614_, Math.max(1, values.getInt("poisonTicks", 60)), 0));
                    }
                    SpellMakerUtil.playSoundId(level, impactPoint, "minecraft:entity.spider.hurt", 1f, 1.4f);
                    // Scurry back up to the ceiling.
                    SpellFx.travel(level, null, impactPoint, ceilingPoint, 8,
                            (point, step) -> {
                                spider.place(point, new Vec3(0, 1, 0));
                                SpellMakerUtil.spawnParticleLine(level, silk, ceilingPoint, point, 4);
                            },
                            done -> spider.m_6842_(true));
                });
    }
}
