/*
 * Casts rows of sword props that advance away from the caster. Every row is spawned at cast time,
 * hovering six blocks above its points. Each row then drops at its own scheduled tick, damages
 * enemies along its length and is removed. cast fills a position list and a prop list per row, and
 * nested tasks capture them: the drop runs at 10 + row * interval, damage follows 4 ticks later,
 * and each prop is discarded 20 ticks after the drop. The clamps in cast limit a cast to 20 rows
 * of 12 swords.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Rows of swords hover above the ground and drop down one row after another, marching forward.
 */
public class MarchingBladesSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "marching_blades";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.ATTACK;
    }

    @Override
    public String displayName() {
        return "Marching Blades";
    }

    @Override
    public List<ParamDef> params() {
        // These defaults are repeated as fallbacks in cast, so changing one means changing both.
        List<ParamDef> all = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:iron_sword", "Sword Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("rows", 8, "Rows"),
            ParamDef.intParam("swordsPerRow", 5, "Swords per Row"),
            ParamDef.floatParam("rowSpacing", 1.5f, "Row Spacing"),
            ParamDef.floatParam("rowWidth", 6.0f, "Row Width"),
            ParamDef.intParam("rowInterval", 5, "Ticks Between Rows"),
            ParamDef.floatParam("damage", 6.0f, "Damage per Row")
        ));
        all.addAll(SpellMakerUtil.dotParams(false));
        all.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        Vec3 forward = SpellFx.flatForward(caster);
        Vec3 side = new Vec3(-forward.z, 0, forward.x);
        // base lies forward scaled by 2 from the caster, and each further row moves spacing more
        // along forward.
        Vec3 base = caster.position().add(forward.scale(2.0));
        // All rows spawn immediately, so the clamps of 1 to 20 rows and 1 to 12 swords cap a cast
        // at 240 props alive at once.
        int rows = Math.max(1, Math.min(20, p.getInt("rows", 8)));
        int perRow = Math.max(1, Math.min(12, p.getInt("swordsPerRow", 5)));
        // The floors keep rows at least 0.5 apart, rows at least 1 wide and drops at least one
        // tick apart.
        double spacing = Math.max(0.5f, p.getFloat("rowSpacing", 1.5f));
        double width = Math.max(1.0f, p.getFloat("rowWidth", 6.0f));
        int interval = Math.max(1, p.getInt("rowInterval", 5));

        SpellMakerUtil.playSoundId(level, caster.position(), "minecraft:item.armor.equip_iron", 1.5f, 0.6f);

        for (int row = 0; row < rows; row++) {
            final int rowIndex = row;
            Vec3 rowCenter = base.add(forward.scale(spacing * rowIndex));
            // The row's props and damage line are all built from this snapped centre, rc, rather
            // than the raw one.
            rowCenter = SpellMakerUtil.groundSnap(level, caster, rowCenter);
            final Vec3 rc = rowCenter;
            // spawn the row of swords hovering above the ground
            java.util.List<SpellVisualProp> row_swords = new java.util.ArrayList<>();
            java.util.List<Vec3> row_positions = new java.util.ArrayList<>();
            for (int i = 0; i < perRow; i++) {
                // The swords are spread evenly from -width/2 to +width/2, and a single sword sits
                // at the centre. With 5 swords and width 6 the offsets are -3, -1.5, 0, 1.5 and 3.
                double offset = perRow == 1 ? 0 : (((double) i / (perRow - 1)) - 0.5) * width;
                Vec3 buried = rc.add(side.scale(offset));
                row_positions.add(buried);
                // The last row drops at 10 + (rows - 1) * interval and is discarded 20 ticks
                // later. With 8 rows and interval 5 that is tick 45 and then tick 65, both within
                // the argument rows * interval + 40 = 80.
                SpellVisualProp s = SpellVisualProp.spawn(level, buried.add(0, 6, 0), p, "mainVisual",
                    "minecraft:iron_sword", rows * interval + 40);
                // Every prop points straight down.
                s.place(buried.add(0, 6, 0), new Vec3(0, -1, 0));
                row_swords.add(s);
            }
            // Rows drop one interval apart: with the defaults, row 0 drops at tick 10 and row 7 at
            // tick 45.
            DelayedTaskScheduler.schedule(() -> {
                // drop the whole row down onto the ground
                for (int i = 0; i < row_swords.size(); i++) {
                    Vec3 buried = row_positions.get(i);
                    SpellVisualProp s = row_swords.get(i);
                    // Each prop moves from 6 blocks up to 0.6 up in travel's 4 steps, and the
                    // callback places it at every position travel reports. The damage task below
                    // uses the same delay of 4.
                    SpellFx.travel(level, null, buried.add(0, 6, 0), buried.add(0, 0.6, 0), 4,
                        (pos, t) -> s.place(pos, new Vec3(0, -1, 0)), null);
                    // Removal is counted from the start of the drop, not from the cast.
                    DelayedTaskScheduler.schedule(() -> s.discard(), 20);
                }
                // apply damage across the whole row
                DelayedTaskScheduler.schedule(() -> {
                    // The damage line runs between the row's two ends at its full width, 0.8 above
                    // the snapped centre.
                    Vec3 leftEnd = rc.add(side.scale(-width / 2)).add(0, 0.8, 0);
                    Vec3 rightEnd = rc.add(side.scale(width / 2)).add(0, 0.8, 0);
                    String school = p.getString("school", "irons_spellbooks:evocation");
                    for (LivingEntity t : SpellFx.line(level, caster, leftEnd, rightEnd, 1.2)) {
                        // Resetting invulnerableTime lets every row damage the same target even
                        // when rows land only a few ticks apart.
                        t.invulnerableTime = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, t, p.getFloat("damage", 6.0f),
                            school, p);
                    }
                    SpellMakerUtil.sendParticleBurst(level, rc.x, rc.y + 0.3, rc.z, p,
                        SpellFx.particle(p, "particle", "minecraft:crit", ParticleTypes.CRIT));
                    SpellMakerUtil.playSoundId(level, rc, "minecraft:item.trident.hit_ground", 1.2f, 0.8f);
                }, 4);
            }, 10 + row * interval);
        }
    }
}
