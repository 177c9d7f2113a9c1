/*
 * Channels a spell: a visual hovers above the caster while nearby foes are slowed more and more,
 * and a completed channel buries them in temporary blocks. cast spawns the visual and starts tick
 * at step 0. tick reschedules itself one tick later until the caster stops passing m_6084_,
 * crouches, or reaches the channel length. Only a full channel calls bury, which builds enclosures
 * around the enemies near the caster at that moment and schedules one revert for all the blocks.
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
import com.example.myspellsaddon.spellmaker.TemporaryBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * HOURGLASS — channeled spell. A sand visual hovers above the caster for the whole
 * channel while foes in the radius receive slowness that grows with channel time
 * (capped). When the channel completes, those foes are encased in the burial block,
 * damaged, and freed again after the bury duration.
 * Crouching ends the channel early (after the first few ticks).
 */
public class HourglassSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "hourglass"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Hourglass"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:sand", "Hourglass Visual"),
                ParamDef.itemParam("buryBlock", "minecraft:sand", "Burying Block"),
                ParamDef.particleParam("particle", "minecraft:white_ash", "Sand Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("channelTicks", 100, "Pour Duration (ticks, crouch to stop)"),
                ParamDef.floatParam("radius", 7f, "Radius"),
                ParamDef.intParam("maxSlowness", 4, "Max Slowness Level"),
                ParamDef.intParam("buryTicks", 60, "Bury Duration (ticks)"),
                ParamDef.floatParam("buryDamage", 6f, "Bury Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:white_ash"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // The channel lasts at least one tick, even when channelTicks is 0 or negative.
        int total = Math.max(1, v.getInt("channelTicks", 100));
        // The visual's lifetime exceeds the channel by 10 ticks, and tick discards it as soon as
        // the channel ends.
        SpellVisualProp prop = SpellVisualProp.spawn(level, caster.m_20182_().m_82520_(0.0, 3.5, 0.0),
                v, "mainVisual", "minecraft:sand", total + 10);
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.sand.fall", 1.2f, 0.6f);
        tick(level, caster, v, prop, 0, total);
    }

    /**
     * i counts the ticks already channelled. The caster's position and radius are read again on
     * every call, so the area follows the caster.
     */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp prop, int i, int total) {
        Vec3 c = caster.m_20182_();
        float radius = v.getFloat("radius", 7f);
        // Crouching is ignored for i up to 6, so a caster already crouching at cast time does not
        // cancel straight away. An interrupted channel discards the visual and buries no one.
        if (!caster.m_6084_() || (i > 6 && caster.m_6144_())) { prop.m_146870_(); return; }
        // Targets are gathered again at completion, so only foes inside the radius at that moment
        // are buried.
        if (i >= total) { prop.m_146870_(); bury(level, caster, v, DrawnSpellUtil.enemiesNear(level, caster, c, radius)); return; }

        // The visual hovers above the caster, slowly turning with the tick.
        prop.place(c.m_82520_(0.0, 3.5, 0.0), new Vec3(Math.cos(i * 0.05), 0.0, Math.sin(i * 0.05)));

        // Slowness rises one level per 20 ticks, capped by maxSlowness (negatives count as 0);
        // e.g. at i = 45 the level is 2, and a 100-tick channel with the defaults reaches 4 at
        // tick 80.
        int slow = Math.min(Math.max(0, v.getInt("maxSlowness", 4)), i / 20);
        ParticleOptions pt = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:white_ash"));
        // Falls back to a fixed particle when the configured id resolves to nothing.
        if (pt == null) pt = ParticleTypes.f_123783_;
        for (LivingEntity e : DrawnSpellUtil.enemiesNear(level, caster, c, radius)) {
            // A 25-tick effect reapplied every tick keeps the slow in place until the channel
            // stops, then it fades.
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, slow, false, true));
            if (i % 5 == 0) SpellParticles.send(level, pt, e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.5, e.m_20189_(), 3, 0.2, 0.1, 0.2, 0.0);
        }
        // The boundary ring is drawn every fourth tick and the particles over each foe every fifth
        // tick, which keeps the particle count down.
        if (i % 4 == 0) SpellMakerUtil.spawnParticleRing(level, pt, c, radius, 20);

        // Each step schedules only the next one, so the channel ends simply by not rescheduling.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, v, prop, i + 1, total), 1);
    }

    /** Encases the targets in temporary blocks, stops and damages them; the blocks revert after the bury duration. */
    private void bury(ServerLevel level, LivingEntity caster, ParamValues v, List<LivingEntity> targets) {
        // If the chosen block matches either of the two checked blocks, it is swapped for another
        // block's default state before placing.
        BlockState sand = DrawnSpellUtil.blockOf(v, "buryBlock", "minecraft:sand", Blocks.f_49992_);
        if (sand.m_60713_(Blocks.f_49992_)) sand = Blocks.f_50062_.m_49966_();
        else if (sand.m_60713_(Blocks.f_49994_)) sand = Blocks.f_50546_.m_49966_();
        // One TemporaryBlocks instance records every placed block for all targets, so a single
        // revertAll restores them together.
        TemporaryBlocks temp = new TemporaryBlocks(level);
        String school = v.getString("school", "irons_spellbooks:nature");
        for (LivingEntity e : targets) {
            BlockPos bp = e.m_20183_();
            // Each target is walled by its four horizontal neighbours at feet and head height,
            // plus one block two above its position: 9 placements per target.
            for (int y = 0; y <= 1; y++) for (Direction d : Direction.Plane.HORIZONTAL) temp.place(bp.m_6630_(y).m_121945_(d), sand);
            temp.place(bp.m_6630_(2), sand);
            e.m_20256_(Vec3.f_82478_);
            e.f_19864_ = true;
            SpellMakerUtil.applyDamage(level, caster, caster, e, v.getFloat("buryDamage", 6f), school, v);
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.sand.place", 1.4f, 0.6f);
        // The revert waits at least one tick, even when buryTicks is 0 or negative.
        DelayedTaskScheduler.schedule(temp::revertAll, Math.max(1, v.getInt("buryTicks", 60)));
    }
}
