/*
 * Channels a spell in which meteor waves fall on the caster's nearest enemies, starting at one
 * meteor and adding one per wave up to maxPerWave. cast plays a sound and starts a chain of tick
 * calls. Each tick call schedules the next one tick later through DelayedTaskScheduler until
 * DrawnSpellUtil.finished stops it. Each meteor runs its own fallTick chain, which moves a
 * SpellVisualProp down to the target and then damages enemies around the landing point. All
 * progress is carried in method arguments rather than fields, so one template instance can serve
 * many casts at once.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MeteorChoirSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "meteor_choir"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Meteor Choir"; }
    @Override
    public List<ParamDef> params() {
        // List.of is immutable, so it is copied into an ArrayList before the shared DoT,
        // particle-slot and spell-only parameter groups are appended after the template's own
        // ones.
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:magma_block", "Meteor Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.intParam("channelTicks", 120, "Channel Duration (ticks, crouch to stop)"),
            ParamDef.intParam("waveIntervalTicks", 20, "Ticks Between Waves"),
            ParamDef.intParam("maxPerWave", 6, "Max Meteors Per Wave"),
            ParamDef.floatParam("searchRadius", 16.0F, "Target Search Radius"),
            ParamDef.intParam("fallTicks", 12, "Meteor Fall Time (ticks)"),
            ParamDef.floatParam("impactRadius", 2.0F, "Impact Radius"),
            ParamDef.floatParam("impactDamage", 7.0F, "Impact Damage")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel serverLevel, LivingEntity entity, ParamValues params) {
        // When a bound spell override handles the cast, no channel, sound or meteor is started.
        if (SpellMakerUtil.tryBoundSpellOverride(serverLevel, entity, params)) return;
        // Clamped to at least one tick, so a zero or negative setting still gives one tick of
        // channel.
        int totalTicks = Math.max(1, params.getInt("channelTicks", 120));
        SpellMakerUtil.playSoundId(serverLevel, entity.m_20182_(), "minecraft:block.beacon.ambient", 1.4F, 0.6F);
        tick(serverLevel, entity, params, 0, 1, totalTicks);
    }

    /**
     * elapsed counts ticks since the cast began and wave is the number of the next wave to fire;
     * both advance only through the rescheduled call at the end.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues params, int elapsed, int wave, int totalTicks) {
        if (DrawnSpellUtil.finished(caster, elapsed, totalTicks)) return;
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 3, false, false));
        // This fires on tick 0 and every sixth tick after it, so with the defaults the burst
        // appears at ticks 0, 6, 12 and so on.
        if (elapsed % 6 == 0) SpellParticles.send(level, ParticleTypes.f_123758_, caster.m_20185_(), caster.m_20188_() + 0.6D, caster.m_20189_(), 1, 0.4D, 0.2D, 0.4D, 1.0D);
        int interval = Math.max(1, params.getInt("waveIntervalTicks", 20));
        // elapsed > 0 skips a wave on the cast tick, so with an interval of 20 the first wave
        // comes at tick 20, then 40, and so on.
        if (elapsed > 0 && elapsed % interval == 0) {
            // The list is copied so it can be sorted closest-first, which makes every wave pick
            // the nearest enemies.
            List<LivingEntity> targets = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), params.getFloat("searchRadius", 16.0F)));
            targets.sort(Comparator.comparingDouble(target -> target.m_20280_(caster)));
            // The meteor count is the smallest of the wave number, maxPerWave (at least 1) and the
            // targets found; with the defaults, wave 3 with 5 enemies gives 3, and wave 8 with 10
            // enemies gives 6.
            int count = Math.min(Math.min(wave, Math.max(1, params.getInt("maxPerWave", 6))), targets.size());
            for (int i = 0; i < count; i++) drop(level, caster, params, targets.get(i).m_20182_());
            // The bell pitch rises by 0.1 per wave: wave 1 plays at 0.6 and wave 5 at 1.0.
            if (count > 0) SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.note_block.bell", 1.0F, 0.5F + wave * 0.1F);
            // The wave advances even when no targets were found, so later waves still grow in
            // size.
            wave++;
        }
        // wave may have changed above, so it is copied into an effectively final local for the
        // lambda.
        int nextWave = wave;
        DelayedTaskScheduler.schedule(() -> tick(level, caster, params, elapsed + 1, nextWave, totalTicks), 1);
    }

    private void drop(ServerLevel level, LivingEntity caster, ParamValues params, Vec3 target) {
        int fallTicks = Math.max(1, params.getInt("fallTicks", 12));
        // The meteor starts 20 blocks above the target and 4 blocks along both X and Z, so it
        // falls at a slant rather than straight down.
        Vec3 sky = target.m_82520_(4.0D, 20.0D, 4.0D);
        // fallTicks + 5 is passed here, five ticks more than the descent takes.
        SpellVisualProp prop = SpellVisualProp.spawn(level, sky, params, "mainVisual", "minecraft:magma_block", fallTicks + 5);
        // Starting at step 0 places the first position one step along the path.
        fallTick(level, caster, params, prop, sky, target, 0, fallTicks);
    }

    private void fallTick(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp prop, Vec3 start, Vec3 target, int step, int steps) {
        // The landing branch runs on the call after the last move, which is fallTicks ticks after
        // drop.
        if (step >= steps) {
            prop.m_146870_();
            String school = params.getString("school", "irons_spellbooks:fire");
            // Damage uses impactRadius around the target position captured when the wave fired,
            // not where the enemy stands now.
            for (LivingEntity victim : DrawnSpellUtil.enemiesNear(level, caster, target, params.getFloat("impactRadius", 2.0F))) {
                victim.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, victim, params.getFloat("impactDamage", 7.0F), school, params);
            }
            SpellParticles.send(level, ParticleTypes.f_123813_, target.f_82479_, target.f_82480_ + 0.3D, target.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            SpellParticles.send(level, ParticleTypes.f_123756_, target.f_82479_, target.f_82480_ + 0.3D, target.f_82481_, 8, 0.5D, 0.2D, 0.5D, 0.0D);
            SpellMakerUtil.playSoundId(level, target, "minecraft:entity.generic.explode", 0.7F, 1.1F);
            return;
        }
        // The fraction runs from 1/steps up to exactly 1, so with 12 steps the prop reaches the
        // target on the twelfth move.
        Vec3 pos = start.m_165921_(target, (double) (step + 1) / steps);
        // The direction passed is the whole start-to-target vector, the same on every step.
        prop.place(pos, target.m_82546_(start));
        SpellParticles.send(level, ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 2, 0.1D, 0.1D, 0.1D, 0.01D);
        // Exactly one step is taken per tick.
        DelayedTaskScheduler.schedule(() -> fallTick(level, caster, params, prop, start, target, step + 1, steps), 1);
    }
}
