/*
 * Places a zone on the ground at a point that DrawnSpellUtil.enemyFeetPoint finds within range,
 * then runs it through growTick. growTick reschedules itself one tick later with
 * DelayedTaskScheduler until growthTicks have elapsed or the caster's m_6084_ check fails. Each
 * pass recomputes the radius from the tick count and sends a particle burst at the fixed origin.
 * Every fourth pass it lays a ring of ground-snapped falling-block markers that are removed five
 * ticks later. Every pulseIntervalTicks it damages and applies the chosen effect to the entities
 * gathered inside the current radius.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ground effect: a zone placed at a ground point near an enemy that grows over
 * {@code growthDurationTicks} from {@code startRadius} to {@code maxRadius}, with a particle
 * field at its center, temporary edge-marker blocks tracing the current radius, and periodic
 * damage pulses that apply a configurable mob effect to everything inside.
 */
public class GrowingVoidZoneSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "growing_void_zone";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.GROUND_EFFECTS;
    }

    @Override
    public String displayName() {
        return "Growing Void Zone";
    }

    @Override
    public List<ParamDef> params() {
        // The list is copied into an ArrayList because List.of is immutable and the shared
        // particle-slot and spell-only parameters are appended below.
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.itemParam("edgeBlockVisual", "minecraft:crying_obsidian", "Edge Marker Block Visual"),
            ParamDef.particleParam("particle", "minecraft:portal", "Zone Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
            ParamDef.floatParam("range", 12.0F, "Max Placement Range"),
            ParamDef.floatParam("startRadius", 0.5F, "Starting Radius"),
            ParamDef.floatParam("maxRadius", 6.0F, "Final Radius"),
            ParamDef.intParam("growthDurationTicks", 100, "Ticks to Grow From Start to Max Radius"),
            ParamDef.intParam("pulseIntervalTicks", 10, "Ticks Between Each Damage Pulse"),
            ParamDef.floatParam("damagePerPulse", 3.0F, "Damage Per Pulse"),
            ParamDef.mobEffectParam("voidEffect", "minecraft:wither", "Effect Applied Each Pulse"),
            ParamDef.intParam("voidEffectDurationTicks", 30, "Effect Duration Per Pulse (ticks)"),
            ParamDef.intParam("edgeMarkerCount", 8, "Real Edge Markers Traced Around the Zone's Current Radius"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:portal"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override reports it handled the cast, the zone is never placed.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
            return;
        }
        Vec3 origin = DrawnSpellUtil.enemyFeetPoint(level, caster, v.getFloat("range", 12.0F));
        // Clamping to at least 1 keeps the tick/growthTicks division in growTick defined. A
        // configured 0 or negative duration therefore still gives exactly one pass, at tick 0.
        growTick(level, caster, v, origin, 0, Math.max(1, v.getInt("growthDurationTicks", 100)));
    }

    /**
     * Runs once per tick; the radius grows linearly with {@code tick / growthTicks}.
     */
    private void growTick(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 origin,
                          int tick, int growthTicks) {
        // The last pass runs at tick growthTicks - 1, so the radius stops just short of maxRadius.
        // With defaults 0.5 to 6 over 100 ticks, the final radius is 0.5 + 5.5 * 0.99 = 5.945.
        if (!caster.m_6084_() || tick >= growthTicks) {
            return;
        }
        float startRadius = v.getFloat("startRadius", 0.5F);
        // The Math.max stops a maxRadius below startRadius from shrinking the zone, and the
        // Math.min caps the growth fraction at 1. Example with defaults at tick 50: 0.5 + 5.5 *
        // 0.5 = 3.25.
        float radius = startRadius + (Math.max(startRadius, v.getFloat("maxRadius", 6.0F)) - startRadius)
            * Math.min(1.0F, (float) tick / growthTicks);

        // A particle id that does not resolve only skips the visual; growth, markers and pulses go
        // on.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:portal"));
        if (particle != null) {
            SpellMakerUtil.sendParticleBurst(level, origin.f_82479_, origin.f_82480_ + 0.2, origin.f_82481_, v, particle);
        }

        // Markers spawn every 4 ticks and each set is removed 5 ticks later, so each ring overlaps
        // the next by one tick rather than leaving a gap.
        if (tick % 4 == 0) {
            // At least 3 markers are placed; 8 markers are spaced 45 degrees apart.
            int markerCount = Math.max(3, v.getInt("edgeMarkerCount", 8));
            BlockState edgeState = resolveState(v);
            List<FallingBlockEntity> blocks = new ArrayList<>();
            for (int i = 0; i < markerCount; i++) {
                double angle = (2.0 * Math.PI * i) / markerCount;
                // The point is offset horizontally from the fixed origin at the current radius and
                // then snapped to the terrain, so each ring can sit at a different height.
                Vec3 markerPos = groundSnap(level, caster, origin.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
                BlockPos markerBlock = BlockPos.m_274561_(markerPos.f_82479_, markerPos.f_82480_, markerPos.f_82481_);
                blocks.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level, markerBlock, edgeState));
            }
            // Remove these markers shortly after; the next marker pass replaces them.
            DelayedTaskScheduler.schedule(() -> blocks.forEach(FallingBlockEntity::m_146870_), 5);
        }

        // The interval is clamped to 1 to avoid modulo by zero. Tick 0 always pulses, so the
        // defaults (interval 10, 100 ticks) give 10 pulses, at ticks 0 to 90.
        if (tick % Math.max(1, v.getInt("pulseIntervalTicks", 10)) == 0) {
            float dmg = v.getFloat("damagePerPulse", 3.0F);
            String school = v.getString("school", "irons_spellbooks:eldritch");
            // The effect is resolved on every pulse; when it resolves to null, the pulse still
            // deals damage.
            MobEffect effect = SpellMakerUtil.resolveMobEffect(v.getResourceLocation("voidEffect", "minecraft:wither"));
            int effectDurationTicks = Math.max(1, v.getInt("voidEffectDurationTicks", 30));
            // Targets are gathered at the radius computed for this tick, so the area hit grows
            // along with the visuals.
            for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, origin, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, t, dmg, school, v);
                if (effect != null) {
                    // Amplifier 0, not ambient, particles visible; the duration is clamped to at
                    // least 1 tick above.
                    t.m_7292_(new MobEffectInstance(effect, effectDurationTicks, 0, false, true));
                }
            }
        }

        // The same ParamValues and origin are carried forward, so the zone stays where it was cast
        // while the tick counter advances.
        DelayedTaskScheduler.schedule(() -> growTick(level, caster, v, origin, tick + 1, growthTicks), 1);
    }

    /**
     * Snaps a horizontal position to the nearest solid surface within a small vertical band, so
     * radius edge markers still sit flush on sloped or uneven terrain instead of floating over a
     * dip or clipping into a bump. Falls back to the original position if nothing solid is close
     * enough (e.g. the edge hangs over open air).
     */
    private static Vec3 groundSnap(ServerLevel level, LivingEntity caster, Vec3 pos) {
        Vec3 high = pos.m_82520_(0.0, 2.0, 0.0);
        Vec3 low = pos.m_82520_(0.0, -8.0, 0.0);
        // The ray runs from 2 blocks above to 8 blocks below and ignores fluids, so a marker over
        // water snaps to the solid floor beneath it, or keeps its height when that floor is more
        // than 8 blocks down.
        HitResult hit = level.m_45547_(new ClipContext(high, low, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            return hit.m_82450_();
        }
        return pos;
    }

    private static BlockState resolveState(ParamValues v) {
        // When the item resolves to Blocks.f_50016_, Blocks.f_50723_ is used instead, so a marker
        // always has a block state to show.
        Block block = Block.m_49814_(SpellMakerUtil.resolveItem(v.getResourceLocation("edgeBlockVisual", "minecraft:crying_obsidian")));
        if (block == Blocks.f_50016_) {
            block = Blocks.f_50723_;
        }
        return block.m_49966_();
    }
}
