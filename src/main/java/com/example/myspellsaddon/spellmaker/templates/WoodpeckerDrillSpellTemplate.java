/*
 * Picks the nearest entity along the caster's look line, flies a visual prop to it, and then
 * schedules pecks that each damage the target and set a growing negative armor modifier under one
 * fixed UUID. Pecks start only when the approach arc's completion callback runs. After the last
 * peck the prop arcs away, and a delayed task removes the modifier. CURRENT_CAST holds a token per
 * target so that a newer barrage on the same target cancels an older barrage's cleanup.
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Woodpecker Drill (TARGET_REQUIRED): a rapid peck barrage. A woodpecker
 *  flies in from the cast origin and pecks the target repeatedly, each peck
 *  raising the armor shred by armorPerPeck; the shred is removed shredTicks
 *  after the final peck. */
public class WoodpeckerDrillSpellTemplate implements SpellMakerTemplate {
    /**
     * Every barrage uses this one modifier id, so each peck replaces the previous shred instead of
     * stacking on it.
     */
    private static final UUID SHRED_ID = UUID.fromString("5c2e8f1a-7b3d-4e6f-9a1c-2d4b6e8f0a13");
    /** Latest final peck per target, so only that barrage's cleanup removes the shred. */
    private static final Map<LivingEntity, Object> CURRENT_CAST = new WeakHashMap<>();

    @Override public String id() { return "woodpecker_drill"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Woodpecker Drill"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:feather", "Woodpecker Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("range", 28.0F, "Range"),
                ParamDef.intParam("pecks", 16, "Pecks"),
                ParamDef.intParam("peckGapTicks", 3, "Ticks Between Pecks"),
                ParamDef.floatParam("peckDamage", 1.0F, "Damage per Peck"),
                ParamDef.floatParam("armorPerPeck", 1.0F, "Armor Removed per Peck"),
                ParamDef.intParam("shredTicks", 200, "Armor Shred Duration (ticks)")
        ));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) {
            return;
        }
        // Candidates come from SpellFx.line between the eye position and the look point at range.
        // The one with the smallest m_20280_ from the caster is chosen; with no candidate, nothing
        // is spawned.
        LivingEntity target = SpellFx.line(level, caster, caster.m_146892_(),
                        DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 28.0F)), 0.8)
                .stream()
                .min(Comparator.comparingDouble(caster::m_20280_)).orElse(null);
        if (target == null) {
            return;
        }
        int pecks = Math.max(1, params.getInt("pecks", 16));
        int gap = Math.max(1, params.getInt("peckGapTicks", 3));
        Vec3 from = SpellMakerUtil.castOrigin(caster);
        // The prop's lifetime covers the whole barrage plus 40 ticks: 16 pecks with a 3-tick gap
        // give 48 + 40 = 88 ticks.
        SpellVisualProp prop = SpellVisualProp.spawn(level, from, params, "mainVisual", "minecraft:feather", pecks * gap + 40);
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20206_() + 0.2, 0.0);
        SpellFx.arc(level, null, from, targetPos, 10, 1.5,
                (point, i) -> prop.place(point, targetPos.m_82546_(from)),
                p -> {
                    // Pecks are scheduled only when the arc finishes, at offsets 0, gap, 2·gap and
                    // so on. n is 1-based, so the last task receives n == pecks.
                    for (int i = 0; i < pecks; i++) {
                        int n = i + 1;
                        DelayedTaskScheduler.schedule(
                                () -> peck(level, caster, params, target, prop, n, pecks), i * gap);
                    }
                });
    }

    private void peck(ServerLevel level, LivingEntity caster, ParamValues params,
                      LivingEntity target, SpellVisualProp prop, int n, int total) {
        // When the m_6084_ check fails, the prop is removed and the peck does nothing else; any
        // later pecks take the same branch.
        if (!target.m_6084_()) {
            prop.m_146870_();
            return;
        }
        // The height alternates by 0.15 between odd and even pecks.
        Vec3 pos = target.m_20182_().m_82520_(0.0, target.m_20206_() + 0.15 + (n % 2) * 0.15, 0.0);
        prop.place(pos, Vec3.m_82498_(40.0F, target.m_146908_()));
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            // Removing the old modifier before adding the new one leaves a single modifier worth
            // -n·armorPerPeck. With the defaults, the shred grows by 1 per peck and reaches -16 on
            // the 16th peck.
            armor.m_22120_(SHRED_ID);
            armor.m_22118_(new AttributeModifier(SHRED_ID, "Woodpecker shred",
                    -n * params.getFloat("armorPerPeck", 1.0F), AttributeModifier.Operation.ADDITION));
        }
        target.f_19802_ = 0;
        SpellMakerUtil.applyDamage(level, caster, caster, target,
                params.getFloat("peckDamage", 1.0F),
                params.getString("school", "irons_spellbooks:nature"), params);
        SpellParticles.send(level, net.minecraft.core.particles.ParticleTypes.f_123797_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 3, 0.1, 0.1, 0.1, 0.1);
        SpellMakerUtil.playSoundId(level, pos, "minecraft:block.wood.hit", 0.8F, 1.6F);
        if (n == total) {
            // final peck: drill away, shred fades after shredTicks
            SpellFx.arc(level, prop, pos, pos.m_82520_(3.0, 4.0, 3.0), 10, 1.0, null, null);
            // Example: barrage A ends at tick 0 and barrage B on the same target at tick 50. A's
            // cleanup at tick 200 finds B's token and returns, while B's cleanup at tick 250
            // removes the shred.
            Object token = new Object();
            CURRENT_CAST.put(target, token);
            DelayedTaskScheduler.schedule(() -> {
                if (CURRENT_CAST.get(target) != token) return;
                AttributeInstance a = target.m_21051_(Attributes.f_22284_);
                if (a != null) {
                    a.m_22120_(SHRED_ID);
                }
            }, Math.max(1, params.getInt("shredTicks", 200)));
        }
    }
}
