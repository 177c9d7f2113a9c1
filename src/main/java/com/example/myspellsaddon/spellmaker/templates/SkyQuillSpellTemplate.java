/*
 * Lets the caster draw a line of ink points by moving their gaze, then after a short delay turns
 * the whole line into a damaging eruption. `cast` spawns the quill prop at the first look point,
 * seeds the node list and starts `drawTick`. `drawTick` reschedules itself each tick, appending
 * nodes to that same list until `DrawnSpellUtil.finished` reports done. It then discards the quill
 * and schedules `erupt`, which hits enemies along every segment between consecutive nodes.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** 天羽：羽笔跟随视线落点画出墨线，画完（时间到或下蹲）稍后整条线爆发，伤害线上的敌人。 */
public class SkyQuillSpellTemplate implements SpellMakerTemplate {

    private static final String DEFAULT_VISUAL = "minecraft:feather";

    @Override public String id() { return "sky_quill"; }
    @Override public TemplateCategory category() { return TemplateCategory.DRAWN; }
    @Override public String displayName() { return "Sky Quill"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", DEFAULT_VISUAL, "Quill Visual"),
                ParamDef.particleParam("particle", "minecraft:end_rod", "Ink Particle"),
                ParamDef.particleParam("eruptParticle", "minecraft:electric_spark", "Eruption Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0F, "Max Draw Distance"),
                ParamDef.intParam("drawTicks", 60, "Drawing Time (ticks, crouch to finish early)"),
                ParamDef.floatParam("nodeSpacing", 0.75F, "Ink Point Spacing"),
                ParamDef.intParam("maxNodes", 80, "Max Ink Points"),
                ParamDef.intParam("eruptDelayTicks", 10, "Delay Before the Line Erupts (ticks)"),
                ParamDef.floatParam("damage", 8.0F, "Eruption Damage"),
                ParamDef.floatParam("lineWidth", 0.8F, "Line Hit Width")));
        // The template's own parameters come first, followed by shared damage-over-time,
        // particle-slot and spell-only parameters.
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        int drawTicks = Math.max(1, values.getInt("drawTicks", 60));
        Vec3 start = DrawnSpellUtil.lookPoint(level, caster, values.getFloat("range", 24.0F));
        // The quill outlives the drawing window by 40 ticks. `drawTick` discards it once drawing
        // ends.
        SpellVisualProp quill = SpellVisualProp.spawn(level, start, values, "mainVisual", DEFAULT_VISUAL, drawTicks + 40);
        // This list is shared by every later `drawTick` call and then by `erupt`. It always starts
        // with the first look point.
        List<Vec3> nodes = new ArrayList<>();
        nodes.add(start);
        SpellMakerUtil.playSoundId(level, start, "minecraft:item.book.page_turn", 1.0F, 1.2F);
        drawTick(level, caster, values, quill, nodes, 0, drawTicks);
    }

    private void drawTick(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp quill,
                          List<Vec3> nodes, int tick, int drawTicks) {
        // Drawing ends when `DrawnSpellUtil.finished` returns true for this caster and tick. The
        // eruption delay is floored at 1 tick.
        if (DrawnSpellUtil.finished(caster, tick, drawTicks)) {
            quill.m_146870_();
            int delay = Math.max(1, values.getInt("eruptDelayTicks", 10));
            DelayedTaskScheduler.schedule(() -> erupt(level, caster, values, nodes), delay);
            return;
        }

        Vec3 look = DrawnSpellUtil.lookPoint(level, caster, values.getFloat("range", 24.0F));
        // 笔移到当前落点，朝向为从上一墨点指向当前落点
        Vec3 lastNode = nodes.get(nodes.size() - 1);
        // The quill faces from the last ink point toward the current look point.
        quill.place(look, look.m_82546_(lastNode));
        double spacing = Math.max(0.2, values.getFloat("nodeSpacing", 0.75F));
        int maxNodes = Math.max(2, values.getInt("maxNodes", 80));
        // 从上一墨点朝当前落点按间距补点，直到追上落点或达到上限
        while (nodes.size() < maxNodes && lastNode.m_82554_(look) >= spacing) {
            lastNode = lastNode.m_82549_(look.m_82546_(lastNode).m_82541_().m_82490_(spacing));
            nodes.add(lastNode);
        }
        // 每 2 tick 重绘一次墨迹
        ParticleOptions ink = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));
        // A particle id that fails to resolve skips the ink redraw, but drawing continues.
        if (ink != null && tick % 2 == 0) {
            for (Vec3 node : nodes) {
                SpellParticles.send(level, ink, node.f_82479_, node.f_82480_, node.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        // Each call captures the same node list and quill and only advances the tick.
        DelayedTaskScheduler.schedule(() -> drawTick(level, caster, values, quill, nodes, tick + 1, drawTicks), 1);
    }

    private void erupt(ServerLevel level, LivingEntity caster, ParamValues values, List<Vec3> nodes) {
        ParticleOptions eruption = SpellMakerUtil.resolveParticle(values.getResourceLocation("eruptParticle", "minecraft:electric_spark"));
        double width = Math.max(0.1, values.getFloat("lineWidth", 0.8F));
        Set<LivingEntity> hit = new HashSet<>();
        // Segments run between consecutive nodes. With only the starting node there are none, so
        // nothing is hit.
        for (int i = 1; i < nodes.size(); i++) {
            Vec3 a = nodes.get(i - 1);
            Vec3 b = nodes.get(i);
            // 沿线段绘制爆发粒子
            SpellMakerUtil.spawnParticleLine(level, eruption, a, b, 3);
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, width)) {
                if (!DrawnSpellUtil.isAlly(caster, target)) {
                    // The set collects each enemy once, even if it lies on several segments, so it
                    // takes damage only once.
                    hit.add(target);
                }
            }
        }
        String school = values.getString("school", "irons_spellbooks:ender");
        float damage = values.getFloat("damage", 8.0F);
        for (LivingEntity target : hit) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
        // The sound plays at the middle node by index. With 9 nodes that is index 4, and with 1
        // node it is the start.
        SpellMakerUtil.playSoundId(level, nodes.get(nodes.size() / 2), "minecraft:entity.evoker.cast_spell", 1.2F, 1.4F);
    }
}
