/*
 * Gathers dropped item entities near the caster, spins them around it for a set number of ticks,
 * then throws them at enemies. cast collects and caps the items, whirl repositions them once per
 * tick by rescheduling itself, and hurl starts one travel per item. The same mutable item list is
 * shared across every whirl step, and items that fail m_6084_ are pruned from it each tick. Thrown
 * items are released one tick apart, and each deals damage on arrival that grows with its stack
 * count.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Scrap Storm: nearby dropped items lift into a whirl around the caster, then are hurled one by one at the nearest
 * enemies (a bigger stack hits harder). With no items nearby a player caster is told so; with no enemies in range
 * the items are flung along the caster's look direction.
 */
public class ScrapStormSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "scrap_storm";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Scrap Storm";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("gatherRadius", 10f, "Gather Radius"),
                ParamDef.intParam("maxItems", 24, "Max Items Lifted"),
                ParamDef.intParam("whirlTicks", 30, "Whirl Time Before Throwing (ticks)"),
                ParamDef.floatParam("targetRadius", 20f, "Target Radius"),
                ParamDef.floatParam("damagePerItem", 3f, "Damage per Item"),
                ParamDef.floatParam("stackBonus", 0.1f, "Extra Damage per Item in the Stack")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) {
            return;
        }
        double gatherRadius = p.getFloat("gatherRadius", 10f);
        // The bounding box is grown by gatherRadius only to narrow the search. The distance filter
        // then keeps items within a true radius.
        List<ItemEntity> items = new ArrayList<>(level.m_6443_(ItemEntity.class, caster.m_20191_().m_82400_(gatherRadius),
                item -> item.m_6084_() && item.m_20270_(caster) <= gatherRadius));
        if (items.isEmpty()) {
            if (caster instanceof Player playerCaster) {
                // The true flag is passed with the message. Non-player casters get no notice and
                // the spell just ends.
                playerCaster.m_5661_(Component.m_237113_("No scrap lying around to throw."), true);
            }
            return;
        }
        items.sort(Comparator.comparingDouble(item -> item.m_20280_(caster)));
        // Items are sorted nearest first, so the cap keeps the closest maxItems (clamped to at
        // least 1).
        if (items.size() > Math.max(1, p.getInt("maxItems", 24))) {
            items = new ArrayList<>(items.subList(0, Math.max(1, p.getInt("maxItems", 24))));
        }
        for (ItemEntity item : items) {
            // Each kept item gets m_20242_(true) and m_32010_(80) before the whirl. Both calls are
            // undone with m_20242_(false) when the whirl aborts or the item lands.
            item.m_20242_(true);
            item.m_32010_(20 * 4);
        }
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.beacon.activate", 1f, 1.8f);
        whirl(level, caster, p, items, 0, Math.max(1, p.getInt("whirlTicks", 30)));
    }

    /**
     * tick counts up from 0, and whirl is the number of ticks before hurling.
     */
    private void whirl(ServerLevel level, LivingEntity caster, ParamValues p, List<ItemEntity> items, int tick, int whirl) {
        items.removeIf(item -> !item.m_6084_());
        // If the caster fails m_6084_, the surviving items are released with m_20242_(false) and
        // nothing is thrown.
        if (items.isEmpty() || !caster.m_6084_()) {
            items.forEach(item -> item.m_20242_(false));
            return;
        }
        // The whirl center is 1.5 above the caster's position and is recomputed every tick.
        Vec3 center = caster.m_20182_().m_82520_(0, 1.5, 0);
        if (tick >= whirl) {
            hurl(level, caster, p, items);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            ItemEntity item = items.get(i);
            // Each item's angle advances by 0.3 per tick and is offset by 2.39996 radians per
            // index, which spreads neighbours apart.
            double angle = tick * 0.3 + i * 2.39996;
            // The orbit radius cycles through 1.5, 2.1 and 2.7 by index. The height wobbles within
            // ±0.6 of the center.
            double radius = 1.5 + (i % 3) * 0.6;
            Vec3 target = center.m_82520_(Math.cos(angle) * radius, Math.sin(angle * 0.7 + i) * 0.6, Math.sin(angle) * radius);
            // Each tick the item moves from its current position toward its slot with a factor of
            // 0.35, rather than jumping straight there, and its velocity is then zeroed.
            Vec3 next = item.m_20182_().m_165921_(target, 0.35);
            item.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
            item.m_20256_(Vec3.f_82478_);
        }
        DelayedTaskScheduler.schedule(() -> whirl(level, caster, p, items, tick + 1, whirl), 1);
    }

    private void hurl(ServerLevel level, LivingEntity caster, ParamValues p, List<ItemEntity> items) {
        // Items cycle through the targets, nearest target first.
        List<LivingEntity> targets = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, caster.m_20182_(), p.getFloat("targetRadius", 20f)));
        // Items cycle through the targets nearest first: five items and two targets go to targets
        // 0, 1, 0, 1, 0.
        targets.sort(Comparator.comparingDouble(t -> t.m_20280_(caster)));
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.player.attack.sweep", 1.2f, 0.6f);
        String school = p.getString("school", "irons_spellbooks:ender");
        for (int i = 0; i < items.size(); i++) {
            ItemEntity item = items.get(i);
            // With no enemies in range, every item is released and pushed along the caster's look
            // vector at 1.2 times its length.
            if (targets.isEmpty()) {
                item.m_20242_(false);
                item.m_20256_(caster.m_20154_().m_82490_(1.2));
                continue;
            }
            LivingEntity target = targets.get(i % targets.size());
            Vec3 start = item.m_20182_();
            Vec3 end = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            int hits = item.m_32055_().m_41613_();
            // Damage is damagePerItem plus the stack count times stackBonus: a stack of 64 deals 3
            // + 6.4 = 9.4, and a single item deals 3.1.
            float damage = p.getFloat("damagePerItem", 3f) + hits * p.getFloat("stackBonus", 0.1f);
            // Each item is scheduled i ticks after the first. The travel takes the distance
            // divided by 1.5 in steps, with at least 3: a 12-block throw takes 8 steps.
            DelayedTaskScheduler.schedule(() -> SpellFx.travel(level, null, start, end,
                    Math.max(3, (int) (start.m_82554_(end) / 1.5)),
                    (point, step) -> {
                        // The item may have been picked up or removed mid-flight, so it is moved
                        // only while it passes m_6084_.
                        if (item.m_6084_()) {
                            item.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
                            item.m_20256_(Vec3.f_82478_);
                        }
                    },
                    point -> {
                        if (item.m_6084_()) {
                            item.m_20242_(false);
                            item.m_20334_(0, 0.2, 0);
                        }
                        // Damage lands only if the target still passes m_6084_ on arrival. The
                        // particle burst plays either way.
                        if (target.m_6084_()) {
                            target.f_19802_ = 0;
                            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
                        }
                        SpellParticles.send(level, ParticleTypes.f_123797_, point.f_82479_, point.f_82480_, point.f_82481_, 6, 0.2, 0.2, 0.2, 0.2);
                    }), i);
        }
    }
}
