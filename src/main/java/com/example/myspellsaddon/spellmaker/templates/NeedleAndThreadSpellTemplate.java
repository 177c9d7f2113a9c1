/*
 * Sends a needle prop from the caster through a chain of enemies near an aimed point, then binds
 * the ones that survive. cast collects the enemies in range, orders them by always taking the one
 * nearest the last pick, spawns the needle and starts stitch at index 0. Each stitch flies an arc
 * to one target, damages it on arrival and then calls stitch again from that point. Once the index
 * passes the end of the route, the needle is removed and cinch runs ten scheduled pulses that draw
 * thread, pull the enemies inward and end with damage and a slowing effect.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Needle and Thread — the needle darts to marked enemies one at a time, stitching each as it passes, then cinches them into a knot. */
public class NeedleAndThreadSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "needle_and_thread";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONTROL;
    }

    @Override
    public String displayName() {
        return "Needle and Thread";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_nugget", "Needle Visual"),
                ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Thread Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0F, "Range"),
                ParamDef.floatParam("radius", 8.0F, "Stitch Radius"),
                ParamDef.intParam("maxStitches", 6, "Max Enemies Stitched"),
                ParamDef.intParam("ticksPerStitch", 6, "Ticks per Stitch"),
                ParamDef.floatParam("stitchDamage", 3.0F, "Damage as the Needle Passes Through"),
                ParamDef.floatParam("cinchDamage", 8.0F, "Damage When the Thread Cinches"),
                ParamDef.intParam("bindTicks", 60, "Bound Duration After the Cinch (ticks)")));

        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchanted_hit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The enemy search is centered on this aim point, not on the caster.
        Vec3 center = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 24.0F));
        // The list is copied into an ArrayList because the route builder removes entries from it.
        List<LivingEntity> pool = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, center, params.getFloat("radius", 8.0F)));
        // With no enemies in range, no needle is spawned and nothing else happens.
        if (pool.isEmpty()) return;

        // Build a greedy stitch route: always run to the nearest remaining enemy
        List<LivingEntity> route = new ArrayList<>();
        Vec3 walker = caster.m_20182_();
        // At least one stitch is allowed even if maxStitches is zero or negative.
        int max = Math.max(1, params.getInt("maxStitches", 6));
        while (!pool.isEmpty() && route.size() < max) {
            // The current position is copied into a local that stays fixed, because the comparator
            // lambda can only capture a variable that is not reassigned.
            Vec3 from = walker;
            // The pool is never empty here because the loop condition checks it, so get() always
            // finds a value.
            LivingEntity next = pool.stream().min(Comparator.comparingDouble(e -> e.m_20238_(from))).get();
            pool.remove(next);
            route.add(next);
            // Each pick moves the search point, so the route is a chain; with enemies at distances
            // 2, 5 and 9 along a line, they are taken in that order.
            walker = next.m_20182_();
        }

        Vec3 start = SpellMakerUtil.castOrigin(caster);
        // The needle prop is spawned with 200 passed for its lifetime, and the end of the route
        // removes it.
        SpellVisualProp needle = SpellVisualProp.spawn(level, start, params, "mainVisual", "minecraft:iron_nugget", 200);
        List<Vec3> stitches = new ArrayList<>();
        stitches.add(start);
        stitch(level, caster, params, needle, route, 0, start, stitches);
    }

    private void stitch(ServerLevel level, LivingEntity caster, ParamValues params, SpellVisualProp needle,
                        List<LivingEntity> route, int index, Vec3 from, List<Vec3> stitches) {
        // The thread particle falls back to the ParticleTypes entry when the param cannot be
        // resolved.
        var thread = SpellFx.particle(params, "particle", "minecraft:enchanted_hit", ParticleTypes.f_123808_);
        // Running past the last index is the only way the chain ends, which is why the needle is
        // removed and the cinch starts here.
        if (index >= route.size()) {
            needle.m_146870_();
            cinch(level, caster, params, route, stitches, thread);
            return;
        }
        LivingEntity target = route.get(index);
        // A target that fails m_6084_ is aimed at from, so the needle stays where it is and the
        // chain keeps moving.
        Vec3 threadHit = target.m_6084_() ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0) : from;
        // Only the first stitch flies with zero arc height
        SpellFx.arc(level, null, from, threadHit, Math.max(2, params.getInt("ticksPerStitch", 6)), index == 0 ? 0.0 : -1.5,
                (farPos, step) -> {
                    // The needle is turned along the whole segment from from to threadHit, not
                    // along the next small step.
                    needle.place(farPos, threadHit.m_82546_(from));
                    stitches.add(farPos);
                    SpellParticles.send(level, thread, farPos.f_82479_, farPos.f_82480_, farPos.f_82481_, 1, 0, 0, 0, 0);
                },
                arrival -> {
                    if (target.m_6084_()) {
                        target.f_19802_ = 0; // each pass is its own hit, never i-frame swallowed
                        SpellMakerUtil.applyDamage(level, caster, caster, target, params.getFloat("stitchDamage", 3.0F),
                                params.getString("school", "irons_spellbooks:ender"), params);
                    }
                    SpellMakerUtil.playSoundId(level, arrival, "minecraft:entity.fishing_bobber.retrieve", 1.0F, 1.6F);
                    // The next stitch starts from the arrival point, so the stitches happen
                    // strictly one after another, and each is only scheduled once the one before
                    // it has landed.
                    stitch(level, caster, params, needle, route, index + 1, arrival, stitches);
                });
    }

    private void cinch(ServerLevel level, LivingEntity caster, ParamValues params, List<LivingEntity> route,
                       List<Vec3> stitches, ParticleOptions thread) {
        // Only route members that still pass m_6084_ are bound; if none do, the cinch ends without
        // effects.
        List<LivingEntity> bound = route.stream().filter(LivingEntity::m_6084_).toList();
        if (bound.isEmpty()) return;
        Vec3 sum = Vec3.f_82478_;
        for (LivingEntity enemy : bound) sum = sum.m_82549_(enemy.m_20182_());
        // heart is the average position of the bound enemies; for enemies at x=0 and x=4, heart is
        // at x=2.
        Vec3 heart = sum.m_82490_(1.0 / bound.size());
        SpellMakerUtil.playSoundId(level, heart, "minecraft:block.chain.break", 1.2F, 0.7F);
        // Draw the line tight and pull the knot toward its center over half a second
        for (int tick = 0; tick < 10; tick++) {
            final int pulse = tick;
            DelayedTaskScheduler.schedule(() -> {
                // Thread segments join neighbours in route order, one block up, so with a single
                // bound enemy no line is drawn.
                for (int i = 0; i + 1 < bound.size(); i++) {
                    SpellMakerUtil.spawnParticleLine(level, thread,
                            bound.get(i).m_20182_().m_82520_(0, 1.0, 0),
                            bound.get(i + 1).m_20182_().m_82520_(0, 1.0, 0), 6);
                }
                for (LivingEntity enemy : bound) {
                    Vec3 pull = heart.m_82546_(enemy.m_20182_());
                    // Enemies whose pull.m_165925_() is 0.8 or less are left alone, so those
                    // already near the heart do not jitter.
                    if (pull.m_165925_() > 0.8) {
                        // The pull is horizontal only, normalized and scaled to 0.45, and the
                        // enemy's current vertical velocity is kept.
                        Vec3 nudge = new Vec3(pull.f_82479_, 0, pull.f_82481_).m_82541_().m_82490_(0.45);
                        enemy.m_20334_(nudge.f_82479_, enemy.m_20184_().f_82480_, nudge.f_82481_);
                        enemy.f_19864_ = true;
                    }
                }
                // Only the last pulse, at delay 9, deals cinch damage and applies the effect.
                if (pulse == 9) {
                    for (LivingEntity enemy : bound) {
                        enemy.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, enemy, params.getFloat("cinchDamage", 8.0F),
                                params.getString("school", "irons_spellbooks:ender"), params);
                        // The effect uses amplifier 4, and its duration is clamped to at least one
                        // tick.
                        enemy.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Math.max(1, params.getInt("bindTicks", 60)), 4));
                    }
                }
            }, tick);
        }
    }
}
