/*
 * Channels a storm: for a capped number of ticks, lightning falls at random points around the
 * caster at a fixed interval, optionally damaging living entities near each bolt. cast clamps the
 * duration and starts channelTick. channelTick runs once per tick by rescheduling itself with a
 * one-tick delay, and calls strike whenever the tick count is a multiple of the interval. The
 * chain ends when the caster dies or the duration runs out.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StormCallChannelSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper bound on the channel length in ticks, matching the limit stated in the parameter
     * label.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    public String id() {
        return "storm_call_channel";
    }

    public TemplateCategory category() {
        return TemplateCategory.CHANNELING;
    }

    public String displayName() {
        return "Storm Call Channel";
    }

    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
            ParamDef.intParam("tickInterval", 30, "Ticks Between Each Strike"),
            ParamDef.floatParam("radius", 8.0F, "Strike Scatter Radius Around the Caster"),
            ParamDef.boolParam("dealDamage", true, "Deal Damage"),
            ParamDef.floatParam("damage", 6.0F, "Damage Per Strike"),
            ParamDef.floatParam("strikeRadius", 3.0F, "Per-Strike Damage Radius")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    public void cast(ServerLevel level, LivingEntity entity, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, entity, values)) return;
        // Clamps the duration to 1..200, so 500 becomes 200 and 0 becomes 1.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        channelTick(level, entity, values, 0, channelTicks);
    }

    private void channelTick(ServerLevel level, LivingEntity entity, ParamValues values, int tick, int maxTicks) {
        if (!entity.m_6084_() || tick >= maxTicks) return;
        // Tick 0 always strikes, so 100 ticks with an interval of 30 strike at ticks 0, 30, 60 and
        // 90. The interval is clamped to 1 to avoid modulo by zero, and it is reread every tick.
        if (tick % Math.max(1, values.getInt("tickInterval", 30)) == 0) {
            strike(level, entity, values);
        }
        DelayedTaskScheduler.schedule(() -> channelTick(level, entity, values, tick + 1, maxTicks), 1);
    }

    private void strike(ServerLevel level, LivingEntity entity, ParamValues values) {
        float radius = values.getFloat("radius", 8.0F);
        boolean dealDamage = values.getBoolean("dealDamage", true);
        float damage = values.getFloat("damage", 6.0F);
        float strikeRadius = values.getFloat("strikeRadius", 3.0F);
        String school = values.getString("school", "irons_spellbooks:lightning");

        // Angle and distance are picked uniformly, so strikes cluster nearer the caster than a
        // uniform spread over the circle would.
        double angle = level.f_46441_.m_188501_() * Math.PI * 2.0D;
        double dist = level.f_46441_.m_188501_() * radius;
        double sx = entity.m_20185_() + Math.cos(angle) * dist;
        double sz = entity.m_20189_() + Math.sin(angle) * dist;

        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // Creating the bolt can yield null, and then this strike is skipped entirely, damage
        // included.
        if (bolt == null) return;
        bolt.m_6027_(sx, entity.m_20186_(), sz);
        // When dealDamage is off, the bolt is only a visual; a player caster is recorded as the
        // bolt's cause.
        bolt.m_20874_(!dealDamage);
        if (entity instanceof ServerPlayer sp) bolt.m_20879_(sp);
        level.m_7967_(bolt);

        if (dealDamage) {
            // A cube of half-width strikeRadius centered on the strike point at the caster's
            // height, so its corners reach past strikeRadius; the caster and dead entities are
            // excluded.
            AABB aabb = new AABB(
                sx - strikeRadius, entity.m_20186_() - strikeRadius, sz - strikeRadius,
                sx + strikeRadius, entity.m_20186_() + strikeRadius, sz + strikeRadius);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, aabb,
                    livingEntity -> livingEntity != entity && livingEntity.m_6084_())) {
                SpellMakerUtil.applyDamage(level, entity, entity, target, damage, school, values);
            }
        }
    }
}
