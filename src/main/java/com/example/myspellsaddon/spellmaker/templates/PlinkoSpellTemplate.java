/*
 * Drops balls from above a ground point picked near the caster. Each ball descends row by row,
 * stepping half a peg spacing to a random side on each row, and explodes where it lands. cast
 * computes the target and a sideways axis once, then schedules the balls 4 ticks apart. row
 * recurses through SpellFx.travel's finish callback, so a row's movement must finish before the
 * next row starts. The ball's current position is the only state that changes between rows, and
 * the ball prop is removed when the last row completes.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class PlinkoSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "plinko"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Plinko"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:slime_ball", "Ball Visual"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 24.0f, "Range"),
            ParamDef.intParam("ballCount", 6, "Balls"),
            ParamDef.intParam("rows", 8, "Peg Rows"),
            ParamDef.floatParam("pegSpacing", 1.0f, "Sideways Bounce per Row"),
            ParamDef.floatParam("dropHeight", 14.0f, "Drop Height"),
            ParamDef.intParam("ticksPerRow", 3, "Ticks per Row"),
            ParamDef.floatParam("blastRadius", 2.0f, "Landing Blast Radius"),
            ParamDef.floatParam("blastDamage", 6.0f, "Landing Blast Damage")
        ));
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:end_rod"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        // All balls share this one target point and the same rowDir.
        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 24.0f));
        // Takes the x and z of SpellFx.flatForward(caster) and maps (x, z) to (-z, x), a
        // horizontal vector perpendicular to it. A forward of (0, 0, 1) gives rowDir (-1, 0, 0).
        Vec3 rowDir = new Vec3(-SpellFx.flatForward(caster).f_82481_, 0.0, SpellFx.flatForward(caster).f_82479_);
        // The ball count is clamped to 1..20, so 0 becomes 1 and 50 becomes 20.
        int balls = Math.max(1, Math.min(20, p.getInt("ballCount", 6)));
        for (int i = 0; i < balls; i++) {
            Vec3 from = target.m_82520_(0.0, p.getFloat("dropHeight", 14.0f), 0.0);
            // Staggered starts: with the default 6 balls, drops begin at ticks 0, 4, 8, 12, 16 and
            // 20.
            int delay = i * 4;
            DelayedTaskScheduler.schedule(() -> {
                // Each ball's prop is spawned only when its scheduled task runs, not at cast time.
                SpellVisualProp ball = SpellVisualProp.spawn(level, from, p, "mainVisual", "minecraft:slime_ball", 200);
                row(level, caster, p, ball, from, target, rowDir, 0);
            }, delay);
        }
    }

    private void row(ServerLevel level, LivingEntity caster, ParamValues p, SpellVisualProp ball, Vec3 from, Vec3 target, Vec3 rowDir, int row) {
        // rows is floored at 1 so the division is defined. rowDrop is dropHeight / rows, e.g. 14 /
        // 8 = 1.75, so the full descent brings the ball down to target height.
        int rows = Math.max(1, p.getInt("rows", 8));
        double rowDrop = p.getFloat("dropHeight", 14.0f) / rows;
        if (row >= rows) {
            ball.m_146870_();
            // The landing point keeps the ball's final x and z, including every sideways step,
            // with y set to target height + 1 before groundSnap.
            Vec3 land = SpellMakerUtil.groundSnap(level, caster, new Vec3(from.f_82479_, target.f_82480_ + 1.0, from.f_82481_));
            SpellFx.explode(level, caster, p, land, p.getFloat("blastRadius", 2.0f), p.getFloat("blastDamage", 6.0f), p.getString("school", "irons_spellbooks:evocation"), 0.3);
            return;
        }
        // The sign comes from m_188499_. With spacing 1, each row moves 0.5 either way, so after 8
        // rows the total sideways offset is a whole number from -4 to 4.
        double side = (level.f_46441_.m_188499_() ? 1.0 : -1.0) * p.getFloat("pegSpacing", 1.0f) * 0.5;
        Vec3 next = from.m_82549_(rowDir.m_82490_(side)).m_82520_(0.0, -rowDrop, 0.0);
        SpellParticles.send(level, ParticleTypes.f_123810_, from.f_82479_, from.f_82480_ - rowDrop * 0.5, from.f_82481_, 2, 0.05, 0.05, 0.05, 0.0);
        // The pitch rises 0.05 per row, from 1.2 on row 0 to 1.55 on row 7.
        SpellMakerUtil.playSoundId(level, from, "minecraft:block.note_block.hat", 0.5f, 1.2f + row * 0.05f);
        // travel moves the ball from "from" to "next" over ticksPerRow ticks, with a minimum of 1.
        // Only its finish callback starts the next row, from next.
        SpellFx.travel(level, null, from, next, Math.max(1, p.getInt("ticksPerRow", 3)), (pos, step) -> ball.place(pos, new Vec3(0, -1, 0)),
            finish -> row(level, caster, p, ball, next, target, rowDir, row + 1));
    }
}
