/*
 * Traces a line from the caster's eye toward its look point and picks the closest creature on it.
 * A card prop then flies to that creature's middle, or to the line's end on a miss. On arrival,
 * resolve draws a random index 0..3. The index names the suit shown to a Player caster and selects
 * the effect: damage along a line, damage plus healing, reduced damage on nearby enemies, or
 * boosted damage with a push and a mob effect. The target captured in cast is reused on arrival,
 * so the Hearts and Clubs branches only show the message and play the sound when the card hit
 * nothing.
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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Throws a card that, on arrival, draws one of four equally likely outcomes
 * (pierce a line, steal health, shatter on a radius, or heavy knockback),
 * named after the suit it drew.
 */
public class CardDrawSpellTemplate implements SpellMakerTemplate {

    /**
     * Indexed by the draw in resolve; the order must match switch cases 0, 1, 2 and default.
     */
    private static final String[] SUITS = {"Spades", "Hearts", "Diamonds", "Clubs"};

    @Override public String id() { return "card_draw"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANCE; }
    @Override public String displayName() { return "Card Draw"; }

    @Override
    public List<ParamDef> params() {
        // Each suit-specific value is read only inside its own branch of resolve.
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:paper", "Card Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 28f, "Range"),
                ParamDef.floatParam("damage", 8f, "Base Damage"),
                ParamDef.floatParam("pierceLength", 12f, "Spades: Pierce Length Behind the Target"),
                ParamDef.floatParam("lifestealPercent", 50f, "Hearts: Damage Returned as Health (%)"),
                ParamDef.floatParam("shardRadius", 5f, "Diamonds: Shard Radius"),
                ParamDef.floatParam("clubKnockback", 2f, "Clubs: Knockback")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchanted_hit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 eye = caster.m_146892_();
        Vec3 end = DrawnSpellUtil.lookPoint(level, caster, values.getFloat("range", 28f));
        // Among creatures within 0.6 of the line, the one with the smallest m_20280_ to the caster
        // wins; an empty result gives null.
        LivingEntity target = SpellFx.line(level, caster, eye, end, 0.6).stream()
                .min(Comparator.comparingDouble(t -> t.m_20280_(caster))).orElse(null);
        // Aims at half the target's m_20206_ above its m_20182_, or at the line end when there is
        // no target.
        Vec3 hit = target != null ? target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0) : end;

        SpellVisualProp card = SpellVisualProp.spawn(level, SpellMakerUtil.castOrigin(caster), values, "mainVisual", "minecraft:paper", 40);
        // One travel step per 1.8 blocks of eye-to-hit distance, at least 2: a 20-block throw
        // gives (int)(20/1.8) = 11 steps.
        int steps = Math.max(2, (int) (eye.m_82554_(hit) / 1.8));
        // Each step leaves one particle; the arrival callback gets the unit direction from eye to
        // hit, fixed at cast time, for the Spades line and the Clubs push.
        SpellFx.travel(level, card, SpellMakerUtil.castOrigin(caster), hit, steps,
                (pos, i) -> SpellParticles.send(level, ParticleTypes.f_123808_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0),
                pos -> resolve(level, caster, values, target, pos, hit.m_82546_(eye).m_82541_()));
    }

    private void resolve(ServerLevel level, LivingEntity caster, ParamValues values,
                         LivingEntity target, Vec3 pos, Vec3 forward) {
        // m_188503_(4) yields 0 to 3 with equal chance, so each suit has a one-in-four draw, and
        // the default branch handles 3.
        int card = level.f_46441_.m_188503_(4);
        if (caster instanceof Player player) {
            // The suit message goes only to Player casters.
            player.m_5661_(Component.m_237113_("Drew " + SUITS[card]), true);
        }
        float damage = values.getFloat("damage", 8f);
        String school = values.getString("school", "irons_spellbooks:ender");
        switch (card) {
            case 0 -> { // Spades - pierce: hits every mob along a line through and beyond the target.
                // The pierce extends pierceLength blocks past the arrival point along forward.
                Vec3 end = pos.m_82549_(forward.m_82490_(values.getFloat("pierceLength", 12f)));
                SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123797_, pos, end, 14);
                // The line starts one block back from pos, so a creature at the arrival point is
                // also caught; each creature returned takes the full base damage.
                for (LivingEntity other : SpellFx.line(level, caster, pos.m_82546_(forward), end, 0.7)) {
                    SpellMakerUtil.applyDamage(level, caster, caster, other, damage, school, values);
                }
            }
            case 1 -> { // Hearts - lifesteal.
                if (target != null) {
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                    // Healing is a share of the base damage, not of the damage actually dealt: 8
                    // damage at 50% heals 4.
                    caster.m_5634_(damage * values.getFloat("lifestealPercent", 50f) / 100f);
                    SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123750_, pos, caster.m_146892_(), 6);
                }
            }
            case 2 -> { // Diamonds - shatter into a smaller splash on nearby enemies.
                // Every enemy within shardRadius takes 70% of base, 5.6 at the default 8, and gets
                // its own particle line.
                for (LivingEntity other : DrawnSpellUtil.enemiesNear(level, caster, pos, values.getFloat("shardRadius", 5f))) {
                    SpellMakerUtil.applyDamage(level, caster, caster, other, damage * 0.7f, school, values);
                    SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123810_, pos, other.m_20182_().m_82520_(0.0, other.m_20206_() * 0.5, 0.0), 5);
                }
            }
            default -> { // Clubs - heavy knockback plus a slowing effect.
                if (target != null) {
                    // Clubs deals 120% of base, 9.6 at the default 8.
                    SpellMakerUtil.applyDamage(level, caster, caster, target, damage * 1.2f, school, values);
                    float knockback = values.getFloat("clubKnockback", 2f);
                    // The horizontal push is forward's x and z times clubKnockback, with a fixed
                    // vertical 0.4; f_19864_ is then set, and a 60-tick effect at amplifier 2
                    // follows.
                    target.m_5997_(forward.f_82479_ * knockback, 0.4, forward.f_82481_ * knockback);
                    target.f_19864_ = true;
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                }
            }
        }
        // Plays for every suit, including draws that had no target.
        SpellMakerUtil.playSoundId(level, pos, "minecraft:item.book.page_turn", 1.2f, 1.4f);
    }
}
