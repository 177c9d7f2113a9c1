/*
 * Mounts the caster on the living entity nearest a point it aims at and steers that mount from the
 * caster's movement input. cast finds and mounts the beast, then starts rideTick, which
 * re-schedules itself every tick with an incremented counter. Each tick it overrides the mob's own
 * AI and sets the beast's horizontal velocity and facing. It also stabs the beast every 20 ticks
 * and rams entities ahead of it every 10 ticks. The ride ends when either entity dies, the caster
 * gets off, or the duration runs out, and ending dismounts the caster with a small upward hop.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Grabs a beast near the caster's aim point and rides it: movement input steers it along the caster's
 * look, and while riding the caster periodically stabs the beast and rams anything it runs into. */
public class BeastRiderSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "beast_rider"; }
    @Override public TemplateCategory category() { return TemplateCategory.RIDES; }
    @Override public String displayName() { return "Beast Rider"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:damage_indicator", "Stab Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 12.0f, "Max Targeting Range"),
                ParamDef.floatParam("searchRadius", 4.0f, "Radius Around the Aimed Point to Find a Beast"),
                ParamDef.intParam("durationTicks", 160, "Ride Duration (ticks)"),
                ParamDef.floatParam("rideSpeed", 0.3f, "Steering Speed (blocks/tick)"),
                ParamDef.floatParam("stabDamage", 3.0f, "Stab Damage Per Second"),
                ParamDef.floatParam("ramDamage", 6.0f, "Damage When Ramming Other Enemies")));
        p.addAll(SpellMakerUtil.dotParams(false));
        p.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:damage_indicator"));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // When a bound spell is configured it replaces the ride.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
        Vec3 aim = DrawnSpellUtil.enemyAimPoint(level, caster, v.getFloat("range", 12.0f));
        // The caster is passed to the search, and the nearest living entity within the search
        // radius of the aim point becomes the mount.
        LivingEntity beast = SpellMakerUtil.findNearestLiving(level, aim,
                v.getFloat("searchRadius", 4.0f), caster);
        // A beast that already carries a passenger is refused, so the caster never shares a mount.
        if (beast == null || beast.m_20160_()) return;
        // Any current mount is left first, because an entity rides only one vehicle at a time.
        if (caster.m_20159_()) caster.m_8127_();
        // Mounting is forced, and a refusal ends the cast before any ticking starts.
        if (!caster.m_7998_(beast, true)) return;
        SpellMakerUtil.playSoundId(level, beast.m_20182_(), "minecraft:entity.horse.saddle", 1.0f, 0.8f);

        int duration = Math.max(1, v.getInt("durationTicks", 160));
        rideTick(level, caster, v, beast, 0, duration);
    }

    private void rideTick(ServerLevel level, LivingEntity caster, ParamValues v,
                          LivingEntity beast, int elapsed, int duration) {
        // Also stops when the caster is no longer on this beast, for example after dismounting by
        // hand. On every exit the caster gets +0.4 upward velocity and its fall distance is reset
        // so the hop off deals no fall damage.
        if (!caster.m_6084_() || !beast.m_6084_() || caster.m_20202_() != beast || elapsed >= duration) {
            if (caster.m_20202_() == beast) caster.m_8127_();
            caster.m_20256_(caster.m_20184_().m_82520_(0, 0.4, 0));
            caster.f_19864_ = true;
            caster.f_19789_ = 0;
            return;
        }
        // Navigation and target are cleared every tick, because the mob's AI would otherwise steer
        // it again between ticks.
        if (beast instanceof Mob mob) {
            mob.m_21573_().m_26573_(); // stop its own pathing so it follows the steering
            mob.m_6710_(null);
        }
        Vec3 look = new Vec3(caster.m_20154_().f_82479_, 0, caster.m_20154_().f_82481_);
        // Looking almost straight up or down leaves no horizontal direction, so +z is used to
        // avoid normalizing a near-zero vector.
        Vec3 forward = look.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : look.m_82541_();
        // Perpendicular to forward in the horizontal plane: forward (0, 0, 1) gives right (1, 0,
        // 0).
        Vec3 right = new Vec3(forward.f_82481_, 0, -forward.f_82479_);
        float speed = v.getFloat("rideSpeed", 0.3f);
        // Forward input is scaled by speed and sideways input by 60% of it; full forward with
        // speed 0.3 gives 0.3 blocks per tick.
        Vec3 move = forward.m_82490_(caster.f_20902_ * speed).m_82549_(right.m_82490_(caster.f_20900_ * speed * 0.6));
        // Only horizontal velocity is replaced; the beast keeps its own vertical motion, so
        // gravity and jumps still apply.
        beast.m_20334_(move.f_82479_, beast.m_20184_().f_82480_, move.f_82481_);

        // Yaw in degrees from the forward vector: (0, 0, 1) gives 0 and (1, 0, 0) gives -90. Body,
        // head and rotation are all set so the model faces the steering direction.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        beast.m_146922_(yaw);
        beast.m_5616_(yaw);
        beast.f_20883_ = yaw;
        beast.f_19864_ = true;
        // The caster's fall distance is reset each tick so a long ride does not build up fall
        // damage for when it ends.
        caster.f_19789_ = 0;

        String school = v.getString("school", "irons_spellbooks:blood");
        if (elapsed > 0 && elapsed % 20 == 0) {
            // Stabs start at tick 20 and repeat every 20 ticks; the invulnerability timer is
            // cleared so each stab lands.
            beast.f_19802_ = 0;
            SpellMakerUtil.applyDamage(level, caster, caster, beast, v.getFloat("stabDamage", 3.0f), school, v);
            ParticleOptions ptype = SpellMakerUtil.resolveParticle(
                    v.getResourceLocation("particle", "minecraft:damage_indicator"));
            // Particles are skipped when the configured id does not resolve, and they spawn at the
            // top of the beast.
            if (ptype != null)
                SpellMakerUtil.sendParticleBurst(level, beast.m_20185_(), beast.m_20186_() + beast.m_20206_(), beast.m_20189_(), v, ptype);
        }
        // While charging with some speed, anything standing near the beast's front gets rammed.
        if (move.m_82556_() > 0.01 && elapsed % 10 == 0) {
            // The ram point sits one beast-width ahead of its position, with a search radius of
            // 0.8 widths plus 0.6 blocks.
            Vec3 ramPoint = beast.m_20182_().m_82549_(forward.m_82490_(beast.m_20205_()));
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, ramPoint,
                    beast.m_20205_() * 0.8 + 0.6, caster)) {
                if (target == beast) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("ramDamage", 6.0f), school, v);
                // Each rammed target is pushed 0.8 along the forward direction and 0.3 upward, and
                // its motion is flagged for clients.
                target.m_5997_(forward.f_82479_ * 0.8, 0.3, forward.f_82481_ * 0.8);
                target.f_19864_ = true;
            }
        }
        // The next tick runs one game tick later with elapsed + 1, and all ride state travels
        // through the arguments.
        DelayedTaskScheduler.schedule(() -> rideTick(level, caster, v, beast, elapsed + 1, duration), 1);
    }
}
