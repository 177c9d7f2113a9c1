/*
 * Throws a few block-shaped boulders that fly under gravity, bounce off surfaces at a random
 * angle, crush living entities along their path and then crumble. The cast method spawns each
 * boulder with its own jittered launch direction and its own empty hit set, then starts a separate
 * step chain for it. Each step adds gravity, clips the move against blocks, turns any block hit
 * into a bounce, moves the prop, damages what lies along the segment it travelled, and schedules
 * the next step. Once the caster check fails, the prop is gone, the lifetime is used up or too
 * many bounces have happened, crumble removes the prop and throws out dust.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ricochet Rubble Pack — a handful of boulders are hurled forward under gravity. Whenever one
 * strikes a wall, the floor or a ceiling it rebounds off that surface and is kicked off in a
 * random new direction, so the pack scatters unpredictably. Each boulder crushes what it touches,
 * once per target, and crumbles after its last bounce or its lifetime.
 */
public class RicochetRubblePackSpellTemplate implements SpellMakerTemplate {

    /**
     * This caps the number of boulders per cast and is also shown in the parameter label.
     */
    private static final int MAX_BOULDERS = 6;

    @Override public String id() { return "ricochet_rubble_pack"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Ricochet Rubble Pack"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("blockVisual", "minecraft:cobblestone", "Boulder Block Visual"),
                ParamDef.particleParam("particle", "minecraft:poof", "Bounce Dust Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("boulderCount", 4, "Number of Boulders (capped at " + MAX_BOULDERS + ")"),
                ParamDef.floatParam("launchSpeed", 0.9f, "Launch Speed (blocks/tick)"),
                ParamDef.floatParam("spreadDegrees", 25f, "Launch Spread"),
                ParamDef.floatParam("gravity", 0.06f, "Gravity (blocks/tick²)"),
                ParamDef.floatParam("bounciness", 0.8f, "Speed Kept Per Bounce"),
                ParamDef.floatParam("chaosDegrees", 40f, "Random Turn On Each Bounce"),
                ParamDef.intParam("maxBounces", 6, "Bounces Before Crumbling"),
                ParamDef.intParam("lifetimeTicks", 100, "Max Lifetime (ticks)"),
                ParamDef.floatParam("collisionThickness", 0.9f, "Boulder Contact Thickness"),
                ParamDef.floatParam("damage", 6f, "Crush Damage")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;
        BlockState state = resolveState(p);
        // The count is clamped to between 1 and 6, so 0 still throws one boulder and 10 throws
        // six.
        int count = Math.min(MAX_BOULDERS, Math.max(1, p.getInt("boulderCount", 4)));
        double speed = Math.max(0.1f, p.getFloat("launchSpeed", 0.9f));
        double spread = Math.toRadians(p.getFloat("spreadDegrees", 25f));
        RandomSource rnd = level.f_46441_;
        Vec3 look = caster.m_20154_().m_82541_();
        Vec3 origin = SpellMakerUtil.castOrigin(caster);
        SpellMakerUtil.playSoundId(level, origin, "minecraft:block.stone.break", 1.2f, 0.7f);
        for (int i = 0; i < count; i++) {
            // Each boulder gets its own random direction within spreadDegrees of the look vector,
            // so the pack fans out.
            Vec3 dir = jitter(look, spread, rnd);
            // Each boulder starts one block out along its own direction from the cast origin.
            Vec3 start = origin.m_82549_(dir.m_82490_(1.0));
            FallingBlockEntity boulder = SpellMakerUtil.spawnFrozenFallingBlockProp(level,
                    BlockPos.m_274561_(start.f_82479_, start.f_82480_, start.f_82481_), state);
            // A new hit set for each boulder means a target can be crushed once by each boulder,
            // so up to six times in one cast.
            step(level, caster, p, boulder, start, dir.m_82490_(speed), 0, 0, new HashSet<>());
        }
    }

    private void step(ServerLevel level, LivingEntity caster, ParamValues p, FallingBlockEntity boulder,
                      Vec3 pos, Vec3 vel, int age, int bounces, Set<LivingEntity> hit) {
        int lifetime = Math.max(1, p.getInt("lifetimeTicks", 100));
        int maxBounces = Math.max(0, p.getInt("maxBounces", 6));
        // The bounce test uses greater than, so with maxBounces 6 a boulder bounces a seventh time
        // and crumbles on the step after that. A null boulder is allowed, and the path is still
        // simulated without a prop.
        if (!caster.m_6084_() || (boulder != null && !boulder.m_6084_()) || age >= lifetime || bounces > maxBounces) {
            crumble(level, p, boulder, pos);
            return;
        }
        // Gravity is taken off the vertical speed before moving, so a throw that starts level at
        // the defaults is falling at 0.6 blocks per tick after 10 ticks without a bounce.
        Vec3 falling = vel.m_82520_(0, -Math.max(0f, p.getFloat("gravity", 0.06f)), 0);
        Vec3 next = pos.m_82549_(falling);
        HitResult block = level.m_45547_(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        Vec3 end = next;
        Vec3 newVel = falling;
        int newBounces = bounces;
        if (block.m_6662_() == HitResult.Type.BLOCK && block instanceof BlockHitResult blockHit) {
            Vec3 normal = Vec3.m_82528_(blockHit.m_82434_().m_122436_());
            // The stopping point is pushed 0.3 off the struck face, so the next clip does not
            // start inside the block.
            end = block.m_82450_().m_82549_(normal.m_82490_(0.3));
            // Mirror off the face, lose some speed, then turn by a random amount: the
            // "unpredictable" part of the ricochet.
            Vec3 mirrored = falling.m_82546_(normal.m_82490_(2 * falling.m_82526_(normal)));
            // Bounciness is clamped to between 0 and 1, so a bounce can never speed the boulder
            // up.
            double keep = Math.max(0f, Math.min(1f, p.getFloat("bounciness", 0.8f)));
            Vec3 turned = jitter(mirrored.m_82541_(), Math.toRadians(p.getFloat("chaosDegrees", 40f)), level.f_46441_);
            // Never let the turn send the boulder back into the face it bounced from.
            if (turned.m_82526_(normal) < 0.1) turned = turned.m_82549_(normal.m_82490_(0.1 - turned.m_82526_(normal))).m_82541_();
            // The speed after the bounce is the speed before it times keep, because mirroring does
            // not change length; 0.5 blocks per tick with keep 0.8 becomes 0.4.
            newVel = turned.m_82490_(mirrored.m_82553_() * keep);
            newBounces++;
            ParticleOptions dust = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:poof"));
            if (dust != null) SpellMakerUtil.spawnParticleRing(level, dust, end, 0.6, 8);
            // The pitch is chosen at random between 0.8 and 1.2 on each bounce.
            SpellMakerUtil.playSoundId(level, end, "minecraft:block.stone.hit", 1.0f, 0.8f + level.f_46441_.m_188501_() * 0.4f);
        }
        // The prop is set half a block below the path point.
        if (boulder != null) boulder.m_6034_(end.f_82479_, end.f_82480_ - 0.5, end.f_82481_);

        float damage = p.getFloat("damage", 6f);
        String school = p.getString("school", "irons_spellbooks:nature");
        double thickness = Math.max(0.1f, p.getFloat("collisionThickness", 0.9f));
        // Contact is tested along the segment actually travelled this step, which ends at the
        // bounce point when there is a hit.
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, pos, end, caster, thickness)) {
            if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, p);
        }
        // These copies give the scheduled lambda effectively final values.
        Vec3 at = end;
        Vec3 v = newVel;
        int b = newBounces;
        DelayedTaskScheduler.schedule(() -> step(level, caster, p, boulder, at, v, age + 1, b, hit), 1);
    }

    private void crumble(ServerLevel level, ParamValues p, FallingBlockEntity boulder, Vec3 pos) {
        // The prop is only removed if it is still there, so a boulder that is already gone just
        // leaves the dust.
        if (boulder != null && boulder.m_6084_()) boulder.m_146870_();
        ParticleOptions dust = SpellMakerUtil.resolveParticle(p.getResourceLocation("particle", "minecraft:poof"));
        if (dust != null) SpellMakerUtil.spawnParticleRing(level, dust, pos, 0.8, 10);
    }

    /** {@code dir} turned by a random angle up to {@code maxAngle} in a random direction. */
    private static Vec3 jitter(Vec3 dir, double maxAngle, RandomSource rnd) {
        // The side vector comes from WireframeSpellUtil.perpendicular, and up is the cross product
        // of dir and side, normalized, so together they give the sideways plane that the random
        // offset lies in.
        Vec3 side = WireframeSpellUtil.perpendicular(dir);
        Vec3 up = dir.m_82537_(side).m_82541_();
        double around = rnd.m_188500_() * Math.PI * 2;
        // The tilt is chosen evenly between 0 and maxAngle, and around picks the direction of the
        // tilt around dir.
        double tilt = rnd.m_188500_() * maxAngle;
        Vec3 off = side.m_82490_(Math.cos(around)).m_82549_(up.m_82490_(Math.sin(around)));
        // When side is a unit vector at right angles to dir, the result lies exactly tilt radians
        // away from dir; with a maxAngle of 0 it is just dir, normalized.
        return dir.m_82490_(Math.cos(tilt)).m_82549_(off.m_82490_(Math.sin(tilt))).m_82541_();
    }

    private static BlockState resolveState(ParamValues p) {
        // The blockVisual parameter names an item, and its block form is what the boulder shows.
        Item item = SpellMakerUtil.resolveItem(p.getResourceLocation("blockVisual", "minecraft:cobblestone"));
        Block block = Block.m_49814_(item);
        // Items with no block form fall back to cobblestone so the boulder always has a state.
        if (block == Blocks.f_50016_) block = Blocks.f_50652_;
        return block.m_49966_();
    }
}
