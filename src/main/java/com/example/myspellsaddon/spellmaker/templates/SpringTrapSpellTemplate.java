/*
 * Lays out a spiral of spring props on the ground around an aimed enemy point. It then polls them
 * every tick until each has fired or the duration runs out. cast() spawns and places one
 * SpellVisualProp per spring and records its ground position at the same index. tick() scans each
 * live spring. When an enemy is within 0.9 of the point 0.5 above that position, it damages and
 * launches every enemy found, plays the effects, animates the prop upward and nulls that slot. The
 * two lists must stay index-aligned, and a null slot means a spring has already fired.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class SpringTrapSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "spring_trap"; }
    @Override public TemplateCategory category() { return TemplateCategory.GROUND_EFFECTS; }
    @Override public String displayName() { return "Spring Trap"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:piston", "Spring Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Launch Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.intParam("springs", 6, "Springs"),
                ParamDef.floatParam("spread", 4f, "Spread Radius"),
                ParamDef.floatParam("launch", 1.6f, "Launch Power"),
                ParamDef.floatParam("damage", 3f, "Launch Damage"),
                ParamDef.intParam("durationTicks", 400, "Duration (ticks)")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, values.getFloat("range", 20f));
        // Clamped to 1..20 springs.
        int n = Math.max(1, Math.min(20, values.getInt("springs", 6)));
        // The spread is at least 0.5, so springs never all collapse onto the centre.
        double spread = Math.max(0.5f, values.getFloat("spread", 4f));
        // The duration is at least 20 ticks.
        int duration = Math.max(20, values.getInt("durationTicks", 400));

        List<SpellVisualProp> springs = new ArrayList<>();
        List<Vec3> positions = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Golden-angle spiral spreads the springs evenly over the disc
            double angle = i * 2.39996;
            // The square-root radius gives each spring an equal share of the disc's area. For
            // example, with spread 4 and 6 springs, spring 0 sits at about 4·√(0.5/6) ≈ 1.15 and
            // spring 5 at about 4·√(5.5/6) ≈ 3.83.
            double dist = spread * Math.sqrt((i + 0.5) / n);
            Vec3 pos = SpellMakerUtil.groundSnap(level, caster, target.m_82520_(Math.cos(angle) * dist, 0, Math.sin(angle) * dist));
            // The prop's lifetime is 10 ticks longer than the polling duration, so a spring that
            // fires on the last tick can still finish its rise.
            SpellVisualProp prop = SpellVisualProp.spawn(level, pos, values, "mainVisual", "minecraft:piston", duration + 10);
            prop.place(pos.m_82520_(0, 0.15, 0), new Vec3(0, 1, 0));
            springs.add(prop);
            positions.add(pos);
        }
        SpellMakerUtil.playSoundId(level, target, "minecraft:block.piston.contract", 1.2f, 1.4f);
        tick(level, caster, values, springs, positions, 0, duration);
    }

    /**
     * Each spring fires at most once. Its slot is nulled after firing, and the loop reschedules
     * itself one tick later only while some slot was still live at the start of this pass.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<SpellVisualProp> springs, List<Vec3> positions, int elapsed, int duration) {
        boolean anyLeft = false;
        for (int i = 0; i < springs.size(); i++) {
            SpellVisualProp s = springs.get(i);
            if (s == null) continue;
            // At timeout, or once caster.m_6084_() is false, every remaining unfired prop is
            // removed with m_146870_ and anyLeft stays false, so polling stops after this pass.
            if (elapsed >= duration || !caster.m_6084_()) { s.m_146870_(); continue; }
            anyLeft = true;
            Vec3 pos = positions.get(i);
            List<LivingEntity> triggered = DrawnSpellUtil.enemiesNear(level, caster, pos.m_82520_(0, 0.5, 0), 0.9);
            if (triggered.isEmpty()) continue;
            for (LivingEntity hit : triggered) {
                // f_19802_ is reset to 0 before damage is applied to each hit entity.
                hit.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, hit, values.getFloat("damage", 3f), values.getString("school", "irons_spellbooks:evocation"), values);
                // Horizontal motion is scaled to 30% while the vertical component is replaced
                // outright by the launch value. For example, with the default this gives an upward
                // 1.6 no matter how the target was moving.
                hit.m_20334_(hit.m_20184_().f_82479_ * 0.3, values.getFloat("launch", 1.6f), hit.m_20184_().f_82481_ * 0.3);
                // f_19864_ is set to true after the motion change.
                hit.f_19864_ = true;
            }
            SpellMakerUtil.sendParticleBurst(level, pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, values, SpellFx.particle(values, "particle", "minecraft:cloud", ParticleTypes.f_123796_));
            SpellMakerUtil.playSoundId(level, pos, "minecraft:block.piston.extend", 1.5f, 1.6f);
            // The fired prop is not removed here. It travels from 0.15 to 1.5 above the spring
            // over 4 ticks and is then left to its own lifetime.
            SpellFx.travel(level, s, pos.m_82520_(0, 0.15, 0), pos.m_82520_(0, 1.5, 0), 4, null, null);
            // Nulling the slot stops this spring from triggering again while the position list
            // keeps its index alignment.
            springs.set(i, null);
        }
        if (anyLeft) {
            DelayedTaskScheduler.schedule(() -> tick(level, caster, values, springs, positions, elapsed + 1, duration), 1);
        }
    }
}
