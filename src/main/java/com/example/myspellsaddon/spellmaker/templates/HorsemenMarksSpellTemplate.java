/*
 * Places stacking marks on every entity that SpellMakerUtil.gatherInRadius returns around the
 * targeted point. Each mark deals damage that grows exponentially with its stack count. Stack
 * counts and their expiry tick are kept in each entity's persistent data under DATA_KEY, so they
 * carry across separate casts. They reset once a cast arrives after the stored expiry tick.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class HorsemenMarksSpellTemplate implements SpellMakerTemplate {

    /**
     * Key of the compound tag in each marked entity's persistent data that holds "stacks" and
     * "expires" (an absolute game tick).
     */
    private static final String DATA_KEY = "myspellsaddon:horsemenMarks";

    @Override
    public String id() {
        return "horsemen_marks";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.BOSS;
    }

    @Override
    public String displayName() {
        return "Mark of the Horsemen";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> all = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:soul", "Mark Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 18f, "Max Targeting Range"),
                ParamDef.floatParam("markRadius", 4f, "Mark Circle Radius"),
                ParamDef.floatParam("baseDamage", 2f, "Damage of the First Mark"),
                ParamDef.floatParam("stackGrowth", 2f, "Damage Multiplier Per Extra Mark"),
                ParamDef.intParam("maxStacks", 8, "Max Marks"),
                ParamDef.intParam("markDurationTicks", 400, "Marks Fade After (ticks without a new mark)")
        ));
        all.addAll(SpellMakerUtil.dotParams(false));
        all.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:soul"));
        all.addAll(SpellMakerUtil.spellOnlyParams());
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 target = DrawnSpellUtil.enemyFeetPoint(level, caster, values.getFloat("range", 18f));
        float markRadius = values.getFloat("markRadius", 4f);
        long now = level.m_46467_();
        int maxStacks = Math.max(1, values.getInt("maxStacks", 8));
        int duration = Math.max(1, values.getInt("markDurationTicks", 400));
        float baseDamage = values.getFloat("baseDamage", 2f);
        // growth is floored at 1, so extra stacks never reduce the damage of a mark.
        float growth = Math.max(1f, values.getFloat("stackGrowth", 2f));
        String school = values.getString("school", "irons_spellbooks:blood");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:soul"));

        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(level, target, markRadius, caster)) {
            CompoundTag tag = candidate.getPersistentData().m_128469_(DATA_KEY);
            // Old stacks count only while "expires" is still in the future. An expired or missing
            // tag reads as 0, so the count restarts at 1.
            int stacks = tag.m_128454_("expires") > now ? tag.m_128451_("stacks") : 0;
            // Adds one stack capped at maxStacks. The expiry is pushed to now + duration on every
            // hit, so repeated casts within the window keep the marks alive.
            stacks = Math.min(maxStacks, stacks + 1);
            tag.m_128405_("stacks", stacks);
            tag.m_128356_("expires", now + duration);
            // Writes the tag back explicitly so the updated stacks and expiry are stored under
            // DATA_KEY.
            candidate.getPersistentData().m_128365_(DATA_KEY, tag);

            // Damage is baseDamage * growth^(stacks - 1). With the defaults (2, 2), stacks 1, 2
            // and 3 deal 2, 4 and 8, and the eighth stack deals 256.
            float damage = (float) (baseDamage * Math.pow(growth, stacks - 1));
            SpellMakerUtil.applyDamage(level, caster, caster, candidate, damage, school, values);

            if (particle != null) {
                // Draws one small 6-point ring per stack above the entity's head. The rings rise
                // 0.25 apart starting at candidate.m_20206_() + 0.3, so the stack count is
                // visible.
                for (int stack = 0; stack < stacks; stack++) {
                    SpellMakerUtil.spawnParticleRing(level, particle,
                            candidate.m_20182_().m_82520_(0, candidate.m_20206_() + 0.3 + stack * 0.25, 0), 0.4, 6);
                }
            }
        }
        // The marker ring around the target point uses markRadius * 6 points with a minimum of 12,
        // so radius 4 gives 24 points and radius 1 gives 12.
        SpellMakerUtil.spawnParticleRing(level, particle, target, markRadius, Math.max(12, (int) (markRadius * 6)));
        SpellMakerUtil.playSoundId(level, target, "minecraft:entity.wither.ambient", 0.8f, 1.3f);
    }
}
