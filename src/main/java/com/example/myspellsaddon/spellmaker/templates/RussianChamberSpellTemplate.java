/*
 * Keeps a per-caster revolver cylinder in a static map keyed by the caster's UUID, so chamber
 * position carries over from one cast to the next. Each cast reads whether the current chamber is
 * the live one, advances the chamber, and respins once the live round fires. It then traces a line
 * from the eye to the aim point and picks the entity on that line nearest the caster as the
 * target. A live chamber fires an explosion there, and a blank deals small direct damage with a
 * click sound.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellFx;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A tiny persistent revolver per caster: each cast advances one chamber, and
 * exactly one chamber per spin is LIVE. A live round detonates an explosion on
 * the aim point (or the nearest entity on the line); a blank just taps the
 * nearest entity on the line and clicks.
 */
public class RussianChamberSpellTemplate implements SpellMakerTemplate {

    /**
     * Two-slot state per caster: the entry is created on that caster's first cast and then mutated
     * in place by every later cast, so it is shared across all casts by that caster.
     */
    private static final Map<UUID, int[]> CYLINDERS = new HashMap<>();

    @Override
    public String id() {
        return "russian_chamber";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANCE;
    }

    @Override
    public String displayName() {
        return "Russian Chamber";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:fire_charge", "Muzzle Flash Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("range", 32f, "Range"),
                ParamDef.intParam("chambers", 6, "Chambers"),
                ParamDef.floatParam("emptyDamage", 3f, "Empty Chamber Damage"),
                ParamDef.floatParam("liveDamage", 40f, "Live Chamber Damage"),
                ParamDef.floatParam("liveRadius", 3f, "Live Chamber Blast Radius")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:smoke"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, the cylinder is not touched, so no chamber
        // is spent.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // At least two chambers are kept, so the random live index always has more than one slot
        // to choose from.
        int chambers = Math.max(2, params.getInt("chambers", 6));
        // state[0] = current chamber index, state[1] = index of the live chamber
        int[] state = CYLINDERS.computeIfAbsent(caster.m_20148_(),
                k -> new int[]{0, level.f_46441_.m_188503_(chambers)});
        // Chamber count is read fresh each cast, so a stored live index can be out of range after
        // the count shrinks. For example, live index 5 with chambers now 4 forces a respin here.
        if (state[1] >= chambers) { state[0] = 0; state[1] = level.f_46441_.m_188503_(chambers); }
        // Liveness is decided before advancing. currentChamber is the 1-based number shown to the
        // player.
        boolean live = state[0] == state[1];
        int currentChamber = state[0] + 1;
        state[0]++;
        // After the live round, or after running past the last chamber, the cylinder restarts at
        // index 0 with a new live slot. Example with 6 chambers and live index 2: casts one and
        // two click, cast three fires live, then it respins.
        if (live || state[0] >= chambers) { state[0] = 0; state[1] = level.f_46441_.m_188503_(chambers); }

        Vec3 eye = caster.m_146892_();
        Vec3 aim = DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 32f));
        SpellVisualProp.spawn(level, SpellMakerUtil.castOrigin(caster).m_82549_(caster.m_20154_().m_82490_(1.0)),
                params, "mainVisual", "minecraft:fire_charge", 4);

        var hitLine = SpellFx.line(level, caster, eye, aim, 0.5);
        // The nearest entity on the line is chosen by squared distance to the caster. With no
        // entity on the line, both branches fall back to the aim point.
        LivingEntity nearFirst = (LivingEntity) hitLine.stream().min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
        // Targets the middle of the entity's height instead of its feet.
        Vec3 hitPoint = nearFirst != null ? nearFirst.m_20182_().m_82520_(0, nearFirst.m_20206_() * 0.5, 0) : aim;

        String school = params.getString("school", "irons_spellbooks:fire");
        if (caster instanceof Player p) {
            // Example message on the third cast of six: "Chamber 3/6  - click".
            p.m_5661_(Component.m_237113_("Chamber " + currentChamber + "/" + chambers
                    + (live ? "  - LIVE ROUND!" : "  - click")), true);
        }
        if (live) {
            SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123744_, SpellMakerUtil.castOrigin(caster), hitPoint, 20);
            SpellFx.explode(level, caster, params, hitPoint,
                    params.getFloat("liveRadius", 3f), params.getFloat("liveDamage", 40f), school, 1.0);
        } else {
            // A blank draws a shorter particle trail than a live round (10 points against 20) and
            // damages only the nearest entity. It never damages anything at a bare aim point.
            SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123762_, SpellMakerUtil.castOrigin(caster), hitPoint, 10);
            if (nearFirst != null) {
                SpellMakerUtil.applyDamage(level, caster, caster, nearFirst,
                        params.getFloat("emptyDamage", 3f), school, params);
            }
            SpellMakerUtil.playSoundId(level, eye, "minecraft:block.lever.click", 1.0f, 1.6f);
        }
    }
}
