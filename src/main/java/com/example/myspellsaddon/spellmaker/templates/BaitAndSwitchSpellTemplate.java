/*
 * Throws a decoy prop along an arc toward an enemy ground point, then runs a per-tick loop that
 * pulls nearby mobs toward it and blows it up once one gets close or the lure time runs out. cast
 * spawns the prop and starts lureTick from the arc's landing callback. lureTick carries its tick
 * counter forward through each scheduled call, so no field holds state between ticks and separate
 * casts do not interfere.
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
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Bait and Switch: throws a decoy prop that looks like edible loot; nearby mobs drop their
 * targets and walk to it; when one of them reaches it (or a timer runs out) it explodes,
 * catching the now-clustered group.
 */
public class BaitAndSwitchSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() { return "bait_and_switch"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CONTROL; }

    @Override
    public String displayName() { return "Bait and Switch"; }

    @Override
    public List<ParamDef> params() {
        // Spell-specific settings come first; shared damage-over-time, one particle slot and
        // spell-only settings are appended after them.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:cooked_beef", "Bait Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                // ---- Flight + Lure ----
                ParamDef.floatParam("range", 20f, "Throw Range"),
                ParamDef.floatParam("lureRadius", 16f, "Lure Radius"),
                ParamDef.intParam("lureTicks", 100, "Max Lure Time (ticks)"),
                // ---- Trap ----
                ParamDef.floatParam("blastRadius", 4.0f, "Trap Blast Radius"),
                ParamDef.floatParam("blastDamage", 14f, "Trap Blast Damage")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:happy_villager"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 20f));
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // Clamped to at least 1 so the loop always has a finite end, even for zero or negative
        // input.
        int lureTicks = Math.max(1, p.getInt("lureTicks", 100));

        // The prop lives lureTicks + 60 ticks (160 with defaults), longer than the lure loop
        // alone; detonation discards it earlier.
        SpellVisualProp bait = SpellVisualProp.spawn(level, from, p, "mainVisual",
                "minecraft:cooked_beef", lureTicks + 60);
        // Each arc step moves the prop and faces it along pos minus from; on landing a pickup
        // sound plays and the lure loop starts at tick 0 from the landed point.
        SpellFx.arc(level, null, from, target.m_82520_(0, 0.3, 0), 12, 2.0,
                (pos, i) -> bait.place(pos, pos.m_82546_(from)),
                landed -> {
                    SpellMakerUtil.playSoundId(level, landed, "minecraft:entity.item.pickup", 1f, 0.6f);
                    lureTick(level, caster, p, bait, landed, 0, lureTicks);
                });
    }

    /** Runs every tick: every 10 ticks it draws nearby mobs toward the bait, and it detonates once
     *  any enemy is close enough to touch it (or the lure timer expires). */
    private void lureTick(ServerLevel level, LivingEntity caster, ParamValues p,
                          SpellVisualProp bait, Vec3 at, int tick, int maxTicks) {
        // Gathered once per tick and reused for both the swarm check and the pull.
        List<LivingEntity> nearby = DrawnSpellUtil.enemiesNear(level, caster, at,
                p.getFloat("lureRadius", 16f));
        // Squared distance under 2.5, so an enemy within about 1.58 blocks of the bait triggers
        // it.
        boolean swarmed = nearby.stream().anyMatch(e -> e.m_20238_(at) < 2.5);

        // The timer is checked before any pull, so with lureTicks 100 ticks 0 to 99 lure and tick
        // 100 detonates.
        if (tick >= maxTicks || swarmed) {
            bait.m_146870_();
            SpellFx.explode(level, caster, p, at, p.getFloat("blastRadius", 4.0f),
                    p.getFloat("blastDamage", 14f),
                    p.getString("school", "irons_spellbooks:fire"), 0.8);
            return;
        }

        // The pull is only reissued on ticks 0, 10, 20 and so on; in between, mobs keep the path
        // they were last given.
        if (tick % 10 == 0) {
            for (LivingEntity e : nearby) {
                if (e instanceof Mob m) {
                    // Dropping the target first stops the mob chasing someone else, then its
                    // navigation and gaze are pointed at the bait at speed 1.1.
                    m.m_6710_(null);   // clear its current target
                    m.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 1.1);
                    m.m_21563_().m_24946_(at.f_82479_, at.f_82480_, at.f_82481_);
                }
            }
            SpellParticles.send(level, ParticleTypes.f_123748_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                    3, 0.3, 0.2, 0.3, 0);
        }
        // The loop only ends through the detonation branch above; otherwise it runs again one tick
        // later.
        DelayedTaskScheduler.schedule(
                () -> lureTick(level, caster, p, bait, at, tick + 1, maxTicks), 1);
    }
}
