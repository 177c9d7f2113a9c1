/*
 * Pulls the nearest suitable enemy near the caster's aim point up into the air and seals it in a
 * small shell of temporary blocks for a set time. `cast` chooses the target, asks `findCell` for a
 * clear spot, teleports the target there, builds the shell through a single `TemporaryBlocks`
 * instance, and schedules one task that reverts those blocks. `findCell` scans candidate heights
 * and rings around the target's column, and uses `fits` to check each spot. Failures stop the cast
 * early and are reported to a player caster through `tell`. On release the blocks are reverted,
 * but the target is left at the cell position.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** 空中囚笼：把一名敌人瞬移到高空，造出囚室围住一段时间后消散。 */
public class SkyPrisonSpellTemplate implements SpellMakerTemplate {

    private static final String DEFAULT_BLOCK = "minecraft:glass";

    @Override public String id() { return "sky_prison"; }
    @Override public TemplateCategory category() { return TemplateCategory.CONTROL; }
    @Override public String displayName() { return "Sky Prison"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("cellBlock", DEFAULT_BLOCK, "Cell Block"),
                ParamDef.floatParam("range", 28.0F, "Range"),
                ParamDef.intParam("height", 24, "Height Above the Ground"),
                ParamDef.intParam("prisonTicks", 100, "Time in the Cell (ticks)"),
                ParamDef.floatParam("maxHealth", 150.0F, "Can't Imprison Enemies With More Max Health Than This")));
        // Default particle slot values come after the template's own parameters, followed by the
        // shared spell-only ones.
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 from = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 28.0F));
        float maxHealth = values.getFloat("maxHealth", 150.0F);
        // Candidates are enemies within 5 blocks of the aim point whose max health is at or below
        // the limit and whose hitbox is at most 1 wide and 2.6 tall, so they fit the one-block
        // interior. The nearest one to the aim point wins.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, from, 5.0).stream()
                .filter(e -> e.m_21233_() <= maxHealth)
                .filter(e -> e.m_20205_() <= 1.0 && e.m_20206_() <= 2.6)
                .min(Comparator.comparingDouble(e -> e.m_20238_(from))).orElse(null);
        if (target == null) {
            tell(caster, "No enemy in sight.");
            return;
        }

        // The interior height is rounded up to whole blocks, so a 1.8-tall player gets a 2-block
        // cavity.
        int h = (int) Math.ceil(target.m_20206_());
        // Height is floored at 4 blocks above the feet before the search starts.
        BlockPos cell = findCell(level, target.m_20183_(), Math.max(4, values.getInt("height", 24)), h);
        if (cell == null) {
            tell(caster, "No room for a cell above them.");
            return;
        }

        Vec3 old = target.m_20182_();
        SpellParticles.send(level, ParticleTypes.f_123760_,
                old.f_82479_, old.f_82480_ + 1.0, old.f_82481_, 40, 0.4, 0.8, 0.4, 0.5);
        target.m_6021_(cell.m_123341_() + 0.5, cell.m_123342_(), cell.m_123343_() + 0.5);
        // Velocity is cleared so the target does not carry momentum into the cell.
        target.m_20256_(Vec3.f_82478_);
        // Clearing fall distance means the accumulated fall from before the teleport does not
        // carry over.
        target.f_19789_ = 0.0F;

        // 囚室：3×3 的空壳（底 / 顶 / 四壁），内腔高 entityHeight
        BlockState shell = DrawnSpellUtil.blockOf(values, "cellBlock", DEFAULT_BLOCK, Blocks.f_50058_);
        // All placed blocks are recorded in this one instance, so the single `revertAll` later
        // removes the whole shell.
        TemporaryBlocks blocks = new TemporaryBlocks(level);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The floor at dy = -1 and the roof at dy = h each cover the full 3×3. With h = 2
                // the shell has 9 + 9 + 8×2 = 34 blocks.
                blocks.place(cell.m_7918_(dx, -1, dz), shell);
                blocks.place(cell.m_7918_(dx, h, dz), shell);
                if (dx == 0 && dz == 0) {
                    continue; // 内腔留空
                }
                for (int dy = 0; dy < h; dy++) {
                    blocks.place(cell.m_7918_(dx, dy, dz), shell);
                }
            }
        }
        SpellParticles.send(level, ParticleTypes.f_123760_,
                cell.m_123341_() + 0.5, cell.m_123342_() + 1, cell.m_123343_() + 0.5, 40, 0.6, 0.8, 0.6, 0.5);
        SpellMakerUtil.playSoundId(level, old, "minecraft:entity.enderman.teleport", 1.0F, 0.7F);
        SpellMakerUtil.playSoundId(level, Vec3.m_82512_(cell), "minecraft:block.glass.place", 1.2F, 0.8F);

        // The release task is scheduled after prisonTicks, floored at 1 tick. It only reverts
        // blocks and plays effects.
        DelayedTaskScheduler.schedule(() -> {
            blocks.revertAll();
            SpellParticles.send(level, ParticleTypes.f_123754_,
                    cell.m_123341_() + 0.5, cell.m_123342_() + 1, cell.m_123343_() + 0.5, 30, 0.8, 0.8, 0.8, 0.1);
            SpellMakerUtil.playSoundId(level, Vec3.m_82512_(cell), "minecraft:block.glass.break", 1.4F, 0.8F);
        }, Math.max(1, values.getInt("prisonTicks", 100)));
    }

    /**
     * Only players get the message, and it appears in the action bar overlay. Other casters fail
     * silently.
     */
    private static void tell(LivingEntity caster, String message) {
        if (caster instanceof Player player) {
            player.m_5661_(Component.m_237113_(message), true);
        }
    }

    /** 从脚位上方 start 处和地表上方两处起逐步上探，在附近找一个能容下整个囚室的全空气位置。 */
    private static BlockPos findCell(ServerLevel level, BlockPos feet, int start, int entityHeight) {
        // The ceiling is the build limit minus the cavity height and a roof layer plus margin, so
        // a clamped y still leaves room for the roof.
        int ceiling = level.m_151558_() - entityHeight - 2;
        List<Integer> baseYs = new ArrayList<>();
        baseYs.add(feet.m_123342_() + start);
        // The second base is above the topmost motion-blocking surface, offset by half the
        // requested height but at least 4. For a height of 24 and a surface at 70 this is 82.
        baseYs.add(level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                feet.m_123341_(), feet.m_123343_()) + Math.max(4, start / 2));
        for (int baseY : baseYs) {
            for (int dy = 0; dy <= 24; dy += 2) {
                // Heights step up by 2, from +0 to +24 above each base, and are clamped to the
                // ceiling.
                int y = Math.min(ceiling, baseY + dy);
                for (int r = 0; r <= 3; r++) {
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            // Only the square ring at Chebyshev radius r is tested, so the search
                            // works outward from the column: 1 spot, then 8, 16, 24.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                                continue;
                            }
                            BlockPos p = new BlockPos(feet.m_123341_() + dx, y, feet.m_123343_() + dz);
                            if (fits(level, p, entityHeight)) {
                                return p;
                            }
                        }
                    }
                }
                // Once clamped at the ceiling, further dy steps would retest the same y, so the
                // search moves on to the next base.
                if (y >= ceiling) {
                    break;
                }
            }
        }
        return null;
    }

    private static boolean fits(ServerLevel level, BlockPos pos, int entityHeight) {
        // Rejects spots whose floor would fall below the world's minimum build height, or whose
        // roof would reach the maximum.
        if (pos.m_123342_() - 1 < level.m_141937_() || pos.m_123342_() + entityHeight >= level.m_151558_()) {
            return false;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The whole 3×3×(h + 2) volume, floor and roof included, must be air. Any solid
                // block rejects the spot, so the shell never overwrites existing blocks.
                for (int dy = -1; dy <= entityHeight; dy++) {
                    if (!level.m_8055_(pos.m_7918_(dx, dy, dz)).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
