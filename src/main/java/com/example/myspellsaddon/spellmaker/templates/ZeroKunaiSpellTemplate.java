/*
 * Throws a fan of kunai that travel step by step each tick, then flash-steps the caster to each
 * spot where a kunai stopped. cast launches every kunai and schedules flashChain for after the
 * longest possible flight plus a delay. Each kunai appends its stopping point to the shared
 * hitLocations list when it hits an entity, a block or its range. flashChain walks that list one
 * entry per step, damaging along the path and teleporting the caster to each point in turn.
 * Entries appear in the order the kunai stopped.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ZeroKunaiSpellTemplate implements SpellMakerTemplate {
   private static final int MAX_KUNAI = 9;

   public String id() { return "zero_kunai"; }
   public TemplateCategory category() { return TemplateCategory.SIGNATURE; }
   public String displayName() { return "Zero's Kunai Flash"; }

   public List<ParamDef> params() {
      List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Kunai Trail Particle"),
            ParamDef.particleParam("flashParticle", "minecraft:sweep_attack", "Flash-Step Slash Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("kunaiCount", 3, "Kunai (capped at 9)"),
            ParamDef.floatParam("fanAngleDegrees", 40.0F, "Fan Width (degrees)"),
            ParamDef.floatParam("kunaiRange", 14.0F, "Kunai Range"),
            ParamDef.floatParam("kunaiSpeed", 1.4F, "Kunai Speed (blocks/tick)"),
            ParamDef.floatParam("kunaiDamage", 4.0F, "Kunai Hit Damage"),
            ParamDef.intParam("flashDelayTicks", 20, "Delay Before the Flash-Steps (ticks)"),
            ParamDef.intParam("flashStepTicks", 3, "Ticks Between Flash-Steps"),
            ParamDef.floatParam("flashDamage", 7.0F, "Damage Along Each Flash-Step"),
            ParamDef.floatParam("flashWidth", 1.2F, "Flash-Step Cut Width")));
      out.addAll(SpellMakerUtil.dotParams(false));
      out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
      out.addAll(SpellMakerUtil.spellOnlyParams());
      return out;
   }

   public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
      if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
      // kunaiCount is clamped to 1 through 9.
      int count = Math.min(9, Math.max(1, v.getInt("kunaiCount", 3)));
      double spread = Math.toRadians(v.getFloat("fanAngleDegrees", 40.0F));
      Vec3 look = caster.m_20154_().m_82541_();
      // yaw is taken from the look vector's horizontal components.
      double yaw = Math.atan2(look.f_82481_, look.f_82479_);
      // horizontal is the look vector's horizontal length, so each rotated direction keeps the
      // original pitch.
      double horizontal = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
      List<Vec3> hitLocations = new ArrayList<>();
      for (int i = 0; i < count; i++) {
         // Offsets are spread evenly across the fan. With 3 kunai at 40 degrees they are -20, 0
         // and +20 degrees, and a single kunai flies straight ahead.
         double offset = count == 1 ? 0.0D : -spread / 2.0D + spread * i / (count - 1);
         Vec3 direction = new Vec3(Math.cos(yaw + offset) * horizontal, look.f_82480_, Math.sin(yaw + offset) * horizontal).m_82541_();
         // The first flight step runs immediately inside cast, and later steps are scheduled one
         // tick at a time.
         flyKunai(level, caster, v, caster.m_146892_(), direction, 0.0D, hitLocations);
      }
      SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:entity.arrow.shoot", 1.0F, 1.6F);
      // travelTicks is the number of steps needed to cover the full range, plus one. With range 14
      // and speed 2 that is 7 + 1 = 8, so with the default 20-tick delay flashChain starts 28
      // ticks after the cast.
      int travelTicks = (int) Math.ceil(v.getFloat("kunaiRange", 14.0F) / Math.max(0.2F, v.getFloat("kunaiSpeed", 1.4F))) + 1;
      int flashDelay = Math.max(0, v.getInt("flashDelayTicks", 20));
      DelayedTaskScheduler.schedule(() -> flashChain(level, caster, v, hitLocations, 0), travelTicks + flashDelay);
   }

   private void flyKunai(ServerLevel level, LivingEntity caster, ParamValues v, Vec3 from, Vec3 direction,
                         double traveled, List<Vec3> hitLocations) {
      if (!caster.m_6084_()) return;
      float range = v.getFloat("kunaiRange", 14.0F);
      float speed = Math.max(0.2F, v.getFloat("kunaiSpeed", 1.4F));
      Vec3 next = from.m_82549_(direction.m_82490_(speed));
      HitResult hit = level.m_45547_(new ClipContext(from, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
      // On a block hit, the check segment ends 0.4 blocks short of the hit point, so the recorded
      // spot and the later teleport sit in front of the surface.
      Vec3 checkEnd = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_().m_82546_(direction.m_82490_(0.4D)) : next;
      List<LivingEntity> struck = SpellMakerUtil.gatherAlongLine(level, from, checkEnd, caster, 0.3D);
      if (!struck.isEmpty()) {
         // Only the first entity found along the segment is damaged, and the kunai stops there.
         // Its mid-height point becomes the flash-step destination.
         LivingEntity target = struck.get(0);
         SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("kunaiDamage", 4.0F), v.getString("school", "irons_spellbooks:evocation"), v);
         hitLocations.add(target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D));
         return;
      }
      ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
      if (particle != null) SpellParticles.send(level, particle, checkEnd.f_82479_, checkEnd.f_82480_, checkEnd.f_82481_, 2, 0.02D, 0.02D, 0.02D, 0.0D);
      // The kunai keeps flying only while the ray missed and the next step would stay short of
      // range. Otherwise the current end point is recorded as a stop.
      if (hit.m_6662_() == HitResult.Type.MISS && !(traveled + speed >= range))
         DelayedTaskScheduler.schedule(() -> flyKunai(level, caster, v, next, direction, traveled + speed, hitLocations), 1);
      else {
         hitLocations.add(checkEnd);
         SpellMakerUtil.playSoundId(level, checkEnd, "minecraft:entity.arrow.hit", 0.6F, 1.4F);
      }
   }

   /**
    * Each step damages everything on the line from the caster's mid-height to the current
    * location, then teleports there. The chain stops when the caster dies, changes level, or runs
    * out of recorded locations.
    */
   private void flashChain(ServerLevel level, LivingEntity caster, ParamValues v, List<Vec3> hitLocations, int index) {
      // The size check runs each step, so a kunai that stops after the chain has begun can still
      // be visited if the chain has not yet passed its index.
      if (!caster.m_6084_() || index >= hitLocations.size() || caster.m_9236_() != level) return;
      Vec3 startFeet = caster.m_20182_().m_82520_(0.0D, caster.m_20206_() * 0.5D, 0.0D);
      Vec3 target = (Vec3) hitLocations.get(index);
      String school = v.getString("school", "irons_spellbooks:evocation");
      float flashDamage = v.getFloat("flashDamage", 7.0F);
      for (LivingEntity affected : SpellMakerUtil.gatherAlongLine(level, startFeet, target, caster, v.getFloat("flashWidth", 1.2F))) {
         affected.f_19802_ = 0;
         SpellMakerUtil.applyDamage(level, caster, caster, affected, flashDamage, school, v);
      }
      ParticleOptions slash = SpellMakerUtil.resolveParticle(v.getResourceLocation("flashParticle", "minecraft:sweep_attack"));
      // The particle count grows with the whole-block distance of the dash, with a minimum of 4.
      SpellMakerUtil.spawnParticleLine(level, slash, startFeet, target, Math.max(4, (int) startFeet.m_82554_(target)));
      // Subtracting half the caster's height places the caster's middle, not its feet, at the
      // recorded point, which matches how kunai locations were stored.
      caster.m_6021_(target.f_82479_, target.f_82480_ - caster.m_20206_() * 0.5D, target.f_82481_);
      // Resetting fall distance and velocity stops momentum and fall damage from building up
      // across a series of teleports.
      caster.f_19789_ = 0.0F;
      caster.m_20256_(Vec3.f_82478_);
      caster.f_19864_ = true;
      ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));
      if (particle != null) SpellMakerUtil.sendParticleBurst(level, target.f_82479_, target.f_82480_, target.f_82481_, v, particle);
      // The pitch rises 0.1 per step, from 1.2 on the first flash to 1.5 on the fourth.
      SpellMakerUtil.playSoundId(level, target, "minecraft:entity.player.attack.sweep", 1.0F, 1.2F + index * 0.1F);
      int stepTicks = Math.max(1, v.getInt("flashStepTicks", 3));
      DelayedTaskScheduler.schedule(() -> flashChain(level, caster, v, hitLocations, index + 1), stepTicks);
   }
}
