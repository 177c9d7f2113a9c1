/*
 * Defines a long-cast nature spell that raises a temporary smoke wall across the caster's facing.
 * On the server, onCast computes the wall's particle points and a bounding box once, then builds
 * one pulse task. Each pulse puffs smoke at every point and applies two effects to the entities
 * standing in the wall. The pulse runs at once and is then handed to DelayedTaskScheduler for each
 * later interval, so the wall stays where it was cast even if the caster moves. The level sets the
 * wall's width, its lifetime and the length of its effects.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.registry.ModParticles;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

@AutoSpellConfig
public class SmokeWallSpell extends AbstractSpell {

    /** Ticks between the wall's puffs of smoke and effects. */
    private static final int PULSE_TICKS = 20;

    private final ResourceLocation spellId =
            new ResourceLocation("myspellsaddon", "smoke_wall");

    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.UNCOMMON)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(5)
            .setCooldownSeconds(20)
            .build();

    public SmokeWallSpell() {
        this.manaCostPerLevel = 8;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        // A cast time of 15 goes with CastType.LONG below; the other spells in this package are
        // instant with a cast time of 0.
        this.castTime = 15;
        this.baseManaCost = 30;
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int level, LivingEntity caster) {
        return List.of(
                Component.m_237110_("ui.myspellsaddon.wall_width", getWallWidth(level)),
                Component.m_237110_("ui.myspellsaddon.wall_duration",
                        String.format("%.0f", getDuration(level) / 20f))
        );
    }

    @Override
    public DefaultConfig getDefaultConfig() { return defaultConfig; }

    @Override
    public ResourceLocation getSpellResource() { return spellId; }

    @Override
    public CastType getCastType() { return CastType.LONG; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity,
                       CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel serverLevel) {
            // (dx, dz) points forward along the yaw, and (px, pz) is at a right angle to it: their
            // dot product is -sin·cos + cos·sin = 0, so the wall runs across the caster's facing.
            double yaw = Math.toRadians(entity.m_146908_());
            double dx = -Math.sin(yaw);
            double dz =  Math.cos(yaw);
            double px =  Math.cos(yaw);
            double pz =  Math.sin(yaw);

            int width  = getWallWidth(spellLevel);
            int height = 3;
            double forward = 3.0;
            double spacing = 1.0;

            // The wall's centre sits 3 blocks forward along (dx, dz), at the caster's own y.
            double originX = entity.m_20185_() + dx * forward;
            double originY = entity.m_20186_();
            double originZ = entity.m_20189_() + dz * forward;

            // Columns run from -half to half, giving 2 * half + 1 of them. For example, width 5
            // gives half 2 and 5 columns, each with 3 points at 0.5, 1.5 and 2.5 above originY,
            // for 15 points in all.
            int half = width / 2;

            List<Vec3> wallPositions = new ArrayList<>();
            for (int w = -half; w <= half; w++) {
                double bx = originX + px * (w * spacing);
                double bz = originZ + pz * (w * spacing);
                for (int h = 0; h < height; h++) {
                    wallPositions.add(new Vec3(bx, originY + h + 0.5, bz));
                }
            }

            int duration = getDuration(spellLevel);
            int blindDuration = getBlindDuration(spellLevel);

            // Coarse box around the wall; entities are then filtered to the wall's footprint
            // The extra 1.5 past the wall's end keeps entities whose centre is near the ends or
            // slightly off the plane inside the coarse box.
            double boundsHalf = (half + 1) * spacing + 1.5;
            // The box is square in x and z around the wall's centre, so it covers the wall at any
            // yaw. With half 2, boundsHalf is 4.5, so the box spans 9 blocks each way and 4 blocks
            // in height.
            AABB checkBox = new AABB(
                    originX - boundsHalf, originY - 0.5, originZ - boundsHalf,
                    originX + boundsHalf, originY + height + 0.5, originZ + boundsHalf
            );

            // The wall stands for its duration: the smoke is puffed again and whoever stands in it
            // is blinded and slowed once a second, starting at the cast.
            Runnable pulse = () -> {
                for (Vec3 p : wallPositions) {
                    serverLevel.m_8767_(ModParticles.CUSTOM_SMOKE.get(),
                            p.f_82479_, p.f_82480_, p.f_82481_,
                            7, 0.2, 0.3, 0.2, 0.005);
                }

                // The lambda reads only values fixed at cast time, so every later pulse affects
                // the same spot. The caster is always excluded from their own wall.
                level.m_6443_(LivingEntity.class, checkBox,
                        e -> e != entity).forEach(e -> {
                    double ex = e.m_20185_() - originX;
                    double ez = e.m_20189_() - originZ;
                    // Distance along wall axis
                    double along = Math.abs(ex * px + ez * pz);
                    // Depth (distance from wall plane)
                    double depth = Math.abs(ex * dx + ez * dz);
                    // An entity counts as inside when it is within (half + 1) blocks along the
                    // wall (3.0 for half 2) and within 1.2 blocks of the wall's plane.
                    if (along <= (half + 1) * spacing && depth <= 1.2) {
                        // The blind duration is longer than PULSE_TICKS at every level, so anyone
                        // who stays inside is hit again while the effects are still active.
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, blindDuration, 0, false, true));
                        e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, blindDuration, 0, false, true));
                    }
                });
            };
            pulse.run();
            // Pulses are scheduled at 20, 40 and so on while t stays below duration. At level 1
            // the duration is 160, giving pulses at 20 through 140: seven scheduled plus the
            // immediate one.
            for (int t = PULSE_TICKS; t < duration; t += PULSE_TICKS) {
                DelayedTaskScheduler.schedule(pulse, t);
            }
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    private int getWallWidth(int level) {
        // width in blocks: 3 at level 1, increasing by 1 per level (max 7 at level 5)
        return Math.min(3 + (level - 1), 7);
    }

    private int getBlindDuration(int level) {
        // Blindness and slowness duration grows with level
        return 40 + level * 10 + 40;
    }

    private int getDuration(int level) {
        // This is 140 plus 20 per level: 160 ticks at level 1 (shown as 8 seconds) and 240 at
        // level 5 (shown as 12).
        return 100 + level * 20 + 40;
    }
}
