/*
 * Marks the enemy nearest the caster's aim with a circling shadow prop; while the mark lasts,
 * damage the caster deals to other entities within 6 of the caster is echoed onto the marked
 * enemy. The static MARKS map holds at most one mark per caster UUID, and casting again replaces
 * the old mark and removes its shadow. cast stores the mark and starts hover, which reschedules
 * itself every tick until the mark is replaced, expires or either entity fails m_6084_. onHurt is
 * a Forge event handler that checks the mark and schedules the copied damage two ticks later, with
 * the replaying flag keeping that damage from starting another copy.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "myspellsaddon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ShadowMimicSpellTemplate implements SpellMakerTemplate {
    /**
     * until is level.m_46467_() at cast time plus the duration; both hover and onHurt compare the
     * current value against it.
     */
    private record Mark(LivingEntity target, SpellVisualProp shadow, ParamValues values, long until) {}
    /**
     * Shared by every caster and keyed by caster UUID; hover compares the stored Mark by identity
     * to tell whether its mark has been replaced.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    // Set while the copied damage is applied so it does not trigger another copy
    private static boolean replaying;

    @Override public String id() { return "shadow_mimic"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Shadow Mimic"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:wither_skeleton_skull", "Shadow Visual"),
                ParamDef.particleParam("particle", "minecraft:squid_ink", "Shadow Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 32.0f, "Target Range"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
                ParamDef.floatParam("copyPercent", 80.0f, "Copied Damage (%)"),
                ParamDef.floatParam("minCopy", 2.0f, "Minimum Copied Damage")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:squid_ink"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 32.0f));
        // Among enemies within 6 of the aim point, the one with the smallest m_20238_ to it wins;
        // if none is found the cast returns before touching MARKS, so an existing mark stays in
        // place.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 6.0).stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(aim))).orElse(null);
        if (target == null) return;

        Mark old = MARKS.remove(caster.m_20148_());
        if (old != null) old.shadow().m_146870_();
        // At least 20 ticks; the prop's lifetime is 10 ticks longer than the mark, and hover ends
        // it explicitly when the mark ends.
        int duration = Math.max(20, v.getInt("durationTicks", 200));
        SpellVisualProp shadow = SpellVisualProp.spawn(level, target.m_20182_(), v,
                "mainVisual", "minecraft:wither_skeleton_skull", duration + 10);
        Mark mark = new Mark(target, shadow, v, level.m_46467_() + duration);
        MARKS.put(caster.m_20148_(), mark);
        SpellMakerUtil.playSoundId(level, target.m_20182_(),
                "minecraft:entity.illusioner.cast_spell", 1.0f, 0.6f);
        hover(level, caster, mark, 0);
    }

    private void hover(ServerLevel level, LivingEntity caster, Mark mark, int tick) {
        // A stale loop returns without touching the shadow, because cast already handled the old
        // shadow when it replaced the mark.
        if (MARKS.get(caster.m_20148_()) != mark) return;
        // Ending for any reason clears both the map entry and the prop, so onHurt stops copying at
        // the same moment.
        if (!mark.target().m_6084_() || !caster.m_6084_() || level.m_46467_() > mark.until()) {
            MARKS.remove(caster.m_20148_());
            mark.shadow().m_146870_();
            return;
        }
        LivingEntity target = mark.target();
        // Circle the shadow around the target, facing its body
        double a = tick * 0.08;
        Vec3 pos = target.m_20182_().m_82520_(Math.cos(a) * 1.4, target.m_20206_() * 0.6, Math.sin(a) * 1.4);
        mark.shadow().place(pos, target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0).m_82546_(pos));
        // One particle every fourth tick keeps the trail light.
        if (tick % 4 == 0) {
            ParticleOptions fx = SpellFx.particle(mark.values(), "particle",
                    "minecraft:squid_ink", ParticleTypes.f_123765_);
            SpellParticles.send(level, fx, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    1, 0.1, 0.1, 0.1, 0.0);
        }
        DelayedTaskScheduler.schedule(() -> hover(level, caster, mark, tick + 1), 1);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Copies only when the two source accessors m_7640_ and m_7639_ return the same living
        // entity, and only on a ServerLevel.
        if (replaying
                || !(event.getSource().m_7640_() instanceof LivingEntity caster)
                || event.getSource().m_7639_() != caster
                || !(caster.m_9236_() instanceof ServerLevel level)) return;
        Mark mark = MARKS.get(caster.m_20148_());
        // Hits on the marked target itself are never copied, nor are hits on entities more than 6
        // from the caster, nor any hit after the mark has expired or its target has failed
        // m_6084_.
        if (mark == null || level.m_46467_() > mark.until() || !mark.target().m_6084_()
                || event.getEntity() == mark.target()
                || caster.m_20270_(event.getEntity()) > 6.0) return;

        ParamValues v = mark.values();
        // The copy is copyPercent of the hit with minCopy as a floor: with the defaults a
        // 10-damage hit copies 8, and a 1-damage hit copies max(2, 0.8) = 2.
        float extra = Math.max(v.getFloat("minCopy", 2.0f),
                event.getAmount() * v.getFloat("copyPercent", 80.0f) / 100.0f);
        LivingEntity target = mark.target();
        // After the two-tick delay the shadow's position is read fresh, so the particle line
        // starts where the shadow has circled to by then.
        DelayedTaskScheduler.schedule(() -> {
            if (!target.m_6084_()) return;
            Vec3 from = mark.shadow().m_20182_();
            Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            // onHurt returns at once while this is true, so if applyDamage raises another hurt
            // event synchronously it is not copied again; the finally resets the flag even if the
            // damage call throws.
            replaying = true;
            try {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, extra,
                        v.getString("school", "irons_spellbooks:eldritch"), v);
            } finally {
                replaying = false;
            }
            SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123766_, from, to, 3);
            SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_, to.f_82481_, v,
                    SpellFx.particle(v, "particle", "minecraft:squid_ink", ParticleTypes.f_123765_));
            SpellMakerUtil.playSoundId(level, to,
                    "minecraft:entity.player.attack.sweep", 1.0f, 0.6f);
        }, 2);
    }
}
