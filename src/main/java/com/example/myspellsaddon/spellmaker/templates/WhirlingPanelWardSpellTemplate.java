/*
 * Runs a per-tick loop for the ward's duration that reschedules itself one tick later. It places
 * vertical columns of frozen falling-block props on a circle around the caster's current position,
 * turning them by spinSpeed degrees each tick. On even ticks it spawns a new set of columns and
 * then discards the previous set. On odd ticks the existing props are passed on unchanged, while
 * contact checks still use the turned angle. Entities near a panel's midpoint are damaged and
 * pushed away from the caster, rate-limited per UUID by a map shared across ticks. When the caster
 * dies or the duration ends, the remaining props are discarded.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** 旋转面板护卫：施法者周围环绕若干列冻结的下落方块并随时间旋转；面板碰到的生物受到伤害并被向外击退，
 *  每个生物有独立的受击冷却。面板每两 tick 重新生成一次，旧的随即移除。 */
public class WhirlingPanelWardSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on panels; each even tick spawns panelCount × panelHeight props.
     */
    private static final int MAX_PANELS = 8;

    @Override public String id() { return "whirling_panel_ward"; }
    @Override public TemplateCategory category() { return TemplateCategory.DEFENSE; }
    @Override public String displayName() { return "Whirling Panel Ward"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("panelBlockVisual", "minecraft:iron_block", "Panel Block Visual"),
                ParamDef.particleParam("particle", "minecraft:enchant", "Panel Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("panelCount", 4, "Orbiting Panels (capped at " + MAX_PANELS + ")"),
                ParamDef.floatParam("orbitRadius", 2.5F, "Orbit Radius Around the Caster"),
                ParamDef.intParam("panelHeight", 2, "Panel Column Height (blocks)"),
                ParamDef.floatParam("spinSpeed", 12.0F, "Spin Speed (deg/tick)"),
                ParamDef.floatParam("collisionThickness", 0.9F, "Panel Contact Thickness"),
                ParamDef.floatParam("damagePerContact", 3.0F, "Damage Per Contact"),
                ParamDef.floatParam("knockbackStrength", 0.5F, "Outward Knockback Strength"),
                ParamDef.intParam("hitCooldownTicks", 10, "Per-Entity Hit Cooldown (ticks)"),
                ParamDef.intParam("durationTicks", 100, "Total Ward Duration (ticks)")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchant"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        // Starts at tick 0 with no props and an empty cooldown map; duration is at least 1.
        whirlTick(level, caster, v, 0, Math.max(1, v.getInt("durationTicks", 100)), new ArrayList<>(), new HashMap<>());
    }

    private void whirlTick(ServerLevel level, LivingEntity caster, ParamValues v, int tick, int duration,
                           List<FallingBlockEntity> active, Map<UUID, Integer> hitCooldowns) {
        // On exit, whatever props the previous tick handed over are discarded, so none remain in
        // the world.
        if (!caster.m_6084_() || tick >= duration) {
            active.forEach(Entity::m_146870_);
            return;
        }

        // Parameters are read again each tick; the panel count is clamped to 1..8.
        int count = Math.min(MAX_PANELS, Math.max(1, v.getInt("panelCount", 4)));
        float radius = v.getFloat("orbitRadius", 2.5F);
        int height = Math.max(1, v.getInt("panelHeight", 2));
        float spinSpeed = v.getFloat("spinSpeed", 12.0F);
        // Contact radius is floored at 0.1, so a zero or negative value still detects touches.
        float thickness = Math.max(0.1F, v.getFloat("collisionThickness", 0.9F));
        float damage = v.getFloat("damagePerContact", 3.0F);
        float knockback = v.getFloat("knockbackStrength", 0.5F);
        // A cooldown of 0 lets a panel hit the same entity on every tick it touches.
        int cooldown = Math.max(0, v.getInt("hitCooldownTicks", 10));
        String school = v.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:enchant"));
        BlockState state = resolveState(v);

        // The ring is centred on the caster's current position, so it follows the caster as it
        // moves.
        Vec3 center = caster.m_20182_();
        boolean refresh = (tick % 2 == 0);
        // On odd ticks next is the same list as active, so the props are passed on untouched; even
        // ticks build a fresh list.
        List<FallingBlockEntity> next = refresh ? new ArrayList<>() : active;

        for (int i = 0; i < count; i++) {
            // The angle is rotation so far plus an even offset per panel. With 4 panels at
            // 12°/tick, panel 1 at tick 5 sits at 60 + 90 = 150°.
            double angle = Math.toRadians(tick * spinSpeed + 360.0 * i / count);
            Vec3 panelCenter = center.m_82520_(Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius);

            if (refresh) {
                // The columns snap to the block grid, while contact uses the exact orbit point.
                BlockPos base = BlockPos.m_274561_(panelCenter.f_82479_, panelCenter.f_82480_, panelCenter.f_82481_);
                for (int h = 0; h < height; h++) {
                    // One prop per block of height, stacked upward from the base.
                    FallingBlockEntity fb = SpellMakerUtil.spawnFrozenFallingBlockProp(level, base.m_6630_(h), state);
                    next.add(fb);
                }
                if (particle != null) {
                    SpellMakerUtil.sendParticleBurst(level, panelCenter.f_82479_, panelCenter.f_82480_ + height * 0.5, panelCenter.f_82481_, v, particle);
                }
            }

            // Contact is checked in a sphere at the column's mid-height.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level,
                    panelCenter.m_82520_(0.0, height * 0.5, 0.0), thickness, caster)) {
                Integer last = hitCooldowns.get(target.m_20148_());
                // With cooldown 10, an entity hit on tick 4 is skipped until tick 14.
                if (last != null && tick - last < cooldown) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
                // The push points from the caster's feet to the target and is scaled to knockback.
                // Only its x and z are used, plus a fixed 0.1 upward.
                Vec3 push = target.m_20182_().m_82546_(center).m_82541_().m_82490_(knockback);
                target.m_20256_(target.m_20184_().m_82520_(push.f_82479_, 0.1, push.f_82481_));
                hitCooldowns.put(target.m_20148_(), tick);
            }
        }

        // Old props are removed only after the new ones exist, so no tick is left without visible
        // panels.
        if (refresh) {
            active.forEach(Entity::m_146870_);
        }
        DelayedTaskScheduler.schedule(
                () -> whirlTick(level, caster, v, tick + 1, duration, next, hitCooldowns), 1);
    }

    /**
     * Block.byItem gives air for a non-block item; that case falls back to a fixed default block
     * so the panels stay visible.
     */
    private static BlockState resolveState(ParamValues v) {
        Block b = Block.m_49814_(SpellMakerUtil.resolveItem(v.getResourceLocation("panelBlockVisual", "minecraft:iron_block")));
        if (b == Blocks.f_50016_) b = Blocks.f_50075_;
        return b.m_49966_();
    }
}
