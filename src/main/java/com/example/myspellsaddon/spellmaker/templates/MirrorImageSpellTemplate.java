/*
 * Spawns a ring of decoy armor stands around the caster and, for a limited time, points mobs that
 * target the caster at the nearest decoy. cast places imageCount stands at evenly spaced angles,
 * copies the caster's name, yaw and every equipment slot onto each one, and schedules
 * image::m_146870_ for each stand after durationTicks. It then starts retargetTick, which
 * reschedules itself every RETARGET_INTERVAL_TICKS. Each pass reuses the same captured images list
 * and the same caster until the tick budget runs out.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

public class MirrorImageSpellTemplate implements SpellMakerTemplate {

    /**
     * Both the retarget period and the amount taken off ticksLeft on each pass; with durationTicks
     * 200, passes run at 200, 190, … 10, which is 20 passes.
     */
    private static final int RETARGET_INTERVAL_TICKS = 10;

    @Override
    public String id() {
        return "mirror_image";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.DEFENSE;
    }

    @Override
    public String displayName() {
        return "Mirror Image";
    }

    @Override
    public List<ParamDef> params() {
        // The List.of result is wrapped in an ArrayList because List.of is immutable and the
        // shared parameter groups are appended below.
        List<ParamDef> defs = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:cloud", "Spawn Particle"),
                ParamDef.intParam("imageCount", 3, "Image Count (1-8)"),
                ParamDef.floatParam("scatterRadius", 3.0f, "Scatter Radius"),
                ParamDef.floatParam("redirectRadius", 12.0f, "Aggro Redirect Radius"),
                ParamDef.intParam("durationTicks", 200, "Duration (ticks)")
        ));
        defs.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:cloud"));
        defs.addAll(SpellMakerUtil.spellOnlyParams());
        return defs;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues params) {
        // When a bound spell override handles the cast, nothing is spawned and no retarget loop
        // starts.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, params)) return;
        // The default is 3, passed through Mth.m_14045_ with the bounds 1 and 8, matching the
        // range in the parameter label.
        int imageCount = Mth.m_14045_(params.getInt("imageCount", 3), 1, 8);
        float scatterRadius = params.getFloat("scatterRadius", 3.0f);
        float redirectRadius = params.getFloat("redirectRadius", 12.0f);
        // A zero or negative duration becomes 1, so each image's scheduled task and the retarget
        // budget always get a positive value.
        int durationTicks = Math.max(1, params.getInt("durationTicks", 200));

        ParticleOptions pop = SpellMakerUtil.resolveParticle(
                params.getResourceLocation("particle", "minecraft:cloud"));

        List<ArmorStand> images = new ArrayList<>();
        for (int i = 0; i < imageCount; i++) {
            // Angles are evenly spaced: 3 images sit at 0, 2π/3 and 4π/3, each scatterRadius away
            // from the caster in X/Z and at the caster's own Y.
            double angle = (2.0 * Math.PI * i) / imageCount;
            double spawnX = caster.m_20185_() + scatterRadius * Math.cos(angle);
            double spawnZ = caster.m_20189_() + scatterRadius * Math.sin(angle);
            ArmorStand image = new ArmorStand(level, spawnX, caster.m_20186_(), spawnZ);
            image.m_6842_(true);
            image.m_31675_(true);
            image.m_6593_(caster.m_5446_());
            image.m_20340_(true);
            image.m_146922_(caster.m_146908_());
            // Every EquipmentSlot value is filled from m_41777_ of the caster's stack in that
            // slot.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                image.m_8061_(slot, caster.m_6844_(slot).m_41777_());
            }
            level.m_7967_(image);
            images.add(image);

            if (pop != null) {
                SpellMakerUtil.sendParticleBurst(
                        level, spawnX, caster.m_20186_() + 1.0, spawnZ, params, pop);
            }

            // Each image gets its own scheduled task, so all of them end together after
            // durationTicks.
            DelayedTaskScheduler.schedule(image::m_146870_, durationTicks);
        }

        // The first retarget pass runs in the same tick as the spawn, starting with the full
        // duration as its budget.
        retargetTick(level, caster, images, redirectRadius, durationTicks);
    }

    private void retargetTick(ServerLevel level, LivingEntity caster, List<ArmorStand> images,
                              float redirectRadius, int ticksLeft) {
        // This is the only exit from the loop; reaching it schedules nothing further.
        if (ticksLeft <= 0) return;

        List<ArmorStand> living = new ArrayList<>();
        for (ArmorStand image : images) {
            // Only images still passing m_6084_ are candidates, so a stand that has gone is never
            // handed to a mob.
            if (image.m_6084_()) living.add(image);
        }
        if (!living.isEmpty()) {
            // An axis-aligned box extending redirectRadius in every direction from the caster's
            // current coordinates, taken again on every pass so it follows the caster.
            AABB area = new AABB(
                    caster.m_20185_() - redirectRadius, caster.m_20186_() - redirectRadius,
                    caster.m_20189_() - redirectRadius,
                    caster.m_20185_() + redirectRadius, caster.m_20186_() + redirectRadius,
                    caster.m_20189_() + redirectRadius);
            // Only mobs whose m_5448_ is exactly this caster are redirected; mobs already chasing
            // an image are left alone.
            List<Mob> attackingCaster = level.m_6443_(Mob.class, area,
                    mob -> mob.m_5448_() == caster);
            for (Mob mob : attackingCaster) {
                ArmorStand closest = null;
                double closestDist = Double.MAX_VALUE;
                for (ArmorStand image : living) {
                    // Keeps the image with the smallest m_20280_ value; on a tie, the earlier
                    // image in the list wins because the comparison is strict.
                    double dist = image.m_20280_(mob);
                    if (dist < closestDist) {
                        closestDist = dist;
                        closest = image;
                    }
                }
                // Because living is non-empty here, closest is always set, and each mob gets a new
                // target via m_6710_.
                if (closest != null) mob.m_6710_(closest);
            }
        }

        // Rescheduling happens even when no images are left, so the loop keeps running until
        // ticksLeft falls to zero or below.
        DelayedTaskScheduler.schedule(() -> retargetTick(
                level, caster, images, redirectRadius, ticksLeft - RETARGET_INTERVAL_TICKS),
                RETARGET_INTERVAL_TICKS);
    }
}
