/*
 * Plants stacking charges on the entity nearest the caster along its aim and detonates them
 * together. Each target's charges live in the static STACKS map, keyed by target id. The first
 * plant starts a follow loop that repositions the marker props every tick, and every plant
 * schedules its own fuse task. Removing the entry from STACKS is the shared signal that ends
 * everything: follow stops, stale fuse tasks bail out, and a later plant starts a fresh stack.
 * detonate removes the entry, discards the markers, deals damage proportional to the charge count
 * to the target, and splashes a percentage of it onto nearby enemies.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * "Demo Charges" — plants stackable charges on a target. Each {@code mainVisual} prop circles its target; once
 * {@code maxCharges} is reached or the {@code fuseTicks} fuse after the last charge runs out, every charge is removed
 * and one blast, scaled by the charge count, hits the target and splashes nearby enemies.
 */
public class DemoChargesSpellTemplate implements SpellMakerTemplate {
    /** Charges planted on one target; {@code lastPlanted} is the game time of the newest charge. */
    private static final class Stack {
        /**
         * Prop entities spawned by each plant. The list size is the charge count used both for the
         * detonation threshold and for damage.
         */
        final List<SpellVisualProp> markers = new ArrayList<>();
        /**
         * Compared against the plant time captured by each fuse task, to tell whether a newer
         * plant has superseded that task.
         */
        long lastPlanted;
    }

    /**
     * Static, so it is shared by every caster and every cast. It holds one stack per target UUID.
     */
    private static final Map<UUID, Stack> STACKS = new HashMap<>();

    @Override
    public String id() {
        return "demo_charges";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.EXPLOSIVES;
    }

    @Override
    public String displayName() {
        return "Demo Charges";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tnt", "Charge Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.intParam("maxCharges", 5, "Charges Until Auto-Detonation"),
                ParamDef.intParam("fuseTicks", 80, "Fuse After the Last Charge (ticks)"),
                ParamDef.floatParam("damagePerCharge", 6f, "Damage per Charge"),
                ParamDef.floatParam("splashRadius", 3f, "Splash Radius"),
                ParamDef.floatParam("splashPercent", 50f, "Splash Damage (%)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        // Takes the entities SpellFx.line returns between the caster and the look point within
        // range (width 0.6) and picks the one closest to the caster. If nothing is hit, nothing is
        // planted.
        LivingEntity target = SpellFx.line(level, caster, caster.m_146892_(),
                        DrawnSpellUtil.lookPoint(level, caster, p.getFloat("range", 24f)), 0.6)
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
        if (target == null) {
            return;
        }
        Stack stack = STACKS.computeIfAbsent(target.m_20148_(), k -> new Stack());
        int fuse = Math.max(1, p.getInt("fuseTicks", 80));

        // The lifetime argument is fuse + 600, which is 680 with the defaults. In practice
        // detonate or follow discards the markers before then.
        stack.markers.add(SpellVisualProp.spawn(level, target.m_20182_(), p, "mainVisual", "minecraft:tnt", fuse + 600));
        long plantTime = level.m_46467_();
        stack.lastPlanted = plantTime;
        SpellMakerUtil.playSoundId(level, target.m_20182_(), "minecraft:block.slime_block.place", 1f, 1.2f);

        // Reaching the cap detonates immediately without waiting for the fuse; with maxCharges 5,
        // the fifth plant triggers it. A cap of 0 or less is treated as 1, so every plant
        // detonates at once.
        if (stack.markers.size() >= Math.max(1, p.getInt("maxCharges", 5))) {
            detonate(level, caster, p, target, stack);
            return;
        }
        // Only the first charge starts the follow loop. Later plants just add to the list that
        // loop already iterates each tick.
        if (stack.markers.size() == 1) {
            follow(level, caster, p, target, stack, 0);
        }
        // Keep-resetting-fuse: every new plant bumps lastPlanted, so only the last plant's fuse actually fires.
        DelayedTaskScheduler.schedule(() -> {
            // Detonates only if no newer plant has happened and this stack is still the live one
            // for the target. Two plants in the same game tick share plantTime, but the first
            // detonation removes the stack, so the second task bails.
            if (stack.lastPlanted != plantTime || STACKS.get(target.m_20148_()) != stack) {
                return;
            }
            detonate(level, caster, p, target, stack);
        }, fuse);
    }

    /**
     * Reschedules itself one tick later each time and stops once the target's stack has been
     * replaced or removed.
     */
    private void follow(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target, Stack stack, int tick) {
        if (STACKS.get(target.m_20148_()) != stack) {
            return;
        }
        // When the target check fails, the markers are discarded and the stack is dropped, so any
        // pending fuse task fails its identity check.
        if (!target.m_6084_()) {
            stack.markers.forEach(Entity::m_146870_);
            STACKS.remove(target.m_20148_());
            return;
        }
        for (int i = 0; i < stack.markers.size(); i++) {
            // Markers are spaced evenly on a circle of radius 0.5, raised by half the m_20206_
            // value, and rotate 0.1 radians per tick. For example, with 4 markers at tick 0 the
            // angles are 0, π/2, π and 3π/2.
            double a = tick * 0.1 + i * Math.PI * 2 / stack.markers.size();
            Vec3 pos = target.m_20182_().m_82520_(Math.cos(a) * 0.5, target.m_20206_() * 0.5, Math.sin(a) * 0.5);
            stack.markers.get(i).place(pos, new Vec3(Math.cos(a), 0, Math.sin(a)));
        }
        // Every tenth tick, emits a particle burst whose count equals the number of charges.
        if (tick % 10 == 0) {
            SpellParticles.send(level, ParticleTypes.f_123762_, target.m_20185_(), target.m_20186_() + target.m_20206_(),
                    target.m_20189_(), stack.markers.size(), 0.2, 0.1, 0.2, 0);
        }
        DelayedTaskScheduler.schedule(() -> follow(level, caster, p, target, stack, tick + 1), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues p, LivingEntity target, Stack stack) {
        // Removed first so that the follow loop and any pending fuse see the stack as gone, and a
        // plant after this point starts a new stack.
        STACKS.remove(target.m_20148_());
        int charges = stack.markers.size();
        stack.markers.forEach(Entity::m_146870_);
        // The markers are cleared even when this target check fails; only the damage, particles
        // and sound are skipped.
        if (!target.m_6084_()) {
            return;
        }
        float perCharge = p.getFloat("damagePerCharge", 6f);
        // For example, 3 charges at 6 per charge give 18 damage to the target, and other enemies
        // nearby take 18 * 50 / 100 = 9.
        float total = perCharge * charges;
        String school = p.getString("school", "irons_spellbooks:fire");
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, target, total, school, p);
        Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, at, p.getFloat("splashRadius", 3f))) {
            if (e != target) {
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e,
                        total * p.getFloat("splashPercent", 50f) / 100f, school, p);
            }
        }
        // Four or more charges switch to the other particle type. The sound volume grows by 0.1
        // per charge, so 5 charges play at 1.5.
        SpellParticles.send(level, charges >= 4 ? ParticleTypes.f_123812_ : ParticleTypes.f_123813_,
                at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        SpellMakerUtil.playSoundId(level, at, "minecraft:entity.generic.explode", 1f + charges * 0.1f, 1f);
    }
}
