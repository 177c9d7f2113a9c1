/*
 * Casts a chance spell. A coin prop rises in a short arc, and when the arc finishes land() rolls
 * heads or tails. Heads damages the enemy closest to the aimed point, within six blocks, and draws
 * a falling particle line onto it. Tails sets off an area blast at the aimed point. A casting
 * player sees the result as text, and a bound spell can take over the whole cast.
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Coin Flip: a coin arcs upward, then lands heads (a strike onto the
 * nearest enemy) or tails (a blast centered on the aimed point).
 */
public class CoinFlipSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "coin_flip"; }

    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }

    @Override public String displayName() { return "Coin Flip"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:gold_nugget", "Coin Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:holy", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("headsChance", 50f, "Heads Chance (%)"),
                ParamDef.floatParam("headsDamage", 20f, "Heads: Single-Target Damage"),
                ParamDef.floatParam("tailsDamage", 6f, "Tails: Area Damage"),
                ParamDef.floatParam("tailsRadius", 5f, "Tails: Area Radius")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:wax_on"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A bound spell replaces the entire coin sequence, including the prop and sound.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        Vec3 origin = SpellMakerUtil.castOrigin(caster).m_82520_(0, 0.3, 0);
        SpellVisualProp coin = SpellVisualProp.spawn(level, origin, p, "mainVisual",
                "minecraft:gold_nugget", 30);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:entity.experience_orb.pickup", 1.0f, 1.6f);
        // The coin flies a short arc, then the flip resolves on landing.
        SpellFx.arc(level, coin, origin, origin.m_82520_(0, 0.2, 0), 16, 2.5,
                (pos, i) -> SpellParticles.send(level, ParticleTypes.f_175828_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0),
                pos -> land(level, caster, p));
    }

    /**
     * Called once, from the arc's landing callback, so the roll happens when the coin lands rather
     * than when it is thrown.
     */
    private void land(ServerLevel level, LivingEntity caster, ParamValues p) {
        // A float in [0,1) is scaled to [0,100) and compared with headsChance: 50 gives an even
        // split, 0 never lands heads, and 100 or more always does.
        boolean heads = level.f_46441_.m_188501_() * 100.0f < p.getFloat("headsChance", 50f);
        // Only players get the text; the true flag shows it on the action bar instead of in chat.
        if (caster instanceof Player player) {
            player.m_5661_(Component.m_237113_(heads ? "HEADS" : "TAILS"), true);
        }

        // The aim point is resolved at landing, so it follows where the caster aims at that
        // moment, not at the throw.
        Vec3 target = DrawnSpellUtil.enemyAimPoint(level, caster, p.getFloat("range", 24f));
        String school = p.getString("school", "irons_spellbooks:holy");
        if (heads) {
            // A particle strike lands on the nearest enemy to the aim point.
            LivingEntity victim = DrawnSpellUtil.enemiesNear(level, caster, target, 6.0).stream()
                    .min(Comparator.comparingDouble(e -> e.m_20238_(target)))
                    .orElse(null);
            // Enemies within 6 blocks of target are compared by squared distance. If none are in
            // reach, heads does nothing: no damage, particles or sound.
            if (victim != null) {
                SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        p.getFloat("headsDamage", 20f), school, p);
                // The strike line runs from 8 blocks above the top of the victim's bounding box
                // down to that top, in 16 steps.
                Vec3 top = victim.m_20182_().m_82520_(0, victim.m_20206_(), 0);
                SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123810_,
                        top.m_82520_(0, 8, 0), top, 16);
                SpellMakerUtil.playSoundId(level, top, "minecraft:item.trident.thunder", 1.0f, 1.2f);
            }
        } else {
            // Tails needs no enemy: the blast is centered on the target point even when nothing
            // stands near it.
            SpellFx.explode(level, caster, p, target, p.getFloat("tailsRadius", 5f),
                    p.getFloat("tailsDamage", 6f), school, 0.3);
        }
    }
}
