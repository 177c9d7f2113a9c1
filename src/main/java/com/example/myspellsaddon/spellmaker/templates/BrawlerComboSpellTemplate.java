/*
 * Tracks a per-caster combo step in a static map keyed by UUID, together with the level game time
 * of that caster's last cast. Each cast advances the step 1→2→3→1 if it comes within the window of
 * the previous cast, and otherwise restarts at 1. The cast then picks the enemy nearest the aim
 * point, spawns a fist prop, and has SpellFx.travel fly it from a step-specific start to the hit
 * point. The arrival callback plays the step's sound and, on a live target, applies the step's
 * damage, knockback and particle burst.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Consecutive casts chain a 3-hit combo (jab, hook, uppercut) on the nearest enemy ahead.
 * The combo window counts from the previous cast. */
public class BrawlerComboSpellTemplate implements SpellMakerTemplate {

    /**
     * step is the last combo stage (1 to 3) and at is the game time of that cast.
     */
    private record Stage(int step, long at) {}
    /**
     * Shared by every caster and every instance of this template. In this class entries are only
     * read and overwritten, never removed.
     */
    private static final Map<UUID, Stage> STAGES = new HashMap<>();

    @Override public String id() { return "brawler_combo"; }
    @Override public TemplateCategory category() { return TemplateCategory.COMBO; }
    @Override public String displayName() { return "Brawler Combo"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:iron_block", "Fist Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("reach", 5f, "Reach"),
            ParamDef.intParam("windowTicks", 40, "Combo Window (ticks)"),
            ParamDef.floatParam("jabDamage", 4f, "Jab Damage"),
            ParamDef.floatParam("hookDamage", 7f, "Hook Damage"),
            ParamDef.floatParam("uppercutDamage", 12f, "Uppercut Damage"),
            ParamDef.floatParam("launch", 1.2f, "Uppercut Launch")));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        long now = level.m_46467_();
        Stage prev = STAGES.get(caster.m_20148_());
        // The window is floored at 5 ticks, and prev.step() % 3 + 1 wraps 3 back to 1. With
        // windowTicks 40, a cast at time 100 then one at 130 (gap 30) becomes step 2, while a
        // following cast at 180 (gap 50) restarts at 1.
        int step = prev != null && now - prev.at() <= Math.max(5, v.getInt("windowTicks", 40))
            ? prev.step() % 3 + 1 : 1;
        // The stage is stored before any target is found, so a swing at empty air still advances
        // the combo and refreshes the window.
        STAGES.put(caster.m_20148_(), new Stage(step, now));

        // Reach is floored at 2 blocks.
        float reach = Math.max(2f, v.getFloat("reach", 5f));
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, reach + 1f);
        // Candidates within 2.0 of the aim point are kept only if they are within reach + 1 of the
        // caster. The one nearest the aim point is chosen.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aim, 2.0).stream()
            .filter(e -> e.m_20270_(caster) <= reach + 1f)
            .min(Comparator.comparingDouble(e -> e.m_20238_(aim)))
            .orElse(null);
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // With no target, the fist still flies to a point reach blocks along the caster's facing.
        Vec3 hitPoint = target != null
            ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0)
            : origin.m_82549_(caster.m_20154_().m_82490_(reach));
        Vec3 toTarget = hitPoint.m_82546_(origin);
        // Each hit flies a different path toward the same contact point
        Vec3 startPos = switch (step) {
            // The hook starts 1.2 blocks to one horizontal side of the line toward the target,
            // using the (x, z) to (-z, x) rotation.
            case 2 -> origin.m_82549_(new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_).m_82541_().m_82490_(1.2));
            // The uppercut starts 0.8 below the origin and rises into the hit point.
            case 3 -> origin.m_82492_(0, 0.8, 0);
            default -> origin;
        };
        SpellVisualProp fist = SpellVisualProp.spawn(level, origin, v, "mainVisual", "minecraft:iron_block", 10);
        String[] hitSounds = {"minecraft:entity.player.attack.weak",
            "minecraft:entity.player.attack.strong", "minecraft:entity.player.attack.crit"};
        SpellFx.travel(level, fist, startPos, hitPoint, 2, null, point -> {
            // The sound is picked by step - 1, and the pitch drops with each step: 0.95, then 0.8,
            // then 0.65.
            SpellMakerUtil.playSoundId(level, point, hitSounds[step - 1], 1.2f, 1.1f - step * 0.15f);
            if (target == null || !target.m_6084_()) return; // the fist still flies and sounds on a miss
            String school = v.getString("school", "irons_spellbooks:evocation");
            target.f_19802_ = 0; // combo hits chain through each other's i-frames
            switch (step) {
                case 1 -> SpellMakerUtil.applyDamage(level, caster, caster, target,
                    v.getFloat("jabDamage", 4f), school, v);
                case 2 -> {
                    SpellMakerUtil.applyDamage(level, caster, caster, target,
                        v.getFloat("hookDamage", 7f), school, v);
                    // Scaling by -1.1 pushes the target toward the opposite side from where the
                    // hook started, with a fixed 0.25 lift.
                    Vec3 perp = new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_).m_82541_().m_82490_(-1.1);
                    target.m_20334_(perp.f_82479_, 0.25, perp.f_82481_);
                    target.f_19864_ = true;
                }
                default -> {
                    SpellMakerUtil.applyDamage(level, caster, caster, target,
                        v.getFloat("uppercutDamage", 12f), school, v);
                    // The uppercut keeps only 20% of the target's horizontal velocity and sets
                    // vertical velocity to launch.
                    target.m_20334_(target.m_20184_().f_82479_ * 0.2,
                        v.getFloat("launch", 1.2f), target.m_20184_().f_82481_ * 0.2);
                    target.f_19864_ = true;
                }
            }
            // The burst is placed at the fist's arrival point and is skipped on a miss because of
            // the early return above.
            SpellMakerUtil.sendParticleBurst(level, point.f_82479_, point.f_82480_, point.f_82481_, v,
                SpellFx.particle(v, "particle", "minecraft:crit", ParticleTypes.f_123797_));
        });
    }
}
