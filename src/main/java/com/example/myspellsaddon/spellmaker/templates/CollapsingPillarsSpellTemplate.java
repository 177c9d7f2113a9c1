/*
 * Builds an attack spell that raises four columns of visual props around a ground point and, after
 * a delay, swings them down toward that point. cast works out the centre and each pillar's base
 * and inward direction, spawns the segments, starts rise, and schedules topple for 8 + delay ticks
 * later. rise and topple each reschedule themselves one tick at a time through
 * DelayedTaskScheduler and share the same segments list. Only pillar index 0 plays the sounds and
 * deals centre damage, so those happen once per cast.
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
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Collapsing Pillars.
 *
 * <p>Four visual "pillars" of props rise from the ground at the diagonals around a target
 * point. After a short delay they topple toward the centre, dealing damage along the fall
 * line and at the centre and kicking up dust, then are removed.</p>
 */
public class CollapsingPillarsSpellTemplate implements SpellMakerTemplate {

    /**
     * Number of steps topple takes to go from upright to flat; progress reaches 1 at t = 12, and
     * the landing effects run on that call, so a fall spans 13 scheduled calls.
     */
    private static final int FALL_TICKS = 12;

    @Override public String id() { return "collapsing_pillars"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Collapsing Pillars"; }

    /**
     * Template-specific keys come first, then the shared DoT, one particle slot and spell-only
     * groups; keys and defaults here must match those read in cast and topple.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:stone_bricks", "Pillar Visual"),
                ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 20f, "Range"),
                ParamDef.floatParam("spread", 4f, "Pillar Distance"),
                ParamDef.intParam("height", 5, "Pillar Height (blocks)"),
                ParamDef.intParam("delayTicks", 20, "Delay Before Toppling (ticks)"),
                ParamDef.floatParam("damage", 8f, "Pillar Damage"),
                ParamDef.floatParam("centerDamage", 8f, "Extra Damage at the Centre")));
        params.addAll(SpellMakerUtil.dotParams(false));
        params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:campfire_cosy_smoke"));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell override handles the cast, none of the pillar logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 centre = DrawnSpellUtil.enemyGroundPoint(level, caster, v.getFloat("range", 20f));
        // User values are clamped: spread to at least 1.5, height to 2..12 segments (20 becomes
        // 12, 0 becomes 2), and delay to at least 1 tick.
        double spread = Math.max(1.5f, v.getFloat("spread", 4f));
        int height = Math.max(2, Math.min(12, v.getInt("height", 5)));
        int delay = Math.max(1, v.getInt("delayTicks", 20));

        SpellMakerUtil.playSoundId(level, centre, "minecraft:block.stone.place", 1.5f, 0.5f);

        // Four pillars at the diagonals around the centre.
        for (int i = 0; i < 4; i++) {
            // Angles pi/4, 3pi/4, 5pi/4 and 7pi/4 put the bases on the diagonals; with spread 4
            // each base is offset about 2.83 blocks in both x and z before ground snapping.
            double angle = Math.PI / 4.0 + i * Math.PI / 2.0;
            Vec3 base = SpellMakerUtil.groundSnap(level, caster, centre.m_82520_(Math.cos(angle) * spread, 0.0, Math.sin(angle) * spread));
            // Horizontal unit vector from the snapped base to the centre, ignoring height
            // difference; it is both the facing passed to the props and the direction the pillar
            // falls.
            Vec3 inward = new Vec3(centre.f_82479_ - base.f_82479_, 0.0, centre.f_82481_ - base.f_82481_).m_82541_();

            // Spawn the pillar's segments; they rise and then topple.
            List<SpellVisualProp> segments = new ArrayList<>();
            for (int s = 0; s < height; s++) {
                // Every segment spawns at the base; rise spreads them upward over the next ticks.
                segments.add(SpellVisualProp.spawn(level, base, v, "mainVisual", "minecraft:stone_bricks", delay + 60));
            }
            // rise takes 8 ticks, which is why topple is scheduled at 8 + delay: toppling starts
            // only after the pillar is fully raised.
            rise(level, segments, base, inward, 0, 8);

            final boolean playTopple = i == 0; // only the first pillar plays sounds and hits the centre
            DelayedTaskScheduler.schedule(() -> topple(level, caster, v, segments, base, inward, centre,
                    0, playTopple), 8 + delay);
        }
    }

    /** Raises the segments up their pillar over a few ticks. */
    private void rise(ServerLevel level, List<SpellVisualProp> segments, Vec3 base, Vec3 inward, int t, int total) {
        // Segment i sits (i + 0.5) * progress above the base, so fully raised centres are at 0.5,
        // 1.5, 2.5 and so on; at t = 4 of 8, segment 2 is at 1.25.
        double progress = Math.min(1.0, (double) t / total);
        for (int i = 0; i < segments.size(); i++) {
            segments.get(i).place(base.m_82520_(0.0, (i + 0.5) * progress, 0.0), inward);
        }
        // The call with t equal to total places the final height and schedules nothing, ending the
        // chain.
        if (t < total) DelayedTaskScheduler.schedule(() -> rise(level, segments, base, inward, t + 1, total), 1);
    }

    /** Swings the pillar from upright to lying along the fall direction. */
    private void topple(ServerLevel level, LivingEntity caster, ParamValues v, List<SpellVisualProp> segments,
                        Vec3 base, Vec3 inward, Vec3 centre, int t, boolean playTopple) {
        double progress = Math.min(1.0, (double) t / FALL_TICKS);
        // Gravity-ish: start near-vertical, accelerate toward horizontal.
        double angle = progress * progress * (Math.PI / 2.0);
        // fallDir blends up and inward with total length 1; since angle grows with progress
        // squared, t = 6 gives 22.5 degrees and t = 12 gives 90 degrees, purely inward.
        Vec3 fallDir = new Vec3(0.0, Math.cos(angle), 0.0).m_82549_(inward.m_82490_(Math.sin(angle)));

        for (int i = 0; i < segments.size(); i++) {
            // Each segment keeps distance i + 0.5 from the base along fallDir, so the column turns
            // as a rigid line about its base.
            segments.get(i).place(base.m_82549_(fallDir.m_82490_(i + 0.5)), fallDir);
        }

        // The grinding sound plays on the first topple step only, and only for pillar 0.
        if (t == 0 && playTopple) {
            SpellMakerUtil.playSoundId(level, centre, "minecraft:block.grindstone.use", 1.5f, 0.4f);
        }

        // Earlier steps reschedule and return, so damage and dust happen once, on the call where t
        // equals FALL_TICKS.
        if (t < FALL_TICKS) {
            DelayedTaskScheduler.schedule(() -> topple(level, caster, v, segments, base, inward, centre, t + 1, playTopple), 1);
            return;
        }

        // Landing: damage the line of fall and the centre, and kick up dust.
        String school = v.getString("school", "irons_spellbooks:evocation");
        // The fall line extends one block inward per segment; with height 5 and spread 4 it runs
        // about a block past the centre.
        Vec3 end = base.m_82549_(inward.m_82490_(segments.size()));
        double half = 1.3;
        for (LivingEntity target : SpellFx.line(level, caster, base.m_82520_(0, 0.5, 0), end.m_82520_(0, 0.5, 0), half)) {
            target.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("damage", 8f), school, v);
        }
        ParticleOptions dust = SpellFx.particle(v, "particle", "minecraft:campfire_cosy_smoke", ParticleTypes.f_123777_);
        // Two dust particles per segment, e.g. 10 for height 5.
        SpellMakerUtil.spawnParticleLine(level, dust, base.m_82520_(0, 0.3, 0), end.m_82520_(0, 0.3, 0), segments.size() * 2);

        // Centre damage and the burst are gated on pillar 0 so four pillars do not multiply them;
        // an enemy near the centre can still also take line damage from each pillar that reaches
        // it.
        if (playTopple) {
            SpellMakerUtil.playSoundId(level, centre, "minecraft:entity.generic.explode", 1.5f, 0.6f);
            for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, centre.m_82520_(0, 0.5, 0), 1.6)) {
                target.f_19802_ = 0;
                SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("centerDamage", 8f), school, v);
            }
            SpellMakerUtil.sendParticleBurst(level, centre.f_82479_, centre.f_82480_ + 0.5, centre.f_82481_, v, dust);
        }

        // The toppled segments stay visible for 30 ticks after landing before removal.
        DelayedTaskScheduler.schedule(() -> segments.forEach(SpellVisualProp::m_146870_), 30);
    }
}
