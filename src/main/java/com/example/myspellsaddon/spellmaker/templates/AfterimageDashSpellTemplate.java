/*
 * Dashes the caster along SpellFx.flatForward for dashTicks ticks, drops an afterimage prop every
 * other tick, and then detonates the afterimages one after another. All of the work is queued on
 * DelayedTaskScheduler: one task per dash tick, plus one task at dashTicks + delay that queues the
 * explosions. The dash tasks and the detonation task share recordedPositions and afterimages. Both
 * lists are appended together, so the same index names a prop and the spot where it was placed.
 * The detonation task reads the list size only when it runs, after the last dash tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import net.minecraft.world.phys.Vec3;

public class AfterimageDashSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "afterimage_dash";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MOVEMENT;
    }

    @Override
    public String displayName() {
        return "Afterimage Dash";
    }

    @Override
    public List<ParamDef> params() {
        // dashTicks and delayTicks are clamped in cast, while dashSpeed, blastRadius and
        // blastDamage are used as given.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:phantom_membrane", "Afterimage Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("dashSpeed", 1.6f, "Dash Speed"),
                ParamDef.intParam("dashTicks", 8, "Dash Duration (ticks)"),
                ParamDef.intParam("delayTicks", 12, "Delay Before the Echo (ticks)"),
                ParamDef.floatParam("blastRadius", 2.2f, "Blast Radius per Afterimage"),
                ParamDef.floatParam("blastDamage", 6f, "Blast Damage per Afterimage")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 dir = SpellFx.flatForward(caster);
        // Both are clamped to at least 1; with the defaults 8 and 12, dash tasks run at delays 0
        // to 7 and the detonation task at 20.
        int dashTicks = Math.max(1, params.getInt("dashTicks", 8));
        int delay = Math.max(1, params.getInt("delayTicks", 12));
        double speed = params.getFloat("dashSpeed", 1.6f);

        List<Vec3> recordedPositions = new ArrayList<>();
        List<SpellVisualProp> afterimages = new ArrayList<>();

        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.illusioner.mirror_move", 1.0f, 1.2f);

        for (int i = 0; i < dashTicks; i++) {
            final int tick = i;
            // A tick where caster.m_6084_() is false does nothing and records no afterimage, but
            // every later tick still makes its own check.
            DelayedTaskScheduler.schedule(() -> {
                if (!caster.m_6084_()) return;
                // Horizontal velocity is overwritten from dir and speed on every tick, and the
                // vertical component is floored at 0, so the dash never carries the caster
                // downward.
                caster.m_20334_(dir.f_82479_ * speed, Math.max(caster.m_20184_().f_82480_, 0.0),
                        dir.f_82481_ * speed);
                caster.f_19864_ = true;
                caster.f_19789_ = 0f;
                // Every other dash tick leaves an afterimage behind.
                if (tick % 2 == 0) {
                    Vec3 pos = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);
                    recordedPositions.add(pos);
                    // The final argument grows with the count recorded so far: with defaults, the
                    // first prop gets 8 + 12 + 3 + 10 = 33 and the fourth gets 8 + 12 + 12 + 10 =
                    // 42.
                    SpellVisualProp visual = SpellVisualProp.spawn(level, pos, params, "mainVisual",
                            "minecraft:phantom_membrane", dashTicks + delay + recordedPositions.size() * 3 + 10);
                    visual.place(pos, dir);
                    afterimages.add(visual);
                    SpellParticles.send(level, ParticleTypes.f_123789_,
                            pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.3, 0.5, 0.3, 0.02);
                }
            }, tick);
        }

        String school = params.getString("school", "irons_spellbooks:ender");
        // After the dash and the delay, each afterimage is removed and explodes, 3 ticks apart.
        DelayedTaskScheduler.schedule(() -> {
            // With defaults, dash ticks 0, 2, 4 and 6 record four afterimages, which detonate at
            // relative delays 0, 3, 6 and 9.
            for (int i = 0; i < recordedPositions.size(); i++) {
                final int index = i;
                DelayedTaskScheduler.schedule(() -> {
                    // The prop is removed in the same task as its blast, so the visual vanishes as
                    // the explosion appears.
                    afterimages.get(index).m_146870_();
                    Vec3 pos = recordedPositions.get(index);
                    // school was read once in cast and is captured here, while blastRadius and
                    // blastDamage are read when each explosion runs.
                    SpellFx.explode(level, caster, params, pos,
                            params.getFloat("blastRadius", 2.2f),
                            params.getFloat("blastDamage", 6f),
                            school, 0.3);
                }, index * 3);
            }
        }, dashTicks + delay);
    }
}
