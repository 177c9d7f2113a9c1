/*
 * Performs a one-shot blast-and-launch. cast spawns a short-lived visual at the caster's feet,
 * runs SpellFx.explode there, sets the caster's motion from launchForward along the flat facing
 * and launchUp vertically, and clears fall distance. It then schedules follow-up tasks that keep
 * clearing fall distance for safeFallTicks ticks. Nothing is kept between casts; the only later
 * work is those scheduled lambdas holding the caster.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// ── Blast Jump (EXPLOSIVES) ─────────────────────────────────────────────

/**
 * Blast-jump: detonates a blast at the caster's feet, launching them
 * upward (and a little forward along their facing) for a fall-damage-free
 * reposition.
 */
public class BlastJumpSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "blast_jump"; }
    @Override public TemplateCategory category() { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName() { return "Blast Jump"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tnt", "Blast Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("blastRadius", 4.0f, "Blast Radius"),
                ParamDef.floatParam("blastDamage", 10.0f, "Blast Damage"),
                ParamDef.floatParam("launchUp", 1.4f, "Upward Launch"),
                ParamDef.floatParam("launchForward", 0.8f, "Forward Launch"),
                ParamDef.intParam("safeFallTicks", 80, "No Fall Damage For (ticks)")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:flame"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 feet = caster.m_20182_();
        // The prop gets a 6-tick lifetime. Its handle is not stored, so removal depends on that
        // lifetime alone.
        SpellVisualProp.spawn(level, feet.m_82520_(0, 0.3, 0), values, "mainVisual", "minecraft:tnt", 6);
        // The explosion is centred on the caster's own feet, with the trailing argument fixed at
        // 1.0.
        SpellFx.explode(level, caster, values, feet,
                values.getFloat("blastRadius", 4.0f),
                values.getFloat("blastDamage", 10.0f),
                values.getString("school", "irons_spellbooks:fire"), 1.0);

        Vec3 forward = SpellFx.flatForward(caster).m_82490_(values.getFloat("launchForward", 0.8f));
        // The horizontal components come from the flat facing scaled by launchForward, and the
        // vertical component is launchUp itself.
        caster.m_20334_(forward.f_82479_, values.getFloat("launchUp", 1.4f), forward.f_82481_);
        caster.f_19864_ = true;
        caster.f_19789_ = 0.0f;
        // Keep clearing fall distance every other tick for safeFallTicks.
        int safeTicks = Math.max(0, values.getInt("safeFallTicks", 80));
        // Tasks run on odd delays 1, 3, 5, …; the default of 80 schedules 40 tasks, the last at
        // tick 79. A zero or negative setting is clamped to 0 and schedules none, leaving only the
        // immediate clear above.
        for (int t = 1; t <= safeTicks; t += 2) {
            DelayedTaskScheduler.schedule(() -> caster.f_19789_ = 0.0f, t);
        }
    }
}
