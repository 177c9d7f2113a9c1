/*
 * Drops a blade prop onto the entity nearest the caster along the look line and damages it by how
 * large it is. cast traces from the caster's eyes to the look point within range, picks the
 * closest hit by squared distance, and scales base damage by the target's bounding volume relative
 * to 0.648 raised to sizeExponent, clamped between the min and max multipliers. The blade spawns 6
 * blocks above the target's head and SpellFx.travel carries it down to the head, and the travel
 * callback applies the damage and the effects. Damage, particle count, sound volume and pitch all
 * scale with that one multiplier.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Strikes the line-targeted entity with a falling blade,
 *  damage scaled by its bounding volume vs a player's. */
public class GiantSlayerSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "giant_slayer"; }
    @Override public TemplateCategory category() { return TemplateCategory.TARGET_REQUIRED; }
    @Override public String displayName() { return "Giant Slayer"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:netherite_sword", "Blade Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 32f, "Range"),
                ParamDef.floatParam("baseDamage", 8f, "Damage to a Player-Sized Target"),
                ParamDef.floatParam("sizeExponent", 0.8f, "How Strongly Size Scales Damage"),
                ParamDef.floatParam("maxMultiplier", 6f, "Max Size Multiplier"),
                ParamDef.floatParam("minMultiplier", 0.25f, "Min Size Multiplier")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 end = DrawnSpellUtil.lookPoint(level, caster, params.getFloat("range", 32f));
        // The line is 0.8 wide; picking the smallest squared distance to the caster selects the
        // first body in the way.
        LivingEntity target = SpellFx.line(level, caster, caster.m_146892_(), end, 0.8)
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
        if (target == null) return;

        // Width × width × height: a 1.4 × 2.9 box gives 5.684, ratio 8.77, to the 0.8 power about
        // 5.68, so defaults deal about 45 damage; a 0.3 × 0.3 box gives about 0.08, clamped up to
        // 0.25 for 2 damage. If the minimum exceeds the maximum, the minimum wins.
        double vol = target.m_20205_() * target.m_20205_() * target.m_20206_();
        // 0.648 = 0.6 x 0.6 x 1.8, a player's bounding volume
        double mult = Math.max(params.getFloat("minMultiplier", 0.25f),
                Math.min(params.getFloat("maxMultiplier", 6f),
                        Math.pow(vol / 0.648, params.getFloat("sizeExponent", 0.8f))));
        // Start point is 6 blocks above the top of the target's box; the end point is the top of
        // the box.
        Vec3 a = target.m_20182_().m_82520_(0, target.m_20206_() + 6.0f, 0);
        Vec3 b = target.m_20182_().m_82520_(0, target.m_20206_(), 0);

        SpellVisualProp blade = SpellVisualProp.spawn(level, a, params, "mainVisual",
                "minecraft:netherite_sword", 20);
        SpellFx.travel(level, blade, a, b, 5, null, hit -> {
            // The target can die while the blade is falling; damage is skipped then, but particles
            // and sound still play at the impact point.
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        (float) (params.getFloat("baseDamage", 8f) * mult),
                        params.getString("school", "irons_spellbooks:holy"), params);
            }
            // Particle count is truncated from 10 × mult, so 0.25 gives 2 and 6 gives 60.
            SpellParticles.send(level, ParticleTypes.f_123797_, hit.f_82479_, hit.f_82480_, hit.f_82481_,
                    (int) (10 * mult), 0.4, 0.4, 0.4, 0.3);
            // At the 6× cap, volume rises to 1.4 and pitch drops to 0.8.
            SpellMakerUtil.playSoundId(level, hit, "minecraft:item.trident.thunder", 0.5f + (float) mult * 0.15f,
                    1.4f - (float) mult * 0.1f);
        });
    }
}
