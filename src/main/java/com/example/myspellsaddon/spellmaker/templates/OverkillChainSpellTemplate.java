/*
 * Casts an instant chained strike. cast picks the entity nearest the caster along the look line,
 * then loops: it damages the current target with the carried amount and, if the target no longer
 * passes the survival check, passes the leftover damage, scaled by carryPercent, to the nearest
 * unstruck enemy within jumpRange of where the target stood. The loop ends when a target survives,
 * no new target is found, the carried amount falls to 0.5 or below, or after maxJumps+1 strikes.
 * The struck set keeps any entity from being hit twice in one cast.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A strike lands on the nearest foe you face — and any OVERKILL carries to the next. If the
 * blow finishes a foe with damage to spare, that excess leaps to the closest enemy nearby,
 * which can leap onward in turn.
 */
public class OverkillChainSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "overkill_chain"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Overkill Chain"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:wither_skeleton_skull", "Mark Visual"),
                ParamDef.particleParam("particle", "minecraft:damage_indicator", "Chain Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 28.0f, "Range"),
                ParamDef.floatParam("damage", 14.0f, "Strike Damage"),
                ParamDef.floatParam("carryPercent", 100f, "Overkill Carried to the Next Target (%)"),
                ParamDef.floatParam("jumpRange", 8.0f, "Jump Range"),
                ParamDef.intParam("maxJumps", 6, "Max Jumps")));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:damage_indicator"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 eye = caster.m_146892_();
        // Picks the closest, by m_20280_ to the caster, of the entities that SpellFx.line returns
        // along a 0.5-wide line to the look point. An empty line means the spell does nothing.
        LivingEntity target = SpellFx.line(level, caster, eye,
                        DrawnSpellUtil.lookPoint(level, caster, v.getFloat("range", 28.0f)), 0.5)
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(caster))).orElse(null);
        if (target == null) return;

        String school = v.getString("school", "irons_spellbooks:blood");
        ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:damage_indicator", ParticleTypes.f_123797_);
        float carried = v.getFloat("damage", 14.0f);
        // This is the fraction of overkill that is kept: 100 keeps all of it and 50 halves it.
        float keep = v.getFloat("carryPercent", 100f) / 100f;
        // maxJumps counts jumps after the first strike, so the loop runs at most maxJumps+1 times,
        // and a negative value clamps to 0, which allows only the first strike.
        int jumps = Math.max(0, v.getInt("maxJumps", 6));

        Set<LivingEntity> struck = new HashSet<>();
        Vec3 from = eye;
        for (int jump = 0; jump <= jumps; jump++) {
            // A carry of 0.5 or less stops the chain before the next strike, so tiny leftovers
            // never chase.
            if (target == null || carried <= 0.5f) break;
            struck.add(target);

            Vec3 mark = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            SpellMakerUtil.spawnParticleLine(level, particle, from, mark, 8);
            SpellVisualProp.spawn(level, mark.m_82520_(0.0, target.m_20206_() * 0.6, 0.0), v, "mainVisual",
                    "minecraft:wither_skeleton_skull", 12);

            // Record the foe's health plus absorption before the hit to work out the overkill.
            float poolBefore = target.m_21223_() + target.m_6103_();
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, carried, school, false, 0, 0);
            if (target.m_6084_() && target.m_21223_() > 0.0f) break;   // the foe survived — no overkill, so the chase ends here

            // Worked example: 14 damage on a foe with 10 health and 0 absorption leaves 4 over,
            // and at carryPercent 50 the next target receives 2. The max with 0 keeps the carry
            // from going negative.
            carried = Math.max(0f, carried - poolBefore) * keep;
            // The pitch rises by 0.1 per jump, starting at 0.8 on the first strike.
            SpellMakerUtil.playSoundId(level, mark, "minecraft:entity.player.attack.crit", 1.0f, 0.8f + jump * 0.1f);
            // The next particle line starts from this foe's mark instead of the caster's eye.
            from = mark;
            // The carried blow hunts the NEAREST living enemy near where that foe fell.
            target = DrawnSpellUtil.enemiesNear(level, caster, mark, v.getFloat("jumpRange", 8.0f)).stream()
                    .filter(e -> !struck.contains(e) && e.m_6084_())
                    .min(Comparator.comparingDouble(e -> e.m_20238_(mark))).orElse(null);
        }
    }
}
