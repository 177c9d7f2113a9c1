/*
 * Curses the living entity closest to an aim point with a shadow prop that replays the target's
 * own movement after a delay and periodically lunges at it. cast picks the target, spawns a
 * SpellVisualProp given the target's entity model when its registry key resolves, and starts tick.
 * tick runs once per tick through DelayedTaskScheduler and appends the target's position to a
 * shared trail list. It places the shadow delayTicks entries behind the newest one, and on the
 * last six ticks of each strike interval it pulls the shadow toward the live target and deals
 * damage on the final one. The loop removes the shadow when the curse expires or the target stops
 * being m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ModelCatalog;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Curses the enemy nearest the aim point with a shadow double that trails
 * them after a configurable delay, then periodically lunges at their real
 * position. The shadow is a {@link SpellVisualProp} showing the target's
 * own model.
 */
public class DoppelgangerCurseSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "doppelganger_curse"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Doppelganger Curse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:squid_ink", "Shadow Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 28f, "Range"),
                ParamDef.intParam("curseTicks", 240, "Curse Duration (ticks)"),
                ParamDef.intParam("delayTicks", 20, "How Far Behind the Shadow Follows (ticks)"),
                ParamDef.intParam("strikeIntervalTicks", 40, "Ticks Between Lunges"),
                ParamDef.floatParam("strikeDamage", 5f, "Lunge Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        Vec3 aimPoint = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 28f));
        // Only candidates within 6 blocks of the aim point are considered, and the one with the
        // smallest m_20238_ to that point is chosen.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aimPoint, 6.0D).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aimPoint)))
                .orElse(null);
        // With no candidate, nothing is spawned and no loop starts.
        if (target == null) {
            return;
        }

        int curseTicks = Math.max(1, v.getInt("curseTicks", 240));
        ResourceLocation targetTypeId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        SpellVisualProp shadow = SpellVisualProp.spawn(level, target.m_20182_(), v, "doppelVisual",
                "minecraft:black_dye", curseTicks + 5);
        // The model is replaced only when the registry key is non-null; otherwise the shadow keeps
        // the visual it was spawned with.
        if (targetTypeId != null) {
            shadow.setModelId(ModelCatalog.entityModelId(targetTypeId));
        }

        List<Vec3> trail = new ArrayList<>();
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.illusioner.prepare_mirror", 1.0f, 0.8f);

        // The first tick runs immediately inside cast; each later one is scheduled 1 tick after
        // the previous.
        tick(level, caster, v, target, shadow, trail, 0, curseTicks);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target,
                      SpellVisualProp shadow, List<Vec3> trail, int tick, int curseTicks) {
        if (tick >= curseTicks || !target.m_6084_()) {
            shadow.m_146870_();
            return;
        }

        trail.add(target.m_20182_());
        int delayTicks = Math.max(1, v.getInt("delayTicks", 20));
        // The index is clamped to 0, so early on the shadow waits at the oldest recorded position.
        // With delay 20 and 5 entries it uses index 0; with 26 entries it uses index 5, exactly 20
        // behind the newest. Facing comes from one entry older.
        Vec3 shadowPos = trail.get(Math.max(0, trail.size() - 1 - delayTicks));
        Vec3 shadowFacing = trail.get(Math.max(0, trail.size() - 2 - delayTicks));
        // Held to at least 10 so the 6-tick lunge window fits inside each interval.
        int strikeInterval = Math.max(10, v.getInt("strikeIntervalTicks", 40));

        // A lunge covers the last 6 ticks of each interval and only starts after tick exceeds
        // delayTicks; with an interval of 40, that is ticks 34–39, 74–79 and so on.
        boolean striking = (tick % strikeInterval) >= (strikeInterval - 6) && tick > delayTicks;
        if (striking) {
            // progress steps through 0, 1/6, … 5/6 over the window and moves the shadow by that
            // factor from its trailing spot toward the target's current position.
            double progress = (tick % strikeInterval - (strikeInterval - 6)) / 6.0D;
            shadowPos = shadowPos.m_165921_(target.m_20182_(), progress);
        }

        Vec3 toTarget = target.m_20182_().m_82546_(shadowPos);
        // When the shadow is almost on the target (m_82556_ at most 0.01), it faces along its own
        // trail movement instead of toward the target.
        Vec3 lookDir = toTarget.m_82556_() > 0.01D ? toTarget : shadowPos.m_82546_(shadowFacing);
        shadow.place(shadowPos, lookDir);

        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:squid_ink", ParticleTypes.f_123765_);
        if (tick % 3 == 0) {
            // Particles are sent every third tick, centred at half the target's height.
            SpellParticles.send(level, particle, shadowPos.f_82479_, shadowPos.f_82480_ + target.m_20206_() * 0.5D, shadowPos.f_82481_, 2, 0.2D, target.m_20206_() * 0.3D, 0.2D, 0.0D);
        }

        // Damage lands once per interval, on the window's last tick (for example tick 39 or 79).
        if (striking && tick % strikeInterval == strikeInterval - 1) {
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("strikeDamage", 5f), v.getString("school", "irons_spellbooks:eldritch"), v);
            SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:entity.phantom.bite", 1.0f, 0.7f);
        }

        // At most one entry is dropped per tick, after the indices above have been used, so the
        // trail settles at delayTicks + 5 entries and still reaches delayTicks + 1 back on the
        // next tick.
        if (trail.size() > delayTicks + 5) {
            trail.remove(0);
        }

        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, target, shadow, trail, tick + 1, curseTicks), 1);
    }
}
