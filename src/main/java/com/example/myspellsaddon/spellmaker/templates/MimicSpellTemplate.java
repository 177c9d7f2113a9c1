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
 * Summons a fake TREASURE CHEST that isn't what it looks like: it lurks where it's
 * placed until an enemy comes within {@code reach}, then snaps open and
 * eats them — the trapped creature is swallowed, held (tracked in place), and slowly
 * "chewed" by damage until it's spat back out or the mimic times out. Built on
 * {@link com.example.myspellsaddon.entity.SpellVisualProp}.
 */
public class MimicSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "mimic"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Mimic"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:chest", "Mimic Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 16f, "Placement Range"),
                ParamDef.intParam("lifetimeTicks", 600, "Lifetime (ticks)"),
                ParamDef.floatParam("reach", 2.5f, "Chomp Reach"),
                ParamDef.intParam("chewTicks", 60, "Chew Duration (ticks)"),
                ParamDef.floatParam("chewDamage", 4f, "Chew Damage (every half second)"),
                ParamDef.floatParam("maxHealth", 200f,
                        "Can't Swallow Enemies With More Max Health Than This")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:damage_indicator"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 target = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 16f));
        int lifetime = Math.max(1, v.getInt("lifetimeTicks", 600));
        // The prop outlives the logical lifetime by 5 ticks, so it is still present when tick()
        // reaches the end and removes it itself.
        SpellVisualProp mimic = SpellVisualProp.spawn(level, target.m_82520_(0, 0.4, 0),
                v, "mainVisual", "minecraft:chest", lifetime + 5);
        // The second argument points from the target toward the caster, so the chest starts out
        // facing the caster.
        mimic.place(target.m_82520_(0, 0.4, 0), caster.m_20182_().m_82546_(target));
        SpellMakerUtil.playSoundId(level, target, "minecraft:block.chest.close", 1f, 1f);

        // This begins a chain that reschedules itself one tick at a time. No state is kept on the
        // template, so several mimics can run at once.
        tick(level, caster, v, mimic, target, null, 0, 0, lifetime);
    }

    /** One rescheduled step at a time: idle -> hold a chomped creature -> repeat until the lifetime ends or the mimic is gone. */
    private void tick(ServerLevel level, LivingEntity caster, ParamValues v,
                      SpellVisualProp mimic, Vec3 anchor,
                      LivingEntity captured, int chewLeft, int elapsed, int lifetime) {
        // Removing the prop here ends the chain: returning without scheduling is the only way the
        // loop stops.
        if (elapsed >= lifetime || !mimic.m_6084_()) {
            mimic.m_146870_();
            return;
        }

        // chewTicks is read again on every tick and clamped to at least one, so a captive is
        // released after at least one tick of chewing.
        if (captured != null && chewLeft < 0) {
            // Already spat out: once it has died or left reach it is forgotten and can be caught again.
            float reach = v.getFloat("reach", 2.5f);
            if (!captured.m_6084_() || captured.m_20238_(anchor.m_82520_(0, 0.5, 0)) > reach * reach) {
                captured = null;
                chewLeft = 0;
            }
        } else if (captured != null && (!captured.m_6084_() || chewLeft >= Math.max(1, v.getInt("chewTicks", 60)))) {
            // Time to spit it out (or it died anyway).
            if (captured.m_6084_()) {
                // The push direction runs from the caster to the anchor, so the creature is thrown
                // away from the caster. If the caster stands exactly on the anchor the vector is
                // zero and the push is purely upward.
                Vec3 out = anchor.m_82546_(caster.m_20182_()).m_82541_();
                captured.m_20334_(out.f_82479_ * 0.8, 0.5, out.f_82481_ * 0.8);
                // hurtMarked is set so the new velocity is sent to the client. Without it, players
                // would not see the knockback.
                captured.f_19864_ = true;
            }
            // A creature still alive stays remembered (chewLeft -1) so it is not swallowed again while in reach.
            chewLeft = captured.m_6084_() ? -1 : 0;
            captured = chewLeft < 0 ? captured : null;
            SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.chest.close", 1f, 0.7f);
        }

        if (captured == null || chewLeft < 0) {
            // Closed and idle: look for the nearest enemy that isn't too big to swallow.
            final LivingEntity spat = captured;
            float maxHealth = v.getFloat("maxHealth", 200f);
            // Only creatures whose max health is at or below the cap can be caught. The nearest
            // one by squared distance from the anchor wins.
            LivingEntity lunge = DrawnSpellUtil.enemiesNear(level, caster,
                            anchor.m_82520_(0, 0.5, 0), v.getFloat("reach", 2.5f)).stream()
                    .filter(e -> e.m_21233_() <= maxHealth && e != spat)
                    .min(Comparator.comparingDouble(e -> e.m_20238_(anchor)))
                    .orElse(null);
            if (lunge != null) {
                captured = lunge;
                chewLeft = 0;
                SpellMakerUtil.playSoundId(level, anchor, "minecraft:block.chest.open", 1.2f, 0.6f);
                SpellMakerUtil.playSoundId(level, anchor, "minecraft:entity.ravager.attack", 1f, 1.4f);
            }
            // Re-placing the prop every idle tick keeps it fixed at the anchor while keeping its
            // current facing.
            mimic.place(anchor.m_82520_(0, 0.4, 0), mimic.m_20154_());
        } else {
            // Chewing: pin the victim in place, bob the chest, and hurt it every 10 ticks.
            chewLeft++;
            // The captive is teleported and its motion zeroed every tick. Without this it could
            // walk or be knocked out of the mouth.
            captured.m_6021_(anchor.f_82479_, anchor.f_82480_ + 0.3, anchor.f_82481_);
            captured.m_20256_(Vec3.f_82478_);
            captured.f_19864_ = true;
            // The bob uses the absolute value of the sine, so the chest only ever rises, by up to
            // 0.4 above its resting height.
            mimic.place(anchor.m_82520_(0, 0.4 + Math.abs(Math.sin(elapsed * 0.6)) * 0.4, 0),
                    mimic.m_20154_());
            // With the default chewTicks of 60 this fires at 10, 20 and so on up to 60, six bites
            // in all, and the last lands on the same tick as the release.
            if (chewLeft % 10 == 0) {
                // Invulnerability time is cleared so each bite lands even if the captive was just
                // hurt by something else.
                captured.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, captured,
                        v.getFloat("chewDamage", 4f),
                        v.getString("school", "irons_spellbooks:blood"), v);
                SpellParticles.send(level, ParticleTypes.f_123798_,
                        anchor.f_82479_, anchor.f_82480_ + 1, anchor.f_82481_, 3, 0.3, 0.2, 0.3, 0.1);
                SpellMakerUtil.playSoundId(level, anchor, "minecraft:entity.generic.eat", 1f, 0.6f);
            }
        }

        // Copied into finals because the lambda below can only capture effectively final locals,
        // and both of these are reassigned above.
        final LivingEntity nextCaptured = captured;
        final int nextChew = chewLeft;
        DelayedTaskScheduler.schedule(() ->
                tick(level, caster, v, mimic, anchor, nextCaptured, nextChew, elapsed + 1, lifetime), 1);
    }
}
