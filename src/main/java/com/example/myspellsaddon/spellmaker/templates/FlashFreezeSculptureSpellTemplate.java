/*
 * Picks the nearest living entity around a probe point in front of the caster and encases it.
 * Before scheduling a shatter after freezeTicks, cast applies the freeze effect and the optional
 * m_20331_ flag, turns off mob AI, and builds a ring of frozen falling-block props. Those props,
 * the immune flag and the previous AI state travel to shatter through the lambda. shatter first
 * undoes these changes, then deals shatter and shard damage only when both caster and target still
 * pass m_6084_.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Encases the nearest living target in a block shell for a while, then shatters it for big shard damage. */
public class FlashFreezeSculptureSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "flash_freeze_sculpture"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Flash-Freeze Sculpture"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:packed_ice", "Shell Block Visual"),
                ParamDef.particleParam("shatterParticle", "minecraft:item_snowball", "Shatter Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
                ParamDef.mobEffectParam("freezeEffect", "myspellsaddon:frozen", "Freeze Effect"),
                ParamDef.floatParam("range", 14f, "Range to Lock a Target"),
                ParamDef.intParam("freezeTicks", 40, "How Long It Stays Encased"),
                ParamDef.floatParam("shatterDamage", 16f, "Damage to the Target on Shatter"),
                ParamDef.floatParam("shardRadius", 3.5f, "Shard Burst Radius"),
                ParamDef.floatParam("shardDamage", 7f, "Shard Burst Damage to Others"),
                ParamDef.boolParam("immuneWhileFrozen", true, "Target Takes No Damage While Encased"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The probe is the caster's m_146892_ point plus 2.0 along its look, and the search runs
        // from there.
        Vec3 probe = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0));
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, probe, v.getFloat("range", 14f), caster);
        // When no target is found, no effect, shell or shatter is produced.
        if (target == null) return;
        MobEffect freeze = SpellMakerUtil.resolveMobEffect(v.getResourceLocation("freezeEffect", "myspellsaddon:frozen"));
        // Kept at least 1; the same value sets both the effect duration and the shatter delay, so
        // the two end together.
        int ticks = Math.max(1, v.getInt("freezeTicks", 40));
        boolean immune = v.getBoolean("immuneWhileFrozen", true);

        // An effect id that does not resolve skips only the effect; the encasing and the shatter
        // still happen.
        if (freeze != null) {
            target.m_7292_(new MobEffectInstance(freeze, ticks, 0, false, true));
        }
        if (immune) {
            target.m_20331_(true);
        }
        // Disable mob AI while encased, remembering whether it was already off.
        boolean wasNoAi = target instanceof Mob m && m.m_21525_();
        if (target instanceof Mob m) {
            m.m_21557_(true);
        }

        // An item whose block comes back as Blocks.f_50016_ falls back to Blocks.f_50354_ for the
        // shell.
        Block ice = Block.m_49814_(SpellMakerUtil.resolveItem(
                v.getResourceLocation("blockVisual", "minecraft:packed_ice")));
        if (ice == Blocks.f_50016_) {
            ice = Blocks.f_50354_;
        }
        BlockState state = ice.m_49966_();

        // Encase with falling-block shells around the target's bounding box silhouette.
        List<FallingBlockEntity> shell = new ArrayList<>();
        Vec3 base = target.m_20182_();
        // Rounded up: a height of 1.8 gives 2, so dy runs 0..2, making 3 layers of 4 sides, or 12
        // props.
        int height = (int) Math.ceil(target.m_20206_());
        for (int dy = 0; dy <= height; dy++) {
            // One block out on each axis side only; corners and the top are left open.
            for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                shell.add(SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                        BlockPos.m_274561_(base.f_82479_ + side[0], base.f_82480_ + dy, base.f_82481_ + side[1]), state));
            }
        }

        // The shell list is owned by this lambda and is consumed only by shatter.
        DelayedTaskScheduler.schedule(() -> shatter(level, caster, v, target, shell, immune, wasNoAi), ticks);
    }

    /** Drops the encasing shell and shatters the target, blasting shards to the surrounding area. */
    private void shatter(ServerLevel level, LivingEntity caster, ParamValues v, LivingEntity target,
                         List<FallingBlockEntity> shell, boolean immune, boolean wasNoAi) {
        // Props are removed first and unconditionally, so they never linger, even if caster or
        // target has died.
        for (FallingBlockEntity s : shell) {
            s.m_146870_();
        }
        // The flag is restored only on a target that passes m_6084_.
        if (immune && target.m_6084_()) {
            target.m_20331_(false);
        }
        // AI is switched back on only for mobs whose AI was on before the freeze, even when the
        // mob has died.
        if (target instanceof Mob m && !wasNoAi) {
            m.m_21557_(false);
        }
        if (!caster.m_6084_() || !target.m_6084_()) return;

        String school = v.getString("school", "irons_spellbooks:ice");
        float shardRadius = v.getFloat("shardRadius", 3.5f);
        ParticleOptions shards = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("shatterParticle", "minecraft:item_snowball"));
        // The burst centre is at half the target's height above its m_20182_ position.
        Vec3 center = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        if (shards != null) {
            // The spread is 0.3 times the shard radius, so the default 3.5 gives 1.05 on each
            // axis.
            SpellParticles.send(level, shards, center.f_82479_, center.f_82480_, center.f_82481_, 30, shardRadius * 0.3, shardRadius * 0.3, shardRadius * 0.3, 0.1);
        }
        SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("shatterDamage", 16f), school, v);
        // Gathered around the target's base position; the target itself is skipped because it
        // already took shatterDamage.
        for (LivingEntity near : SpellMakerUtil.gatherInRadius(level, target.m_20182_(), shardRadius, caster)) {
            if (near == target) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, near, v.getFloat("shardDamage", 7f), school, v);
        }
    }
}
