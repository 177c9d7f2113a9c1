/*
 * Chains a dropped entity across enemies. cast picks a first target, which is the aimed enemy or
 * else the nearest hostile within 4 blocks of the aim point. hit then draws a particle line from
 * the previous point, spawns the configured entity over the target and applies optional bonus
 * damage. Finally, hit schedules itself onto the nearest enemy not yet struck. A UUID set made in
 * cast is shared by every hop, and a remaining counter drops by one per hop. The chain stops when
 * the caster dies, the counter reaches 0 or no unstruck enemy is within jumpRange.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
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
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Attack: drops a selected entity (e.g. a lightning bolt) onto an enemy, then jumps target to target. */
public class ChainDropSpellTemplate implements SpellMakerTemplate {
    public String id() { return "chain_drop"; }
    public TemplateCategory category() { return TemplateCategory.ATTACK; }
    public String displayName() { return "Chain Drop"; }

    public List<ParamDef> params() {
        List<ParamDef> defs = new ArrayList<>(List.of(
                EntitySpellUtil.entityParam("minecraft:lightning_bolt", "Dropped Entity"),
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Link Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("range", 24F, "Range"),
                ParamDef.intParam("jumps", 5, "Enemies Hit"),
                ParamDef.floatParam("jumpRange", 8F, "Jump Range"),
                ParamDef.intParam("jumpDelay", 6, "Ticks Between Jumps"),
                ParamDef.floatParam("dropHeight", 0F, "Drop From Height Above Them"),
                ParamDef.floatParam("bonusDamage", 3F, "Extra Spell Damage per Hit")));
        defs.addAll(EntitySpellUtil.spawnParams());
        defs.addAll(SpellMakerUtil.dotParams(false));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:electric_spark"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        LivingEntity first = DrawnSpellUtil.aimedEnemy(level, caster, params.getFloat("range", 24F));
        if (first == null) {
            // Fall back to the nearest hostile near the natural aim point.
            Vec3 point = DrawnSpellUtil.enemyAimPoint(level, caster, params.getFloat("range", 24F));
            first = DrawnSpellUtil.enemiesNear(level, caster, point, 4).stream()
                    .min(Comparator.comparingDouble(e -> e.m_20238_(point))).orElse(null);
        }
        if (first == null) return;
        // jumps is clamped to 1–20. The first particle line starts at the cast origin.
        hit(level, caster, params, first, SpellMakerUtil.castOrigin(caster), new HashSet<>(),
                Math.max(1, Math.min(20, params.getInt("jumps", 5))));
    }

    private void hit(ServerLevel level, LivingEntity caster, ParamValues params, LivingEntity target, Vec3 from,
                     Set<UUID> struck, int remaining) {
        // A hop scheduled with remaining 0 returns at once, so jumps 5 strikes at most 5 enemies.
        if (!caster.m_6084_() || remaining <= 0) return;
        // The target is recorded before the onward search so that it excludes itself.
        struck.add(target.m_20148_());
        // The position is captured now. The next hop's search and line start from here even if the
        // target later moves or dies.
        Vec3 targetPos = target.m_20182_();
        SpellMakerUtil.spawnParticleLine(level, SpellFx.particle(params, "particle", "minecraft:electric_spark",
                ParticleTypes.f_175830_), from, targetPos.m_82520_(0, target.m_20206_() * 0.5, 0),
                (int) Math.max(4, from.m_82554_(targetPos) * 2));
        String school = params.getString("school", "irons_spellbooks:lightning");
        // Drop the configured entity onto the target, optionally from a height above it.
        EntitySpellUtil.spawn(level, caster, params, "minecraft:lightning_bolt",
                targetPos.m_82520_(0, Math.max(0, params.getFloat("dropHeight", 0F)), 0), Vec3.f_82478_, school);
        float bonus = params.getFloat("bonusDamage", 3F);
        // Bonus damage is skipped for a target that is no longer alive. Clearing the
        // invulnerability timer lets the bonus land right after other damage.
        if (bonus > 0 && target.m_6084_()) {
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, bonus, school, params);
        }
        // Jump to the nearest unlinked enemy within jump range of the struck target.
        LivingEntity onward = DrawnSpellUtil.enemiesNear(level, caster, targetPos, params.getFloat("jumpRange", 8F)).stream()
                .filter(e -> !struck.contains(e.m_20148_()))
                .min(Comparator.comparingDouble(e -> e.m_20238_(targetPos))).orElse(null);
        // The next link's particle line starts 1 block above the captured position. jumpDelay is
        // clamped to at least 1 tick.
        if (onward != null) {
            DelayedTaskScheduler.schedule(() -> hit(level, caster, params, onward, targetPos.m_82520_(0, 1, 0),
                    struck, remaining - 1), Math.max(1, params.getInt("jumpDelay", 6)));
        }
    }
}
