/*
 * Spawns a mirror prop one block above a ground point near the enemy, facing horizontally toward
 * the caster. It then runs tick every server tick until the duration has passed. The position,
 * facing and tick counter are fixed at cast time or carried from call to call. Every 20 ticks, the
 * mirror scans enemies within reach that stand inside its facing cone and can see it. Each such
 * enemy takes damage scaled from its own attack attribute, plus a push away from the mirror, brief
 * weakness and particles.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * "Haunted Mirror" — plants a mirror near the enemy, facing the caster; once a second, every
 * enemy in front of it that can see it takes a share of its own attack damage, a small
 * knockback and brief weakness.
 */
public class HauntedMirrorSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "haunted_mirror"; }
    @Override public TemplateCategory category() { return TemplateCategory.CURSES; }
    @Override public String displayName() { return "Haunted Mirror"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:glass_pane", "Mirror Visual"),
                ParamDef.particleParam("particle", "minecraft:soul", "Reflection Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 20f, "Cast Range"),
                ParamDef.floatParam("reach", 12f, "Mirror Reach"),
                ParamDef.floatParam("viewAngle", 70f, "Mirror View Angle (degrees)"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.floatParam("reflectPercent", 100f, "Reflected Damage (% of the mob's own attack)"),
                ParamDef.floatParam("minDamage", 2f, "Minimum Damage")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A bound spell override that reports true skips placing the mirror.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 20f);
        Vec3 base = DrawnSpellUtil.enemyGroundPoint(level, caster, range);
        // This is the horizontal vector from the mirror base to the caster.
        Vec3 away = new Vec3(caster.m_20185_() - base.f_82479_, 0, caster.m_20189_() - base.f_82481_);
        // When the caster stands almost exactly above the base, there is no usable direction, so
        // the reverse of the caster's flat forward direction is used instead.
        Vec3 out = away.m_82556_() < 1.0e-4 ? SpellFx.flatForward(caster).m_82490_(-1) : away.m_82541_();
        // The duration is at least 20 ticks, which guarantees scans at t=0 and t=20.
        int duration = Math.max(20, values.getInt("durationTicks", 200));
        Vec3 at = base.m_82520_(0, 1.0, 0);

        // The prop lifetime runs 5 ticks past the duration, so the tick loop is normally what
        // removes it.
        SpellVisualProp mirror = SpellVisualProp.spawn(level, at, values, "mainVisual", "minecraft:glass_pane", duration + 5);
        mirror.place(at, out);
        SpellMakerUtil.playSoundId(level, at, "minecraft:block.glass.place", 1.2f, 0.6f);
        tick(level, caster, values, mirror, at, out, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp mirror,
                      Vec3 at, Vec3 out, int t, int duration) {
        // The loop runs for t = 0 through duration inclusive. It stops early if the prop is gone,
        // and the break sound plays in either case.
        if (t > duration || !mirror.m_6084_()) {
            mirror.m_146870_();
            SpellMakerUtil.playSoundId(level, at, "minecraft:block.glass.break", 1.2f, 0.8f);
            return;
        }
        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:soul", ParticleTypes.f_123746_);
        // Ambient particles appear every 6 ticks, independent of the scan.
        if (t % 6 == 0) {
            SpellParticles.send(level, particle, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_,
                    1, 0.3, 0.5, 0.3, 0.0);
        }
        if (t % 20 == 0) {
            // viewAngle is the largest angle allowed between the mirror's facing and an enemy's
            // direction, so the default 70 gives a 140° cone (cos ≈ 0.342). Values below 5° are
            // raised to 5.
            double cos = Math.cos(Math.toRadians(Math.max(5f, v.getFloat("viewAngle", 70f))));
            String school = v.getString("school", "irons_spellbooks:eldritch");
            for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, at, v.getFloat("reach", 12f))) {
                Vec3 rel = new Vec3(e.m_20185_() - at.f_82479_, 0, e.m_20189_() - at.f_82481_);
                // Enemies on the mirror's vertical axis have no direction and are skipped, as are
                // enemies outside the cone.
                if (rel.m_82556_() < 1.0e-4 || rel.m_82541_().m_82526_(out) < cos) continue;
                // The enemy must have line of sight to the mirror prop.
                if (!e.m_142582_(mirror)) continue;
                AttributeInstance attack = e.m_21051_(Attributes.f_22281_);
                // Without an attack attribute the value is 0, so minDamage applies.
                double self = attack == null ? 0 : attack.m_22135_();
                // Example: attack 6 at 100% gives 6; attack 1 gives max(2, 1) = 2.
                float damage = (float) Math.max(v.getFloat("minDamage", 2f),
                        self * v.getFloat("reflectPercent", 100f) / 100.0);
                // Hurt-immunity ticks are cleared so the reflected hit is not absorbed by immunity
                // from an earlier hit.
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, v);
                // The push is 0.5 horizontally away from the mirror, with 0.15 upward.
                Vec3 knock = rel.m_82541_().m_82490_(0.5);
                e.m_5997_(knock.f_82479_, 0.15, knock.f_82481_);
                e.f_19864_ = true;
                // Weakness lasts 40 ticks at the lowest level, with the caster as its source.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 40, 0), caster);
                Vec3 face = e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0);
                SpellMakerUtil.spawnParticleLine(level, particle, at, face, 8);
                SpellMakerUtil.sendParticleBurst(level, face.f_82479_, face.f_82480_, face.f_82481_, v, particle);
                SpellMakerUtil.playSoundId(level, face, "minecraft:entity.vex.hurt", 1.0f, 0.6f);
            }
        }
        // The next call carries the same placement and facing, with t advanced by one.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, mirror, at, out, t + 1, duration), 1);
    }
}
