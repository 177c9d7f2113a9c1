/*
 * Fires a horizontal fan of shards along the caster's look direction, with the pitch kept. Each
 * shard lodges in the nearest entity on its path, or at full range if nothing is hit. It stays
 * there, following a living victim, until the recall time, then rips out and flies back to the
 * caster's chest. The flow runs from cast to an outward SpellFx.travel with an impact callback,
 * then to embedded(), which reschedules itself every tick, then to recall() for the return trip.
 * Each shard's state lives in captured lambda variables and the recursion parameters, not in
 * fields.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class RecallShardsSpellTemplate implements SpellMakerTemplate {
    public String id() { return "recall_shards"; }
    public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    public String displayName() { return "Recall Shards"; }
    public List<ParamDef> params() {
        List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:prismarine_shard", "Shard Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Trail Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("shards", 5, "Shards"),
            ParamDef.floatParam("spread", 40.0F, "Fan Spread (degrees)"),
            ParamDef.floatParam("range", 20.0F, "Range"),
            ParamDef.floatParam("hitDamage", 4.0F, "Hit Damage"),
            ParamDef.floatParam("ripDamage", 6.0F, "Rip-Out Damage"),
            ParamDef.floatParam("returnDamage", 4.0F, "Return Path Damage"),
            ParamDef.intParam("recallTicks", 50, "Recall After (ticks)")
        ));
        out.addAll(SpellMakerUtil.dotParams(false));
        out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
        out.addAll(SpellMakerUtil.spellOnlyParams());
        return out;
    }

    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Shard count is clamped to 1..12.
        int shards = Math.max(1, Math.min(12, values.getInt("shards", 5)));
        double spread = Math.toRadians(values.getFloat("spread", 40.0F));
        Vec3 eye = SpellMakerUtil.castOrigin(caster);
        Vec3 look = caster.m_20154_();
        // baseYaw is the horizontal heading of the look vector and horiz is its horizontal length.
        // Rotating only the yaw spreads the fan sideways while every shard keeps the caster's
        // pitch.
        double baseYaw = Math.atan2(look.f_82481_, look.f_82479_);
        double horiz = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
        // At least 10 ticks must pass before a shard recalls.
        int recallAfter = Math.max(10, values.getInt("recallTicks", 50));
        SpellMakerUtil.playSoundId(level, eye, "minecraft:item.crossbow.shoot", 1.0F, 1.3F);
        for(int k = 0; k < shards; ++k) {
            // k/(shards-1) - 0.5 runs from -0.5 to 0.5, so the fan spans the whole spread centred
            // on the look direction. E.g. 5 shards at 40° fly at -20°, -10°, 0°, 10° and 20°. A
            // single shard avoids the division and flies straight.
            double yaw = baseYaw + (shards == 1 ? 0.0 : spread * ((double)k / (shards - 1) - 0.5));
            Vec3 dir = new Vec3(Math.cos(yaw) * horiz, look.f_82480_, Math.sin(yaw) * horiz).m_82541_();
            Vec3 end = eye.m_82549_(dir.m_82490_(values.getFloat("range", 20.0F)));
            // Only the entity in the 0.6-thick line that is nearest the eye, by squared distance,
            // becomes the victim; any others along the line are ignored.
            LivingEntity victim = SpellFx.line(level, caster, eye, end, 0.6).stream()
                .min(Comparator.comparingDouble((entity) -> entity.m_20238_(eye)))
                .orElse((LivingEntity)null);
            // The shard aims for the victim's mid-height, so it lands in the body rather than at
            // the feet.
            Vec3 embedPoint = victim != null
                ? victim.m_20182_().m_82520_(0.0, (double)victim.m_20206_() * 0.5, 0.0)
                : end;
            SpellVisualProp prop = SpellVisualProp.spawn(level, eye, values, "mainVisual",
                "minecraft:prismarine_shard", recallAfter + 60);
            // The shard flies about 1.5 blocks per tick with at least 2 ticks, e.g. 15 blocks
            // takes 10 ticks.
            int travelTicks = Math.max(2, (int)(eye.m_82554_(embedPoint) / 1.5));
            SpellFx.travel(level, null, eye, embedPoint, travelTicks, (pos, step) -> {
                prop.place(pos, dir);
            }, (hit) -> {
                // Impact damage applies only if the victim is still alive on arrival. Zeroing
                // f_19802_ first lets several shards land on the same target in quick succession.
                if (victim != null && victim.m_6084_()) {
                    victim.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, victim,
                        values.getFloat("hitDamage", 4.0F),
                        values.getString("school", "irons_spellbooks:evocation"), values);
                }
            });
            // Embedding starts counting from the travel time, so recallAfter is measured from the
            // cast, not from impact.
            // Scheduled one tick after travel ends so the impact callback has already run.
            DelayedTaskScheduler.schedule(() -> {
                embedded(level, caster, values, prop, victim, embedPoint, dir, travelTicks, recallAfter);
            }, travelTicks + 1);
        }
    }

    /**
     * Runs once per tick while the shard is embedded; stay counts up from the travel time until it
     * reaches maxStay. If travel already took at least recallAfter ticks, the first call recalls
     * at once. If the prop or the caster has died, the chain stops and the prop is removed
     * instead.
     */
    private void embedded(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp prop, LivingEntity victim, Vec3 embedPos, Vec3 dir, int stay, int maxStay) {
        if (prop.m_6084_() && caster.m_6084_()) {
            // While the victim lives, the shard follows its mid-height each tick. Once the victim
            // dies, the last position is passed on as embedPos, so the shard stays where the
            // victim last was.
            Vec3 pos = victim != null && victim.m_6084_()
                ? victim.m_20182_().m_82520_(0.0, (double)victim.m_20206_() * 0.5, 0.0)
                : embedPos;
            prop.place(pos, dir);
            if (stay >= maxStay) {
                // The victim is handed to recall only if still alive, so a dead one takes no
                // rip-out damage.
                recall(level, caster, values, prop, victim != null && victim.m_6084_() ? victim : null, pos);
            } else {
                DelayedTaskScheduler.schedule(() -> {
                    embedded(level, caster, values, prop, victim, pos, dir, stay + 1, maxStay);
                }, 1);
            }
        } else {
            prop.m_146870_();
        }
    }

    /**
     * Deals rip-out damage and a particle burst to a living victim, then flies the prop back to
     * the caster. Every entity crossed on the way takes return damage once.
     */
    private void recall(ServerLevel level, LivingEntity caster, ParamValues values, SpellVisualProp prop, LivingEntity victim, Vec3 ripPos) {
        String school = values.getString("school", "irons_spellbooks:evocation");
        if (victim != null) {
            victim.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, victim,
                values.getFloat("ripDamage", 6.0F), school, values);
            SpellMakerUtil.sendParticleBurst(level, ripPos.f_82479_, ripPos.f_82480_, ripPos.f_82481_,
                values, SpellFx.particle(values, "particle", "minecraft:crit", ParticleTypes.f_123797_));
        }
        SpellMakerUtil.playSoundId(level, ripPos, "minecraft:item.trident.return", 1.0F, 1.2F);
        // The victim is pre-added so the return path cannot damage it a second time.
        Set<UUID> hit = new HashSet<>();
        if (victim != null) hit.add(victim.m_20148_());
        // The chest target is fixed at 60% of the caster's height when the recall starts; later
        // movement by the caster does not retarget the shard.
        Vec3 chest = caster.m_20182_().m_82520_(0.0, (double)caster.m_20206_() * 0.6, 0.0);
        // A one-element array lets the step lambda update the previous point, which a plain local
        // captured by the lambda could not be.
        Vec3[] prev = new Vec3[]{ripPos};
        ParticleOptions particle = SpellFx.particle(values, "particle", "minecraft:crit",
            ParticleTypes.f_123797_);
        // About 1.8 blocks per step with at least 2 steps, e.g. 18 blocks gives 10 steps.
        int steps = Math.max(2, (int)(ripPos.m_82554_(chest) / 1.8));
        SpellFx.travel(level, prop, ripPos, chest, steps, (pos, step) -> {
            // Tests the 0.7-thick segment from the previous step to this one, so fast steps leave
            // no gaps. hit.add is false for entities already struck, which skips them.
            for(LivingEntity target : SpellFx.line(level, caster, prev[0], pos, 0.7)) {
                if (hit.add(target.m_20148_())) {
                    target.f_19802_ = 0;
                    SpellMakerUtil.applyDamage(level, caster, caster, target,
                        values.getFloat("returnDamage", 4.0F), school, values);
                }
            }
            prev[0] = pos;
            SpellParticles.send(level, particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        }, null);
    }
}
