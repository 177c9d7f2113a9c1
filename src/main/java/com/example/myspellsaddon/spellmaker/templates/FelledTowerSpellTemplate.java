/*
 * Builds a column of stacked visual props in front of the caster, then animates it toppling along
 * the caster's flat forward direction one tick at a time through self-rescheduling calls to
 * topple. Each step lays out every segment on a quarter-circle pivoting about the base and damages
 * entities crossed by the upper part of the falling tower. The props list, the base, the forward
 * vector and a shared set of already-hit entity ids are carried unchanged from call to call. When
 * the fall completes, land deals the crush damage along the flat tower and schedules the props'
 * removal.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The caster's conjured tower topples forward — a column of prop segments rotating
 * from vertical to flat across the ground, crushing everything along the way.
 */
public class FelledTowerSpellTemplate implements SpellMakerTemplate {

    @Override public String id()                { return "felled_tower"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName()        { return "Felled Tower"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam     ("mainVisual",   "minecraft:stone_bricks",       "Tower Segment Visual"),
                ParamDef.particleParam ("particle",     "minecraft:cloud",              "Impact Particle"),
                ParamDef.schoolParam   ("school",       "irons_spellbooks:evocation",   "School"),
                ParamDef.intParam      ("height",       12,                             "Tower Height (segments)"),
                ParamDef.intParam      ("fallTicks",    25,                             "Fall Time (ticks)"),
                ParamDef.floatParam    ("width",        1.8f,                           "Crush Width"),
                ParamDef.floatParam    ("damage",       14.0f,                          "Crush Damage"),
                ParamDef.floatParam    ("sweepDamage",  5.0f,                           "Damage to Things Hit While Falling")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 forward = SpellFx.flatForward(caster);
        Vec3 base = SpellMakerUtil.groundSnap(level, caster, caster.m_20182_().m_82549_(forward.m_82490_(1.5)));
        // Height is clamped to 3..30 segments and fallTicks to at least 5, so the divisor in
        // topple's progress fraction is always positive.
        int height = Math.max(3, Math.min(30, p.getInt("height", 12)));
        int fallTicks = Math.max(5, p.getInt("fallTicks", 25));

        List<SpellVisualProp> props = new ArrayList<>();
        // Segment i is centred at i + 0.5 blocks above the snapped base, which is the same lay
        // distance topple uses, so the first topple call at angle 0 leaves the column where it
        // spawned.
        for (int i = 0; i < height; i++) {
            props.add(SpellVisualProp.spawn(level, base.m_82520_(0, i + 0.5, 0), p,
                    "mainVisual", "minecraft:stone_bricks", fallTicks + 40));
        }
        SpellMakerUtil.playSoundId(level, base, "minecraft:block.stone.place", 1.5f, 0.6f);
        SpellMakerUtil.playSoundId(level, base, "minecraft:block.wood.break", 1.5f, 0.5f);

        // Starts the fall at tick 0 with an empty hit set; every later step reuses this same set.
        topple(level, caster, p, props, base, forward, new HashSet<>(), 0, fallTicks);
    }

    /**
     * Runs once per tick from 0 to fallTicks inclusive; it recurses through the scheduler with a
     * 1-tick delay until the last step hands off to land.
     */
    private void topple(ServerLevel level, LivingEntity caster, ParamValues p,
                        List<SpellVisualProp> props, Vec3 base, Vec3 forward,
                        Set<UUID> hit, int tick, int fallTicks) {
        // Progress t runs 0..1, and squaring it makes the angle grow slowly and then faster. With
        // fallTicks 25, tick 10 gives t 0.4 and an angle of about 0.25 rad, while tick 20 gives t
        // 0.8 and about 1.0 rad.
        double t = Math.min(1.0, tick / (double) fallTicks);
        // quadratic fall — slow to start, accelerating
        double angle = (t * t) * (Math.PI / 2);
        String school = p.getString("school", "irons_spellbooks:evocation");

        // Each segment sits sin(angle)·lay ahead along forward and cos(angle)·lay up. At angle 1.0
        // rad the top segment (lay 11.5) sits about 9.7 ahead and 6.2 up.
        for (int i = 0; i < props.size(); i++) {
            double lay = i + 0.5;
            Vec3 at = base.m_82549_(forward.m_82490_(Math.sin(angle) * lay))
                    .m_82520_(0, Math.cos(angle) * lay, 0);
            props.get(i).place(at, forward);
        }

        // sweep entities along the falling silhouette
        Vec3 tip = base.m_82549_(forward.m_82490_(Math.sin(angle) * props.size()))
                .m_82520_(0, Math.cos(angle) * props.size(), 0);
        // The sweep only checks from 66% of the tower's length out to its tip, at radius 1.0, so
        // entities near the pivot are never swept.
        Vec3 mid = base.m_82549_(forward.m_82490_(Math.sin(angle) * props.size() * 0.66))
                .m_82520_(0, Math.cos(angle) * props.size() * 0.66, 0);
        for (LivingEntity e : SpellFx.line(level, caster, mid, tip, 1.0)) {
            // The shared set's add returns false for an entity already hit on an earlier tick, so
            // sweep damage lands at most once per entity over the whole fall.
            if (hit.add(e.m_20148_())) {
                e.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, e,
                        p.getFloat("sweepDamage", 5.0f), school, p);
            }
        }

        // On the final tick t is 1 and the angle is π/2, so the props have just been placed flat
        // before land runs.
        if (tick >= fallTicks) {
            land(level, caster, p, props, base, forward);
            return;
        }
        // Sound plays every sixth tick with pitch 0.5 + t, rising toward 1.5 as the tower nears
        // the ground.
        if (tick % 6 == 0) {
            SpellMakerUtil.playSoundId(level, base, "minecraft:block.wood.hit", 1.0f, 0.5f + (float)t);
        }
        DelayedTaskScheduler.schedule(
                () -> topple(level, caster, p, props, base, forward, hit, tick + 1, fallTicks), 1);
    }

    /**
     * Damages everything along the flat tower, sends the dust, plays the impact sounds and
     * schedules prop removal.
     */
    private void land(ServerLevel level, LivingEntity caster, ParamValues p,
                      List<SpellVisualProp> props, Vec3 base, Vec3 forward) {
        // The tip is a full height's length forward at ground level, matching the fully fallen
        // layout.
        Vec3 tip = base.m_82549_(forward.m_82490_(props.size()));
        String school = p.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellFx.particle(p, "particle", "minecraft:cloud", ParticleTypes.f_123796_);

        // The crush line ignores the hit set, so an entity swept during the fall takes this damage
        // too; width is floored at 0.5.
        for (LivingEntity victim : SpellFx.line(level, caster, base.m_82520_(0, 0.5, 0),
                tip.m_82520_(0, 0.5, 0), Math.max(0.5f, p.getFloat("width", 1.8f)))) {
            victim.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, victim, p.getFloat("damage", 14.0f), school, p);
            // Each crushed victim also gets a 60-tick, amplifier-3 MobEffects.f_19597_ effect,
            // with the caster as source.
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 3), caster);
        }

        // ground impact dust along the whole length
        for (int i = 0; i < props.size(); i += 2) {
            // Dust goes on every second segment, at offsets 0.5, 2.5, 4.5 and so on; a 12-segment
            // tower gets 6 bursts.
            Vec3 at = base.m_82549_(forward.m_82490_(i + 0.5));
            SpellMakerUtil.sendParticleBurst(level, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, p, particle);
        }
        SpellMakerUtil.playSoundId(level, base.m_165921_(tip, 0.5), "minecraft:entity.generic.explode", 1.5f, 0.6f);
        SpellMakerUtil.playSoundId(level, base.m_165921_(tip, 0.5), "minecraft:block.anvil.land", 1.2f, 0.5f);

        // Removal runs 30 ticks after landing; until then the props stay lying flat.
        DelayedTaskScheduler.schedule(() -> props.forEach(SpellVisualProp::m_146870_), 30);
    }
}
