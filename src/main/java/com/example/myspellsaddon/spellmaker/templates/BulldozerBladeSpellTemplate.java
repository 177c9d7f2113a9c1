/*
 * Implements an attack spell that pushes a row of block visuals forward from the caster, picks up
 * living entities the row touches and carries them along, then slams them for damage. `cast`
 * clamps the parameters, spawns one visual per blade block and calls `push` for step 0. `push`
 * reschedules itself one tick later through `DelayedTaskScheduler` with step + 1 until step
 * reaches `totalTicks`. The same `blade` and `hit` lists are passed to every step, so an entity
 * picked up early stays pinned for the rest of the run. `slam` scales its damage with the size of
 * that pile, and the visuals are discarded ten ticks later.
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
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class BulldozerBladeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "bulldozer_blade"; }
    @Override public TemplateCategory category() { return TemplateCategory.ATTACK; }
    @Override public String displayName() { return "Bulldozer Blade"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an `ArrayList` because `List.of` cannot be changed and the shared parameter
        // groups are appended below.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:iron_block", "Blade Visual"),
                ParamDef.particleParam("particle", "minecraft:campfire_cosy_smoke", "Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("width", 5f, "Blade Width"),
                ParamDef.floatParam("distance", 14f, "Push Distance"),
                ParamDef.floatParam("speed", 0.5f, "Speed (blocks/tick)"),
                ParamDef.floatParam("damage", 5f, "Slam Damage"),
                ParamDef.floatParam("pileBonus", 2f, "Bonus per Enemy in the Pile")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:campfire_cosy_smoke"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When the bound-spell override handles the cast, no blade is built.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;

        Vec3 forward = SpellFx.flatForward(caster);
        // Swaps forward's two horizontal components and negates one, giving a horizontal vector
        // perpendicular to forward; forward (0,0,1) gives right (-1,0,0).
        Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        double width = Math.max(1, v.getFloat("width", 5));
        double distance = Math.max(2, v.getFloat("distance", 14));
        double speed = Math.max(0.1f, v.getFloat("speed", 0.5f));
        // One push step per tick: the defaults give ceil(14 / 0.5) = 28 steps, and the 0.1 speed
        // floor gives at most distance × 10 steps, e.g. 140 for 14 blocks.
        int totalTicks = (int) Math.ceil(distance / speed);
        // At least two blocks, which also keeps the `blade.size() - 1` divisor in `push` from
        // being zero; width 5 gives 5 blocks and width 1 gives 2.
        int bladeBlocks = Math.max(2, (int) Math.ceil(width));

        // Build the wide blade of block visuals in front of the caster
        List<SpellVisualProp> blade = new ArrayList<>();
        Vec3 startCenter = caster.m_20182_().m_82549_(forward.m_82490_(1.5));
        for (int i = 0; i < bladeBlocks; i++) {
            // Every visual spawns at the start center and is spread out by the first `push`; the
            // `totalTicks + 20` lifetime outlasts the push plus the 10-tick cleanup delay.
            blade.add(SpellVisualProp.spawn(level, startCenter, v, "mainVisual", "minecraft:iron_block", totalTicks + 20));
        }
        SpellMakerUtil.playSoundId(level, startCenter, "minecraft:block.piston.extend", 1.5f, 0.5f);

        List<LivingEntity> hit = new ArrayList<>();
        // Step 0 runs right away in this call, and later steps run from the scheduler.
        push(level, caster, v, blade, startCenter, forward, right, width, speed, hit, 0, totalTicks);
    }

    private void push(ServerLevel level, LivingEntity caster, ParamValues v, List<SpellVisualProp> blade,
                      Vec3 startCenter, Vec3 forward, Vec3 right, double width, double speed,
                      List<LivingEntity> hit, int step, int totalTicks) {
        // If the caster fails this check, the visuals are discarded with no slam, and carried
        // entities are left where they stand.
        if (!caster.m_6084_()) {
            blade.forEach(SpellVisualProp::m_146870_);
            return;
        }
        // Recomputed from `startCenter` each step rather than accumulated, so step n sits n ×
        // speed ahead before ground snapping; step 28 at 0.5 is 14 blocks out.
        Vec3 center = startCenter.m_82549_(forward.m_82490_(step * speed));
        center = SpellMakerUtil.groundSnap(level, caster, center);

        // Place the blade blocks across the front edge
        for (int i = 0; i < blade.size(); i++) {
            // Spreads the blocks evenly from -width/2 to +width/2; five blocks over width 5 sit at
            // -2.5, -1.25, 0, 1.25 and 2.5.
            double offset = (((double) i / (blade.size() - 1)) - 0.5) * width;
            Vec3 spot = center.m_82549_(right.m_82490_(offset)).m_82520_(0, 0.5, 0);
            blade.get(i).place(spot, forward);
        }

        // Pick up anything touching the blade
        for (LivingEntity t : SpellFx.line(level, caster, center.m_82549_(right.m_82490_(-width / 2)).m_82520_(0, 0.8, 0),
                center.m_82549_(right.m_82490_(width / 2)).m_82520_(0, 0.8, 0), 1.4)) {
            // Each entity joins the pile and plays the knockback sound only once per cast.
            if (!hit.contains(t)) {
                hit.add(t);
                SpellMakerUtil.playSoundId(level, t.m_20182_(), "minecraft:entity.player.attack.knockback", 1f, 0.8f);
            }
        }
        // Carry pinned-on targets along — they get shoved forward with the blade
        hit.removeIf(t -> !t.m_6084_());
        Vec3 frontEdge = center.m_82549_(forward.m_82490_(1.0));
        for (LivingEntity t : hit) {
            // Pin them onto the blade face
            double offset = Math.max(-width / 2, Math.min(width / 2, t.m_20182_().m_82546_(center).m_82526_(right)));
            Vec3 pinned = frontEdge.m_82549_(right.m_82490_(offset));
            // Height takes the larger of the current and pinned Y, so airborne targets are not
            // pulled down; velocity is zeroed every step.
            t.m_6021_(pinned.f_82479_, Math.max(t.m_20186_(), pinned.f_82480_), pinned.f_82481_);
            t.m_20256_(Vec3.f_82478_);
            t.f_19864_ = true;
        }

        // Dust is emitted on steps 0, 3, 6 and so on.
        if (step % 3 == 0) {
            ParticleOptions p = SpellFx.particle(v, "particle", "minecraft:campfire_cosy_smoke", ParticleTypes.f_123777_);
            SpellParticles.send(level, p, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 4, width / 3, 0.1, 0.3, 0.01);
        }

        // The final step still moves and pins the pile before slamming, and no further step is
        // scheduled.
        if (step >= totalTicks) {
            slam(level, caster, v, center, forward, hit);
            DelayedTaskScheduler.schedule(() -> blade.forEach(SpellVisualProp::m_146870_), 10);
            return;
        }
        DelayedTaskScheduler.schedule(() -> push(level, caster, v, blade, startCenter, forward, right,
                width, speed, hit, step + 1, totalTicks), 1);
    }

    /** The big crash at the end — damage that gets stronger with more enemies piled up. */
    private void slam(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 center, Vec3 forward, List<LivingEntity> pile) {
        SpellMakerUtil.playSoundId(level, center, "minecraft:entity.generic.explode", 1.2f, 0.7f);
        if (pile.isEmpty()) return;
        Vec3 p = center.m_82549_(forward.m_82490_(1.5));
        float dmg = v.getFloat("damage", 5) + v.getFloat("pileBonus", 2) * (pile.size() - 1);
        String school = v.getString("school", "irons_spellbooks:evocation");
        for (LivingEntity t : pile) {
            // Shove them to the front of the pile
            t.m_6021_(p.f_82479_ + (t.m_217043_().m_188500_() - 0.5) * 0.6, p.f_82480_, p.f_82481_ + (t.m_217043_().m_188500_() - 0.5) * 0.6);
            t.f_19802_ = 0; // so the slam damage always lands
            SpellMakerUtil.applyDamage(level, caster, caster, t, dmg, school, v);
            // After the hit, each target is launched at 0.6 × forward horizontally and 0.35
            // upward.
            t.m_20334_(forward.f_82479_ * 0.6, 0.35, forward.f_82481_ * 0.6);
            t.f_19864_ = true;
        }
        ParticleOptions explode = SpellFx.particle(v, "particle", "minecraft:campfire_cosy_smoke", ParticleTypes.f_123777_);
        SpellMakerUtil.sendParticleBurst(level, p.f_82479_, p.f_82480_ + 0.5, p.f_82481_, v, explode);
    }
}
