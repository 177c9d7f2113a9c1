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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Avalanche Roll.
 *
 * <p>Spawns a snowball prop just in front of the caster and rolls it
 * along the horizontal aiming direction. Every tick, an AOE check picks
 * up any living entities in the rolling path and <em>carries them
 * along</em> around the ball. The ball grows linearly in size over the
 * roll distance. When the ball has rolled its configured distance (or
 * the caster dies) it stops and bursts — outward damage scaled by the
 * roll progress plus an outward fling and upward pop for every target.</p>
 *
 * <p>Configurable knobs:</p>
 * <ul>
 *   <li>{@code rollDistance} — max distance the ball travels</li>
 *   <li>{@code rollSpeed} — blocks per tick</li>
 *   <li>{@code startRadius} / {@code endRadius} — size at start and end of the roll</li>
 *   <li>{@code carryDamagePerSecond} — damage dealt to carried entities
 *       once per second while the ball is rolling</li>
 *   <li>{@code burstDamage} / {@code burstDamageAtFullSize} — burst
 *       damage, interpolated by roll progress</li>
 *   <li>{@code flingStrength} — how hard the burst flings targets
 *       away from the burst center</li>
 * </ul>
 *
 * <p>Uses {@link SpellVisualProp} for the rolling visual (a snow item
 * display that scales each tick).</p>
 */
public class AvalancheRollSpellTemplate implements SpellMakerTemplate
{
    @Override
    public String id() { return "avalanche_roll"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.DISASTERS; }

    @Override
    public String displayName() { return "Avalanche Roll"; }

    @Override
    public List<ParamDef> params()
    {
        var list = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snow_block", "Ball Visual"),
            ParamDef.particleParam("particle", "minecraft:snowflake", "Rolling Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ice", "School"),
            ParamDef.floatParam("rollDistance", 20f, "Roll Distance"),
            ParamDef.floatParam("rollSpeed", 0.4f, "Roll Speed (blocks/tick)"),
            ParamDef.floatParam("startRadius", 0.8f, "Starting Size"),
            ParamDef.floatParam("endRadius", 3.0f, "Final Size"),
            ParamDef.floatParam("carryDamagePerSecond", 1.5f, "Damage Per Second While Carried"),
            ParamDef.floatParam("burstDamage", 6.0f, "Burst Damage at Starting Size"),
            ParamDef.floatParam("burstDamageAtFullSize", 20.0f, "Burst Damage at Final Size"),
            ParamDef.floatParam("flingStrength", 1.0f, "Fling Strength")
        ));
        list.addAll(SpellMakerUtil.dotParams(false));
        list.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:snowflake"));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel world, LivingEntity caster, ParamValues values)
    {
        // When a bound spell override handles the cast, none of the roll runs.
        if (SpellMakerUtil.tryBoundSpellOverride(world, caster, values)) return;

        // Horizontal aim direction (y=0, normalized). If the caster
        // is looking straight up / down, fall back to +Z so the roll
        // has a defined direction.
        Vec3 look = caster.m_20154_();
        // Vertical look is dropped so the ball rolls level. The squared length is tested before
        // normalizing because a zero vector cannot be normalized.
        Vec3 rollDir = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (rollDir.m_82556_() < 1.0e-4) rollDir = new Vec3(0, 0, 1);
        else rollDir = rollDir.m_82541_();

        Vec3 startPos = caster.m_20182_().m_82549_(rollDir.m_82490_(1.5));
        startPos = SpellMakerUtil.groundSnap(world, caster, startPos);

        // Speed is floored at 0.1 so a zero or negative setting cannot stall the roll or make the
        // tick count below infinite. With defaults, 20 / 0.4 = 50 ticks plus 10 slack gives 60, so
        // the prop lives 65 ticks.
        float speed = Math.max(0.1f, values.getFloat("rollSpeed", 0.4f));
        // This uses the raw rollDistance. rollTick floors it at 1, so a very small setting still
        // rolls at least one block.
        int maxTicks = (int) Math.ceil(values.getFloat("rollDistance", 20f) / speed) + 10;

        // Spawn the rolling prop. We keep a reference and re-position
        // + visually-scale it each tick. The lifetime has some slack
        // beyond the expected roll duration.
        SpellVisualProp prop = SpellVisualProp.spawn(world, startPos, values, "mainVisual",
            "minecraft:snow_block", maxTicks + 5);

        SpellMakerUtil.playSoundId(world, startPos, "minecraft:block.snow.break", 1.2f, 0.6f);

        // Start the roll tick loop.
        rollTick(world, caster, values, prop, startPos, rollDir, 0.0, new ArrayList<>(), 0);
    }

    /**
     * Runs once per tick by rescheduling itself. The same carried list instance is passed forward
     * on every call, so entities stay carried until they die or the ball bursts.
     */
    private void rollTick(ServerLevel world, LivingEntity caster, ParamValues values,
                           SpellVisualProp prop, Vec3 pos, Vec3 dir,
                           double distanceTravelled, List<LivingEntity> carried, int tick)
    {
        // Drop dead/removed carried entries before doing work.
        carried.removeIf(e -> !e.m_6084_());

        float rollDistance = Math.max(1f, values.getFloat("rollDistance", 20f));
        // Progress is capped at 1 so the radius never overshoots endRadius. For example, halfway
        // through a 20-block roll the defaults give 0.8 + 2.2 * 0.5 = 1.9.
        float progress = (float) Math.min(1.0, distanceTravelled / rollDistance);
        float startR = values.getFloat("startRadius", 0.8f);
        float endR = values.getFloat("endRadius", 3.0f);
        float currentRadius = startR + (endR - startR) * progress;

        // The end condition is checked before moving, so the burst happens at the last reached
        // position with the radius for that position.
        if (distanceTravelled >= rollDistance || !caster.m_6084_())
        {
            burst(world, caster, values, prop, pos, currentRadius, progress, carried);
            return;
        }

        // Advance position along the roll direction.
        float speed = Math.max(0.1f, values.getFloat("rollSpeed", 0.4f));
        Vec3 newPos = SpellMakerUtil.groundSnap(world, caster, pos.m_82549_(dir.m_82490_(speed)));

        // Visual scale grows with currentRadius / unit-radius.
        Vec3 visualPos = newPos.m_82520_(0, currentRadius, 0);
        float scaleMult = values.getFloat("mainVisualScale", 1.0f);
        ItemStack visualStack = prop.m_7846_().m_41777_();
        // The scale is clamped to 0.1 to 10. With defaults it runs from 0.8 * 1.6 = 1.28 up to 3.0
        // * 1.6 = 4.8.
        visualStack.m_41784_().m_128350_("MsaVisualScale",
            Math.max(0.1f, Math.min(10f, scaleMult * currentRadius * 1.6f)));
        prop.m_37446_(visualStack); // sync the scaled stack
        prop.place(visualPos.m_82520_(0, -currentRadius * 0.5, 0), dir);

        // Carry check — anything within currentRadius+0.5 of the ball
        // center gets added to the carried list.
        double pickUpRadius = currentRadius + 0.5;
        for (LivingEntity candidate : SpellMakerUtil.gatherInRadius(world, visualPos, pickUpRadius, caster))
        {
            // The contains check stops an entity being added twice, which would double its damage
            // and give it two orbit slots.
            if (!carried.contains(candidate))
            {
                carried.add(candidate);
                SpellMakerUtil.playSoundId(world, visualPos, "minecraft:block.powder_snow.step", 1.0f, 0.7f);
            }
        }

        // Drag carried mobs along around the ball + apply the
        // per-second carry damage.
        String school = values.getString("school", "irons_spellbooks:ice");
        float dpsTick = values.getFloat("carryDamagePerSecond", 1.5f);
        for (int i = 0; i < carried.size(); i++)
        {
            LivingEntity ent = carried.get(i);
            // Each carried entity gets an evenly spaced phase of 2π / n around the ball, and the
            // whole ring turns 0.4 radians per tick.
            double jitter = tick * 0.4 + i * Math.PI * 2 / Math.max(1, carried.size());
            double ox = Math.cos(jitter) * currentRadius * 0.6, oz = Math.sin(jitter) * currentRadius * 0.6;
            Vec3 carryPos = visualPos.m_82520_(ox, currentRadius * 0.3, oz);
            // The vertical position is offset by half the entity's height so its middle sits on
            // the carry point rather than its feet.
            ent.m_6021_(carryPos.f_82479_, carryPos.f_82480_ - ent.m_20206_() * 0.5, carryPos.f_82481_);
            ent.m_20256_(Vec3.f_82478_);
            // Fall distance is reset each tick so carried entities are not hurt by the lift when
            // they are released.
            ent.f_19789_ = 0f;
            ent.f_19864_ = true;
            // Apply damage every 20 ticks so per-second cadence holds.
            if (tick % 20 == 0)
            {
                SpellMakerUtil.applyDamage(world, caster, caster, ent, dpsTick, school, values);
            }
        }

        // Rolling particles trail.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null && tick % 2 == 0)
        {
            SpellParticles.send(world, particle, newPos.f_82479_, newPos.f_82480_ + 0.1, newPos.f_82481_,
                3 + (int) (currentRadius * 3), currentRadius * 0.6, 0.1, currentRadius * 0.6, 0.02);
        }

        // Reschedule. 1 tick delay per the per-tick roll loop.
        final double nextDistance = distanceTravelled + speed;
        final int nextTick = tick + 1;
        DelayedTaskScheduler.schedule(
            () -> rollTick(world, caster, values, prop, newPos, dir, nextDistance, carried, nextTick), 1);
    }

    private void burst(ServerLevel world, LivingEntity caster, ParamValues values,
                        SpellVisualProp prop, Vec3 pos, float radius, float progress,
                        List<LivingEntity> carried)
    {
        // Retire the visual.
        prop.m_146870_();

        Vec3 burstPos = pos.m_82520_(0, radius, 0);
        // Burst damage is a linear interpolation by progress. For example, at progress 0.5 the
        // defaults give 6 + (20 - 6) * 0.5 = 13.
        float burstDamage = values.getFloat("burstDamage", 6.0f)
            + (values.getFloat("burstDamageAtFullSize", 20.0f) - values.getFloat("burstDamage", 6.0f)) * progress;
        float flingStrength = values.getFloat("flingStrength", 1.0f);
        String school = values.getString("school", "irons_spellbooks:ice");

        // Damage every carried entity + a small ring around the burst
        // for entities that weren't carried.
        List<LivingEntity> burstTargets = new ArrayList<>(carried);
        // Add anyone within radius + 1.5 of the burst that isn't
        // already in carried.
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(world, burstPos, radius + 1.5, caster))
        {
            if (!burstTargets.contains(e)) burstTargets.add(e);
        }
        for (LivingEntity t : burstTargets)
        {
            if (!caster.m_6084_()) break;
            // This counter is cleared so the burst is not absorbed by the hit cooldown from a
            // recent carry-damage tick.
            t.f_19802_ = 0;
            SpellMakerUtil.applyDamage(world, caster, caster, t, burstDamage, school, values);
            // Horizontal fling away from the burst center (random if the
            // target sits right on it) + upward pop. Magnitude scales
            // linearly with `flingStrength`.
            Vec3 toTarget = t.m_20182_().m_82546_(burstPos);
            // A target sitting on the centre has no horizontal direction, so a random horizontal
            // one is used instead of normalizing a near-zero vector.
            if (toTarget.m_165925_() < 1.0e-4)
            {
                toTarget = new Vec3(world.f_46441_.m_188500_() - 0.5, 0, world.f_46441_.m_188500_() - 0.5);
            }
            Vec3 flingDir = new Vec3(toTarget.f_82479_, 0, toTarget.f_82481_).m_82541_().m_82490_(flingStrength);
            t.m_20334_(flingDir.f_82479_, 0.5 * flingStrength, flingDir.f_82481_);
            t.f_19864_ = true;
        }

        // Visual: big puff at the burst center.
        SpellParticles.send(world, ParticleTypes.f_123813_, burstPos.f_82479_, burstPos.f_82480_, burstPos.f_82481_, 2,
            radius * 0.4, radius * 0.4, radius * 0.4, 0.0);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            values.getResourceLocation("particle", "minecraft:snowflake"));
        if (particle != null)
        {
            SpellMakerUtil.sendParticleBurst(world, burstPos.f_82479_, burstPos.f_82480_, burstPos.f_82481_, values, particle);
        }
        SpellMakerUtil.playSoundId(world, burstPos, "minecraft:block.snow.break", 2.0f, 0.5f);
    }
}
