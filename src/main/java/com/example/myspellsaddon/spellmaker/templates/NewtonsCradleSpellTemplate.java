/*
 * Swings a ball prop into the first enemy on a straight line ahead of the caster, then strikes
 * every enemy on the line in turn. cast gathers the enemies along a flat forward segment and sorts
 * them from the caster outward. The ball arcs to the first one, and on arrival each enemy's hit is
 * scheduled 3 ticks after the previous one. Every enemy except the last takes small damage and has
 * its motion set to zero, and the last takes damage and a launch that grow with the number of
 * enemies in front of it.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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

/** Newton's Cradle — a ball swings into the line and strikes each target in turn, launching the last one. */
public class NewtonsCradleSpellTemplate implements SpellMakerTemplate {
    @Override
    public String id() {
        return "newtons_cradle";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.TRICK_SHOT;
    }

    @Override
    public String displayName() {
        return "Newton's Cradle";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_block", "Ball Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 16.0F, "Line Length"),
                ParamDef.floatParam("lineWidth", 1.5F, "Line Width"),
                ParamDef.floatParam("clackDamage", 3.0F, "Damage to Each Enemy in the Line"),
                ParamDef.floatParam("lastDamage", 6.0F, "Base Damage to the Last Enemy"),
                ParamDef.floatParam("damagePerLink", 3.0F, "Extra Damage to the Last Enemy per Enemy in Front"),
                ParamDef.floatParam("launchPerLink", 0.5F, "Launch Strength per Enemy in Front")));

        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;

        // The line is flat and starts 0.8 above the caster's position, so looking up or down does
        // not tilt it.
        Vec3 flat = SpellFx.flatForward(caster);
        Vec3 start = caster.m_20182_().m_82520_(0, 0.8, 0);
        Vec3 end = start.m_82549_(flat.m_82490_(params.getFloat("range", 16.0F)));
        List<LivingEntity> line = new ArrayList<>(SpellFx.line(level, caster, start, end, params.getFloat("lineWidth", 1.5F)));
        // If the line holds no enemies, no ball is spawned.
        if (line.isEmpty()) return;
        // The list is sorted ascending by m_20280_ to the caster, so index 0 is the lead the ball
        // flies to and the final entry is the tail.
        line.sort(Comparator.comparingDouble(enemy -> enemy.m_20280_(caster)));

        Vec3 swing = SpellMakerUtil.castOrigin(caster);
        LivingEntity lead = line.get(0);
        SpellVisualProp ball = SpellVisualProp.spawn(level, swing, params, "mainVisual", "minecraft:iron_block", 30);
        String school = params.getString("school", "irons_spellbooks:evocation");
        // The ball takes 6 ticks to reach the lead's mid height, and the clacks are only scheduled
        // once it arrives.
        SpellFx.arc(level, ball, swing, lead.m_20182_().m_82520_(0, lead.m_20206_() * 0.5, 0), 6, 1.0, null, arrival -> {
            for (int i = 0; i < line.size(); i++) {
                LivingEntity enemy = line.get(i);
                // With a single enemy on the line, it is both lead and tail, so it gets the launch
                // instead of a clack: 6 damage and a launch of 0.6.
                boolean tail = i == line.size() - 1;
                final int link = i;
                // The enemy at index i is hit after i*3 ticks, and one that fails m_6084_ by then
                // is skipped without ending the chain.
                DelayedTaskScheduler.schedule(() -> {
                    if (!enemy.m_6084_()) return;
                    // This is cleared so that each clack's damage lands even if the enemy was hit
                    // just before.
                    enemy.f_19802_ = 0;
                    // The pitch rises by 0.05 per link, so later clacks sound higher.
                    SpellMakerUtil.playSoundId(level, enemy.m_20182_(), "minecraft:block.anvil.hit", 0.7F, 1.6F + link * 0.05F);
                    SpellParticles.send(level, ParticleTypes.f_123797_, enemy.m_20185_(), enemy.m_20186_() + enemy.m_20206_() * 0.5, enemy.m_20189_(), 6, 0.2, 0.2, 0.2, 0.1);
                    if (!tail) {
                        // Clack: chip the enemy, then stop its motion
                        SpellMakerUtil.applyDamage(level, caster, caster, enemy, params.getFloat("clackDamage", 3.0F), school, params);
                        enemy.m_20256_(Vec3.f_82478_);
                        enemy.f_19864_ = true;
                    } else {
                        // The last enemy's damage and launch grow with the number of enemies in front of it
                        int lastIndex = line.size() - 1;
                        // With 3 enemies, lastIndex is 2, so the defaults give 6 + 2*3 = 12
                        // damage.
                        SpellMakerUtil.applyDamage(level, caster, caster, enemy, params.getFloat("lastDamage", 6.0F) + lastIndex * params.getFloat("damagePerLink", 3.0F), school, params);
                        double launch = 0.6 + lastIndex * params.getFloat("launchPerLink", 0.5F);
                        // For the same 3 enemies, launch is 0.6 + 2*0.5 = 1.6, so the horizontal
                        // push is 1.6 along the forward direction and the vertical push is 0.35 +
                        // 0.24 = 0.59.
                        enemy.m_20334_(flat.f_82479_ * launch, 0.35 + launch * 0.15, flat.f_82481_ * launch);
                        enemy.f_19864_ = true;
                    }
                }, i * 3); // 3 ticks between clacks
            }
        });
    }
}
