/*
 * Runs a tethering spell that grabs one creature and keeps it leashed to the caster for a set
 * time. cast picks the closest eligible entity along a line from the caster's eye toward the aimed
 * point, spawns a rope prop, and plays an arc animation. The arc's landing callback starts the
 * tick loop at t = 0. tick repositions the rope, draws rope particles on even ticks and pulls the
 * target back once it is farther than ropeLength. It then reschedules itself one tick later,
 * carrying its counter forward. Params are re-read from the same ParamValues on every tick rather
 * than cached.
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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Throws a lasso tether from the caster at the nearest living entity along
 * their line of sight. Anything with more than {@code maxHealth} max health
 * cannot be leashed at all. Once attached, the caster can freely walk around;
 * the target only gets yanked toward the caster when it is farther than
 * {@code ropeLength} away from them.
 */
public class LassoLeashSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "lasso_leash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CONTROL;
    }

    @Override
    public String displayName() {
        return "Lasso Leash";
    }

    /**
     * Template-specific params go into a mutable ArrayList seeded from List.of, so the shared
     * damage-over-time, one particle slot and spell-only params from SpellMakerUtil can be
     * appended after them.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:lead", "Lasso Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Rope Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20f, "Throw Range"),
                ParamDef.floatParam("ropeLength", 5f, "Rope Length"),
                ParamDef.intParam("leashTicks", 200, "Leash Duration (ticks)"),
                ParamDef.floatParam("yankDamage", 3f, "Damage When Yanked Hard"),
                ParamDef.floatParam("maxHealth", 200f, "Can't Leash Enemies With More Max Health Than This")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // When a bound-spell override handles the cast it returns true and nothing below runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 eye = caster.m_146892_();
        Vec3 aim = DrawnSpellUtil.lookPoint(level, caster, p.getFloat("range", 20f));
        float maxHealth = p.getFloat("maxHealth", 200f);
        // Candidates come from SpellFx.line with width 0.8. Any whose m_21233_ exceeds maxHealth
        // are dropped before the smallest m_20280_ to the caster is chosen. With the default cap
        // of 200, a closest candidate at 250 is skipped and the next-closest one under the cap
        // wins.
        LivingEntity target = SpellFx.line(level, caster, eye, aim, 0.8).stream()
                .filter(mob -> mob.m_21233_() <= maxHealth)
                .min(Comparator.comparingDouble(mob -> mob.m_20280_(caster)))
                .orElse(null);
        // With no eligible candidate there is no rope, no sound and no tick loop.
        if (target == null) return;

        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // Clamped to at least 1, so a zero or negative leashTicks still runs one tick before
        // cleanup.
        int totalTicks = Math.max(1, p.getInt("leashTicks", 200));
        // The prop lives totalTicks + 30, which leaves slack for the arc flight that happens
        // before tick starts.
        SpellVisualProp rope = SpellVisualProp.spawn(level, from, p, "mainVisual", "minecraft:lead", totalTicks + 30);
        SpellMakerUtil.playSoundId(level, from, "minecraft:entity.fishing_bobber.throw", 1f, 0.8f);
        // The 8-step arc ends at the target position raised by m_20206_. Each step places the rope
        // at pos, oriented along pos minus from.
        SpellFx.arc(level, null, from, target.m_20182_().m_82520_(0.0, target.m_20206_(), 0.0), 8, 1.5,
                (pos, i) -> rope.place(pos, pos.m_82546_(from)),
                land -> {
                    SpellMakerUtil.playSoundId(level, land, "minecraft:entity.leash_knot.place", 1.2f, 1f);
                    tick(level, caster, p, target, rope, 0, totalTicks);
                });
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target,
                      SpellVisualProp rope, int t, int totalTicks) {
        // This is the loop's only exit: the rope is discarded once the duration runs out or either
        // entity fails m_6084_. Otherwise the chain keeps rescheduling itself.
        if (t >= totalTicks || !target.m_6084_() || !caster.m_6084_()) {
            rope.m_146870_();
            return;
        }

        // The rope is anchored at 0.9 of the target's m_20206_ and oriented along the vector from
        // the target toward the caster.
        Vec3 ttop = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.9, 0.0);
        rope.place(ttop, caster.m_20182_().m_82546_(target.m_20182_()));

        Vec3 from = SpellMakerUtil.castOrigin(caster);
        ParticleOptions ropeParticle = SpellFx.particle(p, "particle", "minecraft:crit", ParticleTypes.f_123797_);
        // The particle count is the truncated distance doubled, with a minimum of 4. For example,
        // 3.7 blocks gives (int) 3 * 2 = 6 particles.
        if (t % 2 == 0) {
            SpellMakerUtil.spawnParticleLine(level, ropeParticle, from, ttop,
                    Math.max(4, (int) from.m_82554_(ttop) * 2));
        }

        double allowed = p.getFloat("ropeLength", 5f);
        Vec3 delta = caster.m_20182_().m_82546_(target.m_20182_());
        double distance = delta.m_82553_();
        // Inside ropeLength the target moves freely. Past it, pull = min(1.5, 0.4 * over). For
        // example, ropeLength 5 and distance 8 gives over 3 and a pull of 1.2 toward the caster;
        // the cap of 1.5 is reached from over 3.75 upward.
        if (distance > allowed) {
            double over = distance - allowed;
            double pull = Math.min(1.5, over * 0.4);
            Vec3 direction = delta.m_82541_().m_82490_(pull);
            // The vertical component keeps whichever is larger, the current vertical velocity or
            // the pull's vertical part plus 0.05, so a yank never cancels upward motion.
            target.m_20334_(direction.f_82479_, Math.max(target.m_20184_().f_82480_, direction.f_82480_ + 0.05),
                    direction.f_82481_);
            target.f_19864_ = true;
            // Damage lands only when over exceeds 2.5 and t is a multiple of 10, so there is at
            // most one hit per 10 ticks. f_19802_ is zeroed just before each hit.
            if (over > 2.5 && t % 10 == 0) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, p.getFloat("yankDamage", 3f),
                        p.getString("school", "irons_spellbooks:evocation"), p);
                SpellMakerUtil.playSoundId(level, ttop, "minecraft:entity.leash_knot.break", 0.8f, 1.4f);
            }
        }

        // The next tick is scheduled one tick ahead with t + 1. Each link carries its own counter
        // rather than sharing state.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, p, target, rope, t + 1, totalTicks), 1);
    }
}
