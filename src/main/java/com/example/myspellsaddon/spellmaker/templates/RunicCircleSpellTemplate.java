package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A telegraphed area-denial circle: a circular glyph with an inscribed polygon
 * draws itself over {@code chargeTicks}, then ignites — every glyph line
 * segment instantly deals damage to anything standing on it, via
 * {@link SpellMakerUtil#gatherAlongLine} against the same line list the
 * telegraph phase already drew particles along.
 */
public class RunicCircleSpellTemplate implements SpellMakerTemplate {

    /** Upper bound on polygon sides — keeps the per-line collision-check loop
     *  bounded regardless of the configured value. */
    private static final int MAX_SIDES = 12;

    @Override public String id() { return "runic_circle"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Runic Circle"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("glyphParticle", "minecraft:soul_fire_flame", "Glyph Particle"),
                ParamDef.particleParam("igniteParticle", "minecraft:end_rod", "Ignite Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),

                ParamDef.floatParam("aimRange", 18.0F, "Aim Range"),
                ParamDef.floatParam("radius", 4.0F, "Glyph Radius"),
                ParamDef.intParam("sides", 6, "Inscribed Polygon Sides (capped at " + MAX_SIDES + ")"),
                ParamDef.intParam("chargeTicks", 20, "Telegraph Time Before Ignition"),

                ParamDef.floatParam("lineThickness", 0.5F, "Glyph Line Collision Thickness"),
                ParamDef.floatParam("igniteDamage", 12.0F, "Damage for Standing on a Line at Ignition"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity entity, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, v)) return;

        // The lift raises the glyph slightly so ground particles do not sink into the block
        // surface.
        Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, entity, v.getFloat("aimRange", 18.0F))
                .m_82520_(0, 0.12D, 0);
        // chargeTicks is floored at 1 because the telegraph divides by it.
        int chargeTicks = Math.max(1, v.getInt("chargeTicks", 20));
        telegraph(level, entity, v, center, 0, chargeTicks);
    }

    /**
     * Rebuilds the same line-segment list the telegraph phase draws from, as
     * {@code [from, to]} pairs — used both for particle drawing and for the
     * per-line hit detection at ignition.
     */
    private List<Vec3[]> buildLines(Vec3 center, float radius, int sides) {
        List<Vec3[]> lines = new ArrayList<>();

        // Polygon corners, then the outer circle approximated by short chords.
        Vec3[] corners = new Vec3[sides];
        for (int i = 0; i < sides; i++) {
            double angle = 2 * Math.PI * i / sides;
            corners[i] = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        }
        // The circle gets at least 24 chords, and more for larger glyphs; radius 4 gives max(24,
        // 32) = 32.
        int circleSegments = Math.max(24, (int) (radius * 8));
        Vec3 prev = null;
        // The loop runs to circleSegments inclusive so the last chord closes back onto the first
        // point.
        for (int i = 0; i <= circleSegments; i++) {
            double angle = 2 * Math.PI * i / circleSegments;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            if (prev != null) lines.add(new Vec3[] { prev, point });
            prev = point;
        }

        // Inscribed polygon edges plus spokes from the center.
        for (int i = 0; i < sides; i++) {
            // The modulo links the last corner back to corner 0, closing the polygon.
            lines.add(new Vec3[] { corners[i], corners[(i + 1) % sides] });
            lines.add(new Vec3[] { center, corners[i] });
        }

        return lines;
    }

    private void telegraph(ServerLevel level, LivingEntity entity, ParamValues v, Vec3 center,
                           int tick, int chargeTicks) {
        // If the caster dies during the charge, the circle never ignites.
        if (!entity.m_6084_()) return;

        float radius = v.getFloat("radius", 4.0F);
        // Sides are clamped here and passed on to ignite, so both phases build the same lines.
        int sides = Math.min(MAX_SIDES, Math.max(3, v.getInt("sides", 6)));
        ParticleOptions glyph = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("glyphParticle", "minecraft:soul_fire_flame"));

        if (glyph != null) {
            // Escalating per-line sample count so the glyph visibly "charges".
            int perLineSamples = 1 + (int) (3.0 * tick / chargeTicks);
            for (Vec3[] line : buildLines(center, radius, sides)) {
                SpellMakerUtil.spawnParticleLine(level, glyph, line[0], line[1], perLineSamples);
            }
        }

        // The final telegraph frame is drawn before ignition happens on that same tick.
        if (tick >= chargeTicks) {
            ignite(level, entity, v, center, radius, sides);
            return;
        }
        DelayedTaskScheduler.schedule(
                () -> telegraph(level, entity, v, center, tick + 1, chargeTicks), 1);
    }

    private void ignite(ServerLevel level, LivingEntity entity, ParamValues v, Vec3 center,
                        float radius, int sides) {
        float lineThickness = v.getFloat("lineThickness", 0.5F);
        float damage = v.getFloat("igniteDamage", 12.0F);
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions igniteParticle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("igniteParticle", "minecraft:end_rod"));

        // Deduplicate across all line segments so an entity straddling two
        // crossing lines isn't hit more than once.
        Set<LivingEntity> struck = new HashSet<>();

        for (Vec3[] line : buildLines(center, radius, sides)) {
            if (igniteParticle != null) {
                SpellMakerUtil.spawnParticleLine(level, igniteParticle, line[0], line[1],
                        Math.max(4, (int) (line[0].m_82554_(line[1]) * 4)));
            }
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, line[0], line[1], entity, lineThickness)) {
                // Each entity is hit once in total, no matter how many spokes, edges or chords it
                // overlaps, including the centre where all spokes meet.
                if (struck.add(target)) {
                    SpellMakerUtil.applyDamage(level, entity, entity, target, damage, school, v);
                }
            }
        }
    }
}
