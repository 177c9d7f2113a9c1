/*
 * Drops chunks of ceiling onto enemies around the caster's aim point. For each enemy, a vertical
 * ray from the top of its height finds a ceiling block. The number of solid blocks in the 3x3
 * layer around that block scales how many chunks fall. Each chunk is a delayed task that spawns a
 * prop shaped like that block and moves it down onto the target, damaging it on arrival. Enemies
 * with nothing within ceilingRange above them are skipped. An explosion sound plays if any enemy
 * had a ceiling; otherwise a player caster gets a message.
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Cave-In: raycasts up from each enemy to find a ceiling, then chunks of that block
 * break off one at a time and travel down to hit. Full {@link SpellMakerUtil#dotParams}.
 */
public class CaveInSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "cave_in";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DISASTERS;
    }

    @Override
    public String displayName() {
        return "Cave-In";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 6f, "Radius"),
                ParamDef.floatParam("ceilingRange", 12f, "Max Ceiling Height"),
                ParamDef.intParam("maxChunks", 5, "Max Chunks per Enemy"),
                ParamDef.floatParam("damagePerChunk", 4f, "Damage per Chunk")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:ash"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound-spell override applies, it replaces the whole cast.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, values.getFloat("range", 24f));
        List<LivingEntity> targets = DrawnSpellUtil.enemiesNear(level, caster, aim, values.getFloat("radius", 6f));
        int hits = 0;
        for (LivingEntity target : targets) {
            // The ray starts at the top of the target's height and runs straight up for
            // ceilingRange blocks.
            Vec3 eye = target.m_20182_().m_82520_(0, target.m_20206_(), 0);
            BlockHitResult ceiling = level.m_45547_(new ClipContext(eye,
                    eye.m_82520_(0, values.getFloat("ceilingRange", 12f), 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
            // With no block in reach, this target gets no chunks and does not count toward hits.
            if (ceiling.m_6662_() == HitResult.Type.MISS) {
                continue;
            }
            BlockPos ceilingPos = ceiling.m_82425_();
            // The state is captured now, so the chunk props and dust still use it even if the
            // block changes before the delayed chunks fall.
            BlockState state = level.m_8055_(ceilingPos);
            // More chunks when more of the 3x3 ceiling around the hit is solid.
            int openness = 0;
            // Checks all nine positions, including the hit block itself, adding one for each
            // non-empty collision shape.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos check = ceilingPos.m_7918_(dx, 0, dz);
                    if (!level.m_8055_(check).m_60812_(level, check).m_83281_()) {
                        openness++;
                    }
                }
            }
            // Scales maxChunks by the solid count out of 9 with integer division, floored at one:
            // with maxChunks 5, a full 3x3 gives 45 / 9 = 5, four solid gives 20 / 9 = 2, and one
            // solid gives 0, which is raised to 1.
            int maxChunks = Math.max(1, Math.min(values.getInt("maxChunks", 5), openness * values.getInt("maxChunks", 5) / 9));
            for (int chunk = 0; chunk < maxChunks; chunk++) {
                // Starts at the ceiling block's centre, shifted randomly up to 0.6 blocks in X and
                // Z and 0.6 down, so each chunk appears just below the ceiling.
                Vec3 start = Vec3.m_82539_(ceilingPos).m_82520_((level.f_46441_.m_188500_() - 0.5) * 1.2, -0.6, (level.f_46441_.m_188500_() - 0.5) * 1.2);
                // Delays of chunk * 4 give 0, 4, 8 and so on ticks, so the chunks break off one at
                // a time.
                DelayedTaskScheduler.schedule(() -> {
                    SpellVisualProp visual = SpellVisualProp.spawn(level, start, values, "caveInChunk",
                            ForgeRegistries.ITEMS.getKey(state.m_60734_().m_5456_()) == null ? "minecraft:cobblestone"
                                    : ForgeRegistries.ITEMS.getKey(state.m_60734_().m_5456_()).toString(), 40);
                    // Read when the task runs, so each chunk aims at the target's current head
                    // height, or falls four blocks straight down if the target has died.
                    Vec3 end = target.m_6084_() ? target.m_20182_().m_82520_(0, target.m_20206_(), 0)
                            : start.m_82492_(0, 4, 0);
                    // Step count grows with the square root of distance: 8 blocks gives sqrt(64) =
                    // 8 steps, while 1 block gives 2, raised to the minimum of 3.
                    SpellFx.travel(level, visual, start, end, Math.max(3, (int) Math.sqrt(start.m_82554_(end) * 8)), null, impact -> {
                        SpellParticles.send(level, new BlockParticleOption(ParticleTypes.f_123794_, state), impact.f_82479_, impact.f_82480_, impact.f_82481_, 12, 0.3, 0.2, 0.3, 0.1);
                        if (target.m_6084_()) {
                            // Reset before each hit so chunks landing four ticks apart each deal
                            // damage instead of being absorbed by the target's post-hit immunity.
                            target.f_19802_ = 0;
                            SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("damagePerChunk", 4f), values.getString("school", "irons_spellbooks:nature"), values);
                        }
                        SpellMakerUtil.playSoundId(level, impact, "minecraft:block.stone.break", 1f, 0.7f);
                    });
                }, chunk * 4);
            }
            // Counts a target as soon as it has a ceiling, before any of its chunks has landed.
            hits++;
            // Immediate dust of the captured block, just below the hit point, marks where the
            // chunks will break off.
            SpellParticles.send(level, new BlockParticleOption(ParticleTypes.f_123794_, state),
                    ceiling.m_82450_().f_82479_, ceiling.m_82450_().f_82480_ - 0.2, ceiling.m_82450_().f_82481_, 20, 0.8, 0.1, 0.8, 0.05);
        }
        if (hits > 0) {
            SpellMakerUtil.playSoundId(level, aim, "minecraft:entity.generic.explode", 0.8f, 0.5f);
        } else if (caster instanceof Player p) {
            p.m_5661_(Component.m_237113_("No ceiling above them to bring down."), true);
        }
    }
}
