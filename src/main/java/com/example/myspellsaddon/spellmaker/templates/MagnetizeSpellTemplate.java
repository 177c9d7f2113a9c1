package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.SpellParticles;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Magnetize — INSTANT_CAST: picks a ground point within the caster's cast
 * range and teleports every enemy inside {@code radius} to that point,
 * dealing damage that scales with how many foes were caught.
 *
 * <p>When several targets are pulled, each is placed on its own bearing
 * around the point so they do not stack on top of one another.</p>
 */
public class MagnetizeSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "magnetize";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.INSTANT_CAST;
    }

    @Override
    public String displayName() {
        return "Magnetize";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:lodestone", "Magnet Visual"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.floatParam("range", 24.0f, "Cast Range"),
                ParamDef.floatParam("radius", 8.0f, "Pull Radius"),
                ParamDef.floatParam("baseDamage", 3.0f, "Base Damage"),
                ParamDef.floatParam("damagePerCollision", 1.5f, "Extra Damage per Other Enemy Pulled In"),
                ParamDef.intParam("stunTicks", 20, "Dazed After the Snap (ticks)")));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:reverse_portal"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        // Range caps how far the pull point can be from the caster.
        Vec3 center = DrawnSpellUtil.enemyGroundPoint(level, caster, p.getFloat("range", 24f));
        float radius = p.getFloat("radius", 8f);
        List<LivingEntity> targets = DrawnSpellUtil.enemiesNear(level, caster, center, radius);

        // The visuals play before the empty check, so a cast that catches nothing still shows
        // where it landed.
        SpellVisualProp.spawn(level, center.m_82520_(0, 0.5, 0), p, "mainVisual", "minecraft:lodestone", 12);
        SpellParticles.send(level, ParticleTypes.f_123789_,
                center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 40, 1.5, 0.8, 1.5, 0.3);

        if (targets.isEmpty()) return;   // nothing to pull - the point still flashed

        // Damage grows with the number of other enemies caught. With the defaults, 4 targets take
        // 3 + 3 × 1.5 = 7.5 each, and a single target takes only the base 3.
        float damage = p.getFloat("baseDamage", 3f)
                + (targets.size() - 1) * p.getFloat("damagePerCollision", 1.5f);
        String school = p.getString("school", "irons_spellbooks:ender");
        // Negative stun values become 0, which skips the slowness effect below.
        int stunTicks = Math.max(0, p.getInt("stunTicks", 20));

        for (int i = 0; i < targets.size(); i++) {
            LivingEntity target = targets.get(i);
            // Each target lands on its own bearing around the point
            double angle = (Math.PI * 2.0 * i) / targets.size();
            // A lone target lands exactly on the point. Several are offset by 0.8 blocks so they
            // do not overlap.
            double scatter = targets.size() > 1 ? 0.8 : 0.0;
            // streak from the target's old position to the pull point
            SpellMakerUtil.spawnParticleLine(level, ParticleTypes.f_175830_,
                    target.m_20182_().m_82520_(0, 1.0, 0), center.m_82520_(0, 1.0, 0), 6);
            target.m_6021_(center.f_82479_ + Math.cos(angle) * scatter, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * scatter);
            // Velocity is zeroed so leftover momentum does not carry the target away from the
            // point right after the teleport.
            target.m_20256_(Vec3.f_82478_);
            target.f_19864_ = true;   // push the forced position to the client
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, p);
            // Amplifier 5 gives a strong slowdown. The effect is applied with its particles and
            // icon hidden.
            if (stunTicks > 0) target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, stunTicks, 5, false, false));
        }

        SpellMakerUtil.playSoundId(level, center, "minecraft:block.anvil.land", 1.0f, 1.6f);
    }
}
