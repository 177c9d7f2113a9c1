/*
 * Tags up to a capped number of living entities around the caster and runs a per-tick loop that
 * reschedules itself one tick later. Each tick it draws silk particle lines between every pair of
 * targets, nudges each target horizontally toward the group's average position, and on a fixed
 * interval damages all of them. The damage grows with how much the summed pairwise distance has
 * shrunk since the previous pulse, a baseline kept in a one-element array shared by all scheduled
 * ticks. The loop ends when the caster dies, the duration elapses, or fewer than two live targets
 * remain.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** 蛛网：标记圈内敌人并拉向群体中心（拉力强度可调），敌人之间以蛛丝粒子连线；持续中定时对群体造成伤害，
 *  伤害随蛛网总长度的收缩量缩放（拉得越紧伤得越重）。 */
public class WeaverWebSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard limit on tagged targets whatever the parameter says; work per tick grows with pairs, so
     * 10 targets means 45 lines and 45 distances each tick.
     */
    private static final int MAX_TARGETS_CAP = 10;

    @Override public String id() { return "weaver_web"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Weaver Web"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the shared spell-only
        // parameters are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("silkParticle", "minecraft:end_rod", "Silk Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("tagRadius", 12.0F, "Radius to Tag Enemies"),
                ParamDef.intParam("maxTargets", 5, "Max Tagged Enemies (capped at 10)"),
                ParamDef.intParam("durationTicks", 60, "Web Lifetime (ticks)"),
                ParamDef.floatParam("contractStrength", 0.2F, "Pull to Group Centre Per Tick"),
                ParamDef.intParam("damageIntervalTicks", 8, "Damage Interval"),
                ParamDef.floatParam("baseDamage", 1.0F, "Base Damage Per Interval"),
                ParamDef.floatParam("contractDamageScale", 1.5F, "Extra Damage Per Block of Web Reeled In"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Clamped to 2..10, so 0 or 1 becomes 2 and 50 becomes 10; a web needs at least one pair.
        int maxTargets = Math.min(MAX_TARGETS_CAP, Math.max(2, v.getInt("maxTargets", 5)));
        List<LivingEntity> targets = new ArrayList<>();
        // Targets are taken in the order gatherInRadius returns them, and the loop stops as soon
        // as the cap is reached.
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, caster.m_20182_(),
                v.getFloat("tagRadius", 12.0F), caster)) {
            targets.add(t);
            if (targets.size() >= maxTargets) break;
        }
        // With fewer than two targets there are no pairs to link, so the cast does nothing.
        if (targets.size() < 2) return;
        int duration = Math.max(1, v.getInt("durationTicks", 60));
        // A one-element array lets each scheduled tick update the baseline; starting it at the
        // cast-time length makes the first pulse measure contraction since the cast.
        double[] previousLength = {totalWebLength(targets)};
        // The first tick runs at once inside the cast; every later tick goes through the
        // scheduler.
        tick(level, caster, v, targets, previousLength, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, List<LivingEntity> targets,
                      double[] previousLength, int ticks, int duration) {
        // Dead targets are dropped first, so they get no lines and no pull and do not count toward
        // the centre or the web length. The list is shared by all later ticks, so the removal
        // persists.
        targets.removeIf(t -> !t.m_6084_());
        if (!caster.m_6084_() || ticks >= duration || targets.size() < 2) return;

        // Parameters are read again on every tick instead of being captured once at cast time.
        float contractStrength = v.getFloat("contractStrength", 0.2F);
        int damageInterval = Math.max(1, v.getInt("damageIntervalTicks", 8));
        float baseDamage = v.getFloat("baseDamage", 1.0F);
        float contractDamageScale = v.getFloat("contractDamageScale", 1.5F);
        String school = v.getString("school", "irons_spellbooks:nature");
        ParticleOptions silk = SpellMakerUtil.resolveParticle(v.getResourceLocation("silkParticle", "minecraft:end_rod"));

        // The centre is the plain average of feet positions; targets at x=0 and x=4 give a centre
        // at x=2.
        Vec3 centre = Vec3.f_82478_;
        for (LivingEntity t : targets) centre = centre.m_82549_(t.m_20182_());
        centre = centre.m_82490_(1.0D / targets.size());

        // 蛛丝线粒子：在每对目标的半身高处之间连线
        for (int i = 0; i < targets.size(); i++) {
            // Starting j at i+1 visits each unordered pair once, so n targets give n(n-1)/2 lines.
            for (int j = i + 1; j < targets.size(); j++) {
                if (silk != null) {
                    // Lifting both ends by half the entity's height makes the line join mid-body
                    // points rather than feet.
                    Vec3 a = targets.get(i).m_20182_().m_82520_(0, targets.get(i).m_20206_() * 0.5, 0);
                    Vec3 b = targets.get(j).m_20182_().m_82520_(0, targets.get(j).m_20206_() * 0.5, 0);
                    SpellMakerUtil.spawnParticleLine(level, silk, a, b, 5);
                }
            }
        }
        // 向群体中心收拢
        for (LivingEntity t : targets) {
            Vec3 pull = centre.m_82546_(t.m_20182_());
            // 0.36 is 0.6 squared, so targets within 0.6 blocks of the centre are not pulled and a
            // near-zero vector is never normalized.
            if (pull.m_82556_() <= 0.36D) continue;
            // Normalizing first gives a pull of exactly contractStrength per tick at any distance.
            // Only x and z are added, so vertical motion is untouched.
            Vec3 step = pull.m_82541_().m_82490_(contractStrength);
            t.m_20256_(t.m_20184_().m_82520_(step.f_82479_, 0.0, step.f_82481_));
            // Flags the entity so the changed velocity is sent to clients.
            t.f_19864_ = true;
        }

        double currentLength = totalWebLength(targets);
        // The ticks > 0 check skips a pulse on the cast tick. With interval 8 and duration 60,
        // pulses land on ticks 8, 16, …, 56, which is seven in all.
        if (ticks > 0 && ticks % damageInterval == 0) {
            // The contraction is measured from the last damage pulse, not from the cast. If the
            // web stretches, the bonus is 0 and never negative. For example, 20 blocks shrinking
            // to 16 with scale 1.5 deals 1 + 1.5*4 = 7. The hurt cooldown is cleared before each
            // hit, so pulses closer together than the cooldown still land.
            double contracted = Math.max(0.0D, previousLength[0] - currentLength);
            float damage = baseDamage + contractDamageScale * (float) contracted;
            for (LivingEntity t : targets) {
                t.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, v);
            }
            // The baseline moves only on pulse ticks, so contraction accumulates over the whole
            // interval between pulses.
            previousLength[0] = currentLength;
        }
        // The same target list and length array are handed on, so the state carries from tick to
        // tick.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, targets, previousLength, ticks + 1, duration), 1);
    }

    /**
     * Sums the straight-line distances between feet positions over every pair; three targets on a
     * 3-4-5 triangle give 12.
     */
    private double totalWebLength(List<LivingEntity> targets) {
        double sum = 0.0D;
        for (int i = 0; i < targets.size(); i++) {
            for (int j = i + 1; j < targets.size(); j++) {
                sum += targets.get(i).m_20182_().m_82554_(targets.get(j).m_20182_());
            }
        }
        return sum;
    }
}
