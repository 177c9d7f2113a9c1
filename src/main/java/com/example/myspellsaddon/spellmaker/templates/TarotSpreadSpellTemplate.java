/*
 * Casts a three-card spell. At cast time it picks an aimed ground spot, spawns three card props in
 * a row above the caster, draws three random arcana indexes, and schedules one delayed task per
 * card. Each task plays page-turn feedback at its card and calls apply. apply gathers enemies
 * around the shared spot at that moment and runs the effect chosen by the card's index. The draws
 * are independent, so the same arcana can come up more than once, and a Player caster sees the
 * drawn names before any card lands.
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
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Tarot Spread: three cards are shown above you and each one, landing in sequence, triggers a different effect. */
public class TarotSpreadSpellTemplate implements SpellMakerTemplate {

    /**
     * Order matters: apply's switch maps index 0 to The Tower, 1 to Death, 2 to The Moon, 3 to The
     * Sun, 4 to The Star and any other index, here 5, to The Hanged Man, so any change to this
     * list's order or length must be matched there.
     */
    private static final String[] ARCANA = {
            "The Tower", "Death", "The Moon", "The Sun", "The Star", "The Hanged Man"
    };

    @Override
    public String id() {
        return "tarot_spread";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.CHANCE;
    }

    @Override
    public String displayName() {
        return "Tarot Spread";
    }

    @Override
    public List<ParamDef> params() {
        // The List.of result is fixed-size, so it is copied into an ArrayList before the dot,
        // particle-slot and spell-only parameter groups are appended after these eight template
        // parameters.
        List<ParamDef> p = new ArrayList<>(java.util.List.of(
                ParamDef.itemParam("mainVisual", "minecraft:paper", "Card Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.floatParam("range", 24f, "Range"),
                ParamDef.floatParam("radius", 6f, "Radius Around the Aimed Spot"),
                ParamDef.floatParam("damage", 6f, "Base Damage per Card"),
                ParamDef.intParam("cardDelayTicks", 15, "Ticks Between Cards"),
                ParamDef.floatParam("deathThreshold", 20f, "Death: Execute Below This Health (%)"),
                ParamDef.floatParam("deathMaxHealth", 100f, "Death: Max Health That Can Be Executed")
        ));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:enchant"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When the bound-spell override reports true, the cast ends here and no cards are drawn.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The target spot is fixed once here, and all three cards resolve around it even if the
        // caster moves, but enemies are looked up again for each card.
        Vec3 spot = DrawnSpellUtil.enemyGroundPoint(level, caster, params.getFloat("range", 24f));
        // This is a horizontal vector perpendicular to the caster's flat forward, used to spread
        // the cards sideways.
        Vec3 right = new Vec3(-SpellFx.flatForward(caster).f_82481_, 0, SpellFx.flatForward(caster).f_82479_);
        // The delay is clamped to at least 1 so the cards never land on the same tick; with the
        // default 15 they land at ticks 15, 30 and 45.
        int gap = Math.max(1, params.getInt("cardDelayTicks", 15));

        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Cards sit 3 above the caster, offset (i - 1) * 1.2 along right, that is -1.2, 0 and
            // 1.2, giving a left, middle and right card.
            Vec3 beamTarget = caster.m_20182_().m_82520_(0, 3, 0).m_82549_(right.m_82490_((i - 1) * 1.2));
            SpellVisualProp.spawn(level, beamTarget, params,
                    "mainVisual", "minecraft:paper", gap * 3 + 20);
            // This is a value from 0 to ARCANA.length - 1, used both as the name shown to the
            // player and as the index passed to apply.
            int kind = level.f_46441_.m_188503_(ARCANA.length);
            drawn.add(ARCANA[kind]);
            // Card i resolves after gap * (i + 1) ticks, and the lambda captures this card's own
            // beamTarget and kind.
            DelayedTaskScheduler.schedule(() -> {
                SpellParticles.send(level, ParticleTypes.f_123809_,
                        beamTarget.f_82479_, beamTarget.f_82480_, beamTarget.f_82481_, 20, 0.3, 0.3, 0.3, 0.5);
                SpellMakerUtil.playSoundId(level, beamTarget, "minecraft:item.book.page_turn", 1.2f, 0.8f);
                apply(level, caster, params, spot, kind);
            }, gap * (i + 1));
        }
        if (caster instanceof Player player) {
            // Names are joined with "  |  ", for example "Death  |  The Sun  |  Death", and are
            // shown at cast time.
            player.m_5661_(Component.m_237113_(String.join("  |  ", drawn)), true);
        }
    }

    /**
     * card is an ARCANA index, and targets are recomputed on every call, so enemies that entered
     * or left the radius since the cast are counted as they stand now.
     */
    private void apply(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 spot, int card) {
        List<LivingEntity> targets = DrawnSpellUtil.enemiesNear(level, caster, spot, p.getFloat("radius", 6f));
        String school = p.getString("school", "irons_spellbooks:eldritch");
        float damage = p.getFloat("damage", 6f);
        switch (card) {
            case 0 -> { // The Tower - lightning on every target plus a heavier hit
                for (LivingEntity t : targets) {
                    LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                    // If m_20615_ gives null, that target gets no bolt but still takes the damage
                    // below.
                    if (bolt != null) {
                        bolt.m_6027_(t.m_20185_(), t.m_20186_(), t.m_20189_());
                        bolt.m_20874_(true);
                        level.m_7967_(bolt);
                    }
                    t.f_19802_ = 0;
                    // Tower damage is 1.5 times the base, 9 with the default 6.
                    SpellMakerUtil.applyDamage(level, caster, caster, t, damage * 1.5f, school, p);
                }
            }
            case 1 -> { // Death - execute targets below a health threshold
                // The percent becomes a fraction, so the default 20 becomes 0.2.
                float threshold = p.getFloat("deathThreshold", 20f) / 100f;
                float maxHp = p.getFloat("deathMaxHealth", 100f);
                for (LivingEntity t : targets) {
                    t.f_19802_ = 0;
                    // Both limits must hold: with the defaults, a target at 8 of 40 max health is
                    // executed (8 <= 40 * 0.2 and 40 <= 100), while one at 8 of 200 max health is
                    // not, because its max exceeds deathMaxHealth.
                    if (t.m_21223_() <= t.m_21233_() * threshold && t.m_21233_() <= maxHp) {
                        // The execute hit is current health plus m_6103_() plus 1, and it uses the
                        // overload taking false, 0, 0 rather than the params.
                        SpellMakerUtil.applyDamage(level, caster, caster, t,
                                t.m_21223_() + t.m_6103_() + 1f, school, false, 0, 0);
                        SpellParticles.send(level, ParticleTypes.f_123746_,
                                t.m_20185_(), t.m_20186_() + 1, t.m_20189_(), 15, 0.3, 0.5, 0.3, 0.05);
                    } else {
                        // Targets that fail the test take 1.3 times base damage, 7.8 with the
                        // default 6.
                        SpellMakerUtil.applyDamage(level, caster, caster, t, damage * 1.3f, school, p);
                    }
                }
            }
            case 2 -> { // The Moon - damages, then blinds and weakens
                for (LivingEntity t : targets) {
                    t.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
                    // Two effects follow the damage: one for 80 ticks at amplifier 0, then one for
                    // 120 ticks at amplifier 1.
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));
                }
            }
            case 3 -> { // The Sun - damages and sets targets on fire
                for (LivingEntity t : targets) {
                    t.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
                    t.m_20254_(6);
                }
                // The burst is centred one above the spot rather than on targets, so it plays even
                // when no enemy was found.
                SpellParticles.send(level, ParticleTypes.f_123744_,
                        spot.f_82479_, spot.f_82480_ + 1, spot.f_82481_, 40, 2.0, 1.0, 2.0, 0.05);
            }
            case 4 -> { // The Star - rains lesser strikes across the field
                // There are up to six strikes, each on a randomly picked target, so one enemy can
                // be struck several times and others not at all; an empty list ends the loop
                // before targets.get is reached.
                for (int i = 0; i < 6 && !targets.isEmpty(); i++) {
                    LivingEntity t = targets.get(level.f_46441_.m_188503_(targets.size()));
                    Vec3 top = t.m_20182_().m_82520_(0, t.m_20206_(), 0);
                    // Each strike draws a 10-point particle line from 7 above the target's top
                    // down to it.
                    SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_123810_,
                            top.m_82520_(0, 7, 0), top, 10);
                    t.f_19802_ = 0;
                    // Each strike deals 0.6 times base, 3.6 with the default 6, or up to 21.6 if
                    // all six strikes pick the same target.
                    SpellMakerUtil.applyDamage(level, caster, caster, t, damage * 0.6f, school, p);
                }
            }
            default -> { // The Hanged Man - suspends everything, then drops them
                for (LivingEntity t : targets) {
                    // The effect lasts 30 ticks, and the drop below is scheduled for 32, just
                    // after it ends and 32 ticks after this card resolves.
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30, 3));
                    DelayedTaskScheduler.schedule(() -> {
                        // Targets whose m_6084_() is false by then are skipped.
                        if (!t.m_6084_()) return;
                        t.m_5997_(0, -1.5, 0);
                        t.f_19864_ = true;
                        t.f_19802_ = 0;
                        SpellMakerUtil.applyDamage(level, caster, caster, t, damage, school, p);
                    }, 32);
                }
            }
        }
    }
}
