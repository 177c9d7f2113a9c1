/*
 * Sends up to 20 fireflies from the caster toward enemies found near an aim point, and only when
 * at least one such enemy exists. Each firefly is a visual prop driven by its own tick-by-tick
 * scheduled tasks. It first arcs toward an anchor that follows its target, then hovers there with
 * thinning-to-dense particles, and on its last tick it pops, damaging enemies within popRadius.
 * Fireflies are staggered by index, so they both arrive and pop one after another.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Firefly Fuse — fireflies arc from the caster onto enemies near the aim point,
 * cling to them for a fuse, then pop one after another, damaging enemies nearby.
 *
 * Config params:
 *   mainVisual          item-id used as the firefly visual
 *   school              ISS school for the pop damage
 *   range               how far the spell searches for an aim point
 *   radius              radius around the aim point in which enemies are picked
 *   fireflies           number of fireflies spawned per cast (1 - 20)
 *   fuseTicks           ticks a firefly clings before popping
 *   popGapTicks         extra ticks between successive pops
 *   popDamage           damage dealt by each pop
 *   popRadius           radius of each pop
 */
public class FireflyFuseSpellTemplate implements SpellMakerTemplate {

    @Override public String id()                   { return "firefly_fuse"; }
    @Override public TemplateCategory category()   { return TemplateCategory.EXPLOSIVES; }
    @Override public String displayName()          { return "Firefly Fuse"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam    ("mainVisual",     "minecraft:glowstone_dust",    "Firefly Visual"),
            ParamDef.schoolParam  ("school",        "irons_spellbooks:fire",       "School"),
            ParamDef.floatParam   ("range",         24.0f,                         "Range"),
            ParamDef.floatParam   ("radius",        8.0f,                          "Radius"),
            ParamDef.intParam     ("fireflies",     8,                            "Fireflies"),
            ParamDef.intParam     ("fuseTicks",     50,                           "Fuse After Landing (ticks)"),
            ParamDef.intParam     ("popGapTicks",   4,                            "Ticks Between Pops"),
            ParamDef.floatParam   ("popDamage",     5.0f,                         "Pop Damage"),
            ParamDef.floatParam   ("popRadius",     2.0f,                         "Pop Radius")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:glow"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        float range    = p.getFloat("range", 24.0f);
        float radius   = p.getFloat("radius", 8.0f);
        Vec3 enter = DrawnSpellUtil.enemyAimPoint(level, caster, range);
        List<LivingEntity> enemies = new ArrayList<>(DrawnSpellUtil.enemiesNear(level, caster, enter, radius));
        // With no enemies near the aim point the cast does nothing, and no props are spawned.
        if (enemies.isEmpty()) return;

        // sort nearest first so fireflies are handed out to the closest targets first
        enemies.sort(Comparator.comparingDouble(e -> e.m_20280_(caster)));

        // Firefly count is clamped to 1..20, and fuse and pop gap are each kept at least 1 tick.
        int count    = Math.max(1, Math.min(20, p.getInt("fireflies", 8)));
        int fuse     = Math.max(1, p.getInt("fuseTicks", 50));
        int popGap   = Math.max(1, p.getInt("popGapTicks", 4));
        Vec3 origin  = SpellMakerUtil.castOrigin(caster);
        String school = p.getString("school", "irons_spellbooks:fire");

        for (int i = 0; i < count; i++) {
            // Targets are handed out round-robin over the nearest-first list. With 8 fireflies and
            // 3 enemies the targets are 0,1,2,0,1,2,0,1, so the nearest two enemies get three
            // fireflies each.
            LivingEntity target = enemies.get(i % enemies.size());
            // Later fireflies take 3 ticks longer to arrive per index.
            int riseTicks  = 10 + i * 3;
            // Each firefly's pop tick is its rise time plus the fuse plus index·popGap. With fuse
            // 50 and popGap 4, fireflies 0, 1 and 2 pop at 60, 67 and 74, so successive pops fall
            // 3 + popGap ticks apart.
            int totalTicks = riseTicks + fuse + i * popGap;

            SpellVisualProp glow = SpellVisualProp.spawn(level, origin, p,
                    "mainVisual", "minecraft:glowstone_dust", totalTicks + 10);

            // random local offset so fireflies don't clump on the same point
            Vec3 localOff = new Vec3(
                (level.f_46441_.m_188500_() - 0.5) * target.m_20205_(),
                target.m_20206_() * (0.3 + level.f_46441_.m_188500_() * 0.6),
                (level.f_46441_.m_188500_() - 0.5) * target.m_20205_());

            // One task is scheduled per tick from 0 through totalTicks, each with delay t. Each
            // task recomputes the anchor from the target's current position, so the firefly
            // follows a moving target.
            for (int t = 0; t <= totalTicks; t++) {
                final int tick = t;
                DelayedTaskScheduler.schedule(() -> {
                    // Each task does nothing once the glow prop's m_6084_() check fails.
                    if (!glow.m_6084_()) return;
                    Vec3 anchor = target.m_20182_().m_82549_(localOff);
                    if (tick < riseTicks) {
                        // Using tick + 1 means the last rise tick reaches frac 1.0 and lands
                        // exactly on the anchor. The sin(frac·π)·1.5 lift adds an arc peaking 1.5
                        // blocks up at frac 0.5 and returning to 0 at both ends.
                        double frac = (tick + 1) / (double) riseTicks;
                        Vec3 pos = origin.m_165921_(anchor, frac)
                                .m_82520_(0, Math.sin(frac * Math.PI) * 1.5, 0);
                        glow.place(pos, anchor.m_82546_(origin));
                    } else {
                        glow.place(anchor, anchor.m_82546_(target.m_20182_()));
                        // flicker: sparse particles while hovering
                        int remaining = totalTicks - tick;
                        // The modulus divisor shrinks as remaining drops, so the flicker gets
                        // denser toward the pop. For example, remaining 44 gives divisor 12 and
                        // emits nothing, while remaining 6 gives divisor 2 and emits.
                        if (remaining % Math.max(2, remaining / 4 + 1) == 0) {
                            SpellParticles.send(level, ParticleTypes.f_175827_,
                                anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, 1, 0.05, 0.05, 0.05, 0);
                        }
                    }
                    // Only the final tick removes the prop and triggers the pop damage, particles
                    // and sound.
                    if (tick == totalTicks) {
                        glow.m_146870_();
                        Vec3 popAt = target.m_6084_()
                                ? target.m_20182_().m_82549_(localOff) : anchor;
                        // Every enemy within popRadius of the pop point is hit, not only this
                        // firefly's target; popRadius and popDamage are read at pop time.
                        for (LivingEntity en : DrawnSpellUtil.enemiesNear(level, caster, popAt, p.getFloat("popRadius", 2.0f))) {
                            en.f_19802_ = 0;
                            SpellMakerUtil.applyDamage(level, caster, caster, en, p.getFloat("popDamage", 5.0f), school, p);
                        }
                        SpellParticles.send(level, ParticleTypes.f_123744_,
                            popAt.f_82479_, popAt.f_82480_, popAt.f_82481_, 8, 0.2, 0.2, 0.2, 0.05);
                        SpellParticles.send(level, ParticleTypes.f_123747_,
                            popAt.f_82479_, popAt.f_82480_, popAt.f_82481_, 1, 0, 0, 0, 0);
                        SpellMakerUtil.playSoundId(level, popAt,
                            "minecraft:entity.firework_rocket.blast", 0.8f, 1.4f);
                    }
                }, t);
            }
        }
    }
}
