/*
 * Runs a chain of lance stabs against one enemy. cast picks the enemy nearest the aim point,
 * spawns the first lance prop at the caster and starts stab at index 0. Each stab moves the lance
 * into the target through SpellFx.travel. When it arrives, the impact callback deals damage, plays
 * particles and sound, and, unless it was the last stab, spawns a fresh lance at a random point
 * around the target and schedules the next stab. All chain state is carried in the arguments of
 * each call.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class QuicksilverLanceSpellTemplate implements SpellMakerTemplate
{
    @Override
    public TemplateCategory category()
    {
        return TemplateCategory.TARGET_REQUIRED;
    }


    @Override
    public String id()
    {
        return "quicksilver_lance";
    }

    @Override
    public String displayName()
    {
        return "Quicksilver Lance";
    }

    @Override
    public List<ParamDef> params()
    {
        // The list is a mutable copy so the shared DoT, particle-slot and spell-only parameter
        // groups can be appended after the lance-specific ones.
        List<ParamDef> lanceSpecificParams = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:trident", "Lance Visual"),
                ParamDef.particleParam("particle", "minecraft:white_ash", "Splash Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 28.0f, "Target Range"),
                ParamDef.intParam("stabs", 5, "Stabs"),
                ParamDef.floatParam("stabDamage", 3.5f, "Damage per Stab"),
                ParamDef.floatParam("finalDamage", 8.0f, "Final Stab Damage"),
                ParamDef.floatParam("reformRadius", 3.0f, "Re-form Distance"),
                ParamDef.intParam("stabTicks", 4, "Ticks per Stab")
        ));
        lanceSpecificParams.addAll(SpellMakerUtil.dotParams(false));
        lanceSpecificParams.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:white_ash"));
        lanceSpecificParams.addAll(SpellMakerUtil.spellOnlyParams());
        return lanceSpecificParams;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params)
    {
        // When a bound spell handles the cast, none of the lance logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        Vec3 aimPoint = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 28.0f));
        // Among enemies within 6 blocks of the aim point, this takes the one that compares lowest
        // by m_20238_ against that point; with no candidates the result is null and the cast ends
        // below.
        LivingEntity target = DrawnSpellUtil.enemiesNear(level, caster, aimPoint, 6.0).stream()
                .min((a, b) -> Double.compare(a.m_20238_(aimPoint), b.m_20238_(aimPoint))).orElse(null);
        if (target == null) return;
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        // The first lance gets 400 as its final spawn argument, while re-formed lances get 200.
        SpellVisualProp lance = SpellVisualProp.spawn(level, origin, params, "mainVisual", "minecraft:trident", 400);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:item.trident.throw", 1.0f, 1.3f);
        stab(level, caster, params, lance, target, origin, 0);
    }

    /**
     * Recursive step: each call performs one stab, and the impact callback schedules the next call
     * with stabIndex + 1 and the re-formed lance's position as the new starting point.
     */
    private void stab(ServerLevel level, LivingEntity caster, ParamValues params,
                      SpellVisualProp lance, LivingEntity target, Vec3 from, int stabIndex)
    {
        // When either the target or the lance fails m_6084_, the current lance is discarded and no
        // further stab is scheduled, so the chain ends here.
        if (!target.m_6084_() || !lance.m_6084_()) { lance.m_146870_(); return; }
        // The stab count is clamped to 1..20: 0 gives a single final stab, and 50 gives 20 stabs.
        int totalStabs = Math.max(1, Math.min(20, params.getInt("stabs", 5)));
        Vec3 center = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
        Vec3 dir = center.m_82546_(from).m_82541_();
        boolean last = stabIndex >= totalStabs - 1;
        // The lance overshoots the target's mid-height along the approach direction, by 0.6 on
        // normal stabs and by 2.5 on the final one, so the last stab carries visibly through the
        // target.
        Vec3 to = center.m_82549_(dir.m_82490_(last ? 2.5 : 0.6));
        // Travel time never drops below 2 ticks, even if stabTicks is set lower.
        int ticks = Math.max(2, params.getInt("stabTicks", 4));
        SpellFx.travel(level, lance, from, to, ticks, null, impact ->
        {
            ParticleOptions particle = SpellFx.particle(params, "particle",
                    "minecraft:white_ash", ParticleTypes.f_123790_);
            String school = params.getString("school", "irons_spellbooks:evocation");
            // Damage and knockback need the target to still pass m_6084_ on arrival, but the
            // particles and sound below play either way.
            if (target.m_6084_())
            {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        last ? params.getFloat("finalDamage", 8.0f) : params.getFloat("stabDamage", 3.5f), school, params);
                if (last)
                {
                    // Knockback uses the approach direction scaled to 1.2 for the horizontal
                    // parts, plus a fixed upward 0.4.
                    Vec3 kb = center.m_82546_(from).m_82541_().m_82490_(1.2);
                    target.m_20334_(kb.f_82479_, 0.4, kb.f_82481_);
                    target.f_19864_ = true;
                }
            }
            SpellMakerUtil.sendParticleBurst(level, center.f_82479_, center.f_82480_, center.f_82481_, params, particle);
            // Pitch rises by 0.1 per stab, so stab 0 plays at 1.0 and stab 4 plays at 1.4.
            SpellMakerUtil.playSoundId(level, center, "minecraft:item.trident.hit", 1.0f, 1.0f + stabIndex * 0.1f);

            // The final stab spawns no new lance and schedules nothing.
            if (last) return;
            // Re-form the lance at a random point around the target and strike again
            double theta = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // With a random value r in [0, 1), phi ranges from -0.15π to 0.35π, so re-form points
            // lean above the target's middle rather than below it.
            double phi = (level.f_46441_.m_188500_() - 0.3) * Math.PI * 0.5;
            // The re-form distance is floored at 1.5, so a lance never re-forms closer than that.
            double radius = Math.max(1.5f, params.getFloat("reformRadius", 3.0f));
            Vec3 next = center.m_82520_(Math.cos(theta) * Math.cos(phi) * radius,
                    Math.sin(phi) * radius + 0.5, Math.sin(theta) * Math.cos(phi) * radius);
            SpellParticles.send(level, particle, next.f_82479_, next.f_82480_, next.f_82481_, 8, 0.2, 0.2, 0.2, 0.02);
            SpellVisualProp nextLance = SpellVisualProp.spawn(level, next, params, "mainVisual", "minecraft:trident", 200);
            // The next stab starts from the re-formed lance's position after a delay of 2, rather
            // than inside the current callback.
            DelayedTaskScheduler.schedule(() ->
                    stab(level, caster, params, nextLance, target, next, stabIndex + 1), 2);
        });
    }
}
