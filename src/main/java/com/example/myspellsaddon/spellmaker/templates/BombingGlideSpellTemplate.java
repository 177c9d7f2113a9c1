/*
 * Launches the caster upward, then after an eight-tick pause drives them horizontally along their
 * look direction for a set number of ticks, dropping bombs at a fixed tick interval. glideTick
 * reschedules itself every tick. Each bomb runs its own fallTick chain, so bombs already falling
 * keep going after the glide ends or the caster dies. A bomb moves under simple gravity and drag
 * until it meets a block or fluid on its path, has an entity near it, or reaches its step limit.
 * It then damages everything in its blast radius and removes its visual.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.SpellVisualProp;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Bombing Glide: vault-launch the caster, glide forward while periodically
 * dropping bombs that detonate in place (no bounce, no breakage) and deal AoE
 * damage.
 */
public class BombingGlideSpellTemplate implements SpellMakerTemplate {

    /**
     * Step limit for a bomb's fall chain: the bomb detonates on the step whose count reaches 100
     * even if it hit nothing, so no bomb chain runs without end.
     */
    private static final int MAX_FALL_TICKS = 100;

    @Override public String id() { return "bombing_glide"; }
    @Override public TemplateCategory category() { return TemplateCategory.MOVEMENT; }
    @Override public String displayName() { return "Bombing Glide"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:tnt", "Bomb Visual"),
                ParamDef.particleParam("particle", "minecraft:cloud", "Glide Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("launchHeight", 1.1F, "Vault Strength"),
                ParamDef.intParam("glideTicks", 60, "Glide Duration (ticks)"),
                ParamDef.floatParam("glideSpeed", 0.55F, "Glide Speed (blocks/tick)"),
                ParamDef.intParam("dropIntervalTicks", 8, "Ticks Between Bombs"),
                ParamDef.floatParam("bombRadius", 3.0F, "Bomb Blast Radius"),
                ParamDef.floatParam("bombDamage", 8.0F, "Bomb Damage")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) { return; }
        float launchHeight = v.getFloat("launchHeight", 1.1F);
        // Replaces only the vertical velocity with launchHeight and keeps the current horizontal
        // motion.
        caster.m_20334_(caster.m_20184_().f_82479_, launchHeight, caster.m_20184_().f_82481_);
        caster.f_19864_ = true;
        SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:item.elytra.flying", 0.6F, 1.4F);
        // At least one glide tick, whatever value is configured.
        int totalTicks = Math.max(1, v.getInt("glideTicks", 60));
        // Let the vault arc finish before gliding forward.
        DelayedTaskScheduler.schedule(() -> glideTick(level, caster, v, 0, totalTicks), 8);
    }

    private void glideTick(ServerLevel level, LivingEntity caster, ParamValues v, int tick, int totalTicks) {
        // Ends only the glide chain; bombs already dropped keep falling.
        if (!caster.m_6084_() || tick >= totalTicks) { return; }
        Vec3 look = caster.m_20154_();
        Vec3 forward = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal component, so +Z is used instead
        // of normalizing a near-zero vector.
        forward = forward.m_82556_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : forward.m_82541_();
        float speed = v.getFloat("glideSpeed", 0.55F);
        // Keeps upward motion but caps descent at 0.06 blocks per tick, which gives a slow sink.
        // For example, a current -0.3 becomes -0.06.
        double facedownY = Math.max(caster.m_20184_().f_82480_, -0.06);
        caster.m_20334_(forward.f_82479_ * speed, facedownY, forward.f_82481_ * speed);
        caster.f_19864_ = true;
        // Resetting fall distance on every tick keeps the glide from building up fall damage.
        caster.f_19789_ = 0.0F;

        ParticleOptions options = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:cloud"));
        // Trail particle on even ticks only.
        if (options != null && (tick % 2) == 0) {
            SpellParticles.send(level, options, caster.m_20185_(), caster.m_20186_() + 0.5, caster.m_20189_(),
                    1, 0.1D, 0.1D, 0.1D, 0.0D);
        }

        int interval = Math.max(1, v.getInt("dropIntervalTicks", 8));
        // Bombs drop on tick 0 and every interval after it. With 60 ticks and interval 8 they drop
        // on ticks 0, 8, ..., 56, which makes eight bombs.
        if (tick % interval == 0) {
            Vec3 dropStart = caster.m_20182_();
            SpellVisualProp bomb = SpellVisualProp.spawn(level, dropStart, v,
                    "mainVisual", "minecraft:tnt", 105);
            // The bomb takes half the glide's horizontal speed and starts with no vertical speed.
            // Its first fall step runs at once.
            fallTick(level, caster, v, bomb, dropStart,
                    new Vec3(forward.f_82479_ * speed * 0.5, 0.0, forward.f_82481_ * speed * 0.5), 0);
        }

        DelayedTaskScheduler.schedule(() -> glideTick(level, caster, v, tick + 1, totalTicks), 1);
    }

    private void fallTick(ServerLevel level, LivingEntity caster, ParamValues v,
                          SpellVisualProp bomb, Vec3 pos, Vec3 velocity, int tick) {
        // Each step traces the whole segment from pos to next, so a fast bomb cannot pass through
        // a thin block between steps.
        Vec3 next = pos.m_82549_(velocity);
        HitResult hit = level.m_45547_(new ClipContext(
                pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, caster));
        boolean blocked = hit.m_6662_() != HitResult.Type.MISS;
        // Proximity trigger: the bomb also detonates when gatherInRadius finds anything within 0.8
        // of the step's end point.
        boolean hitEntity = !SpellMakerUtil.gatherInRadius(level, next, 0.8, caster).isEmpty();
        if (blocked || tick >= MAX_FALL_TICKS || hitEntity) {
            // Detonate in place: damage nearby entities, then vanish. No bounce, no breakage.
            bomb.m_146870_();
            // On a block or fluid hit the blast sits at the hit point; otherwise it sits at the
            // end of this step.
            Vec3 blast = hit.m_6662_() != HitResult.Type.MISS
                    ? hit.m_82450_() : next;
            float radius = v.getFloat("bombRadius", 3.0F);
            float damage = v.getFloat("bombDamage", 8.0F);
            String school = v.getString("school", "irons_spellbooks:fire");
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, blast, radius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, v);
            }
            SpellParticles.send(level, ParticleTypes.f_123813_,
                    blast.f_82479_, blast.f_82480_ + 0.3, blast.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            ParticleOptions options = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("particle", "minecraft:cloud"));
            if (options != null) {
                SpellMakerUtil.sendParticleBurst(level, blast.f_82479_, blast.f_82480_ + 0.3, blast.f_82481_, v,
                        options);
            }
            SpellMakerUtil.playSoundId(level, blast, "minecraft:entity.generic.explode", 0.9F, 1.1F);
            return;
        }
        // When there is no detonation, the visual moves and gravity of 0.08 per tick applies,
        // capped at -2, with 2% horizontal drag. Vertical speed goes 0, -0.08, -0.16 and so on.
        bomb.place(next, velocity);
        Vec3 newVelocity = new Vec3(velocity.f_82479_ * 0.98, Math.max(-2.0, velocity.f_82480_ - 0.08),
                velocity.f_82481_ * 0.98);
        DelayedTaskScheduler.schedule(() -> fallTick(level, caster, v, bomb, next, newVelocity, tick + 1), 1);
    }
}
