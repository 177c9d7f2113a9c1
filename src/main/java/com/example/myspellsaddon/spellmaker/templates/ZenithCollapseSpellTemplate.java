/*
 * Fires an instant beam from the caster's cast origin along the look direction and ends it with an
 * area burst. The beam stops at the first block collider it meets, ignoring fluids, or runs the
 * full range. Every living entity within the beam thickness takes beam damage. Everyone within
 * burstRadius of the beam's end then takes burst damage, so a target caught in both is damaged
 * twice. All of this happens within the single cast call, with no scheduling.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

public class ZenithCollapseSpellTemplate implements SpellMakerTemplate {
   public String id() { return "zenith_collapse"; }
   public TemplateCategory category() { return TemplateCategory.LASER; }
   public String displayName() { return "Zenith Collapse"; }

   public List<ParamDef> params() {
      List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
            ParamDef.particleParam("burstParticle", "minecraft:explosion", "Burst Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 30.0F, "Range"),
            ParamDef.floatParam("beamCollisionThickness", 0.5F, "Beam Collision Thickness"),
            ParamDef.floatParam("beamDamage", 4.0F, "Damage to Anything the Beam Passes Through"),
            ParamDef.floatParam("burstRadius", 4.0F, "Burst Radius at the Beam's Endpoint"),
            ParamDef.floatParam("burstDamage", 12.0F, "Burst Damage"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
      out.addAll(SpellMakerUtil.spellOnlyParams());
      return out;
   }

   public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
      if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
      float range = v.getFloat("range", 30.0F);
      // The thickness is floored at 0.05 so a zero or negative setting still gives the line query
      // some width.
      float beamThickness = Math.max(0.05F, v.getFloat("beamCollisionThickness", 0.5F));
      float beamDamage = v.getFloat("beamDamage", 4.0F);
      String school = v.getString("school", "irons_spellbooks:evocation");
      ParticleOptions beamParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:end_rod"));
      Vec3 eye = SpellMakerUtil.castOrigin(caster);
      // The far end is range blocks out along the look vector and is used as-is whenever the ray
      // hits nothing.
      Vec3 farEnd = eye.m_82549_(caster.m_20154_().m_82490_(range));
      HitResult hit = level.m_45547_(new ClipContext(eye, farEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
      // On a block hit, the beam and the burst both use the hit point, so a wall one block away
      // puts the burst right at it.
      Vec3 beamEnd = hit.m_6662_() != HitResult.Type.MISS ? hit.m_82450_() : farEnd;
      // A particle id that resolves to null leaves the beam invisible but still damaging. The same
      // applies to the burst particle below.
      if (beamParticle != null) SpellMakerUtil.spawnParticleLine(level, beamParticle, eye, beamEnd, 14);
      for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, eye, beamEnd, caster, beamThickness))
         SpellMakerUtil.applyDamage(level, caster, caster, target, beamDamage, school, v);
      float burstRadius = v.getFloat("burstRadius", 4.0F);
      float burstDamage = v.getFloat("burstDamage", 12.0F);
      ParticleOptions burstParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("burstParticle", "minecraft:explosion"));
      // One burst particle is sent with zero spread and zero speed, exactly at the beam end.
      if (burstParticle != null) SpellParticles.send(level, burstParticle, beamEnd.f_82479_, beamEnd.f_82480_, beamEnd.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
      // The caster is passed as the entity to exclude, so it is not hit by its own burst.
      for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, beamEnd, burstRadius, caster))
         SpellMakerUtil.applyDamage(level, caster, caster, target, burstDamage, school, v);
   }
}
