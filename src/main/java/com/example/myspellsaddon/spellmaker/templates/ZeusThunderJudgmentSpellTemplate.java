/*
 * Marks random points around a target area, strikes them one at a time with delayed area damage,
 * then finishes with a web of particle paths joining the points and one last area hit. cast
 * chooses the points and shows sky markers above each one. strikeNext handles one point per call
 * and reschedules itself. When the list is exhausted or the caster is no longer alive, strikeNext
 * calls finalWeb.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
import com.example.myspellsaddon.spellmaker.DrawnSpellUtil;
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
import net.minecraft.world.phys.Vec3;

public class ZeusThunderJudgmentSpellTemplate implements SpellMakerTemplate {
   public String id() { return "zeus_thunder_judgment"; }
   public TemplateCategory category() { return TemplateCategory.MYTHIC; }
   public String displayName() { return "Zeus' Thunder Judgment"; }

   public List<ParamDef> params() {
      List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.particleParam("markParticle", "minecraft:electric_spark", "Mark Particle"),
            ParamDef.particleParam("strikeParticle", "minecraft:flash", "Strike Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.intParam("strikeCount", 7, "Lightning Strikes"),
            ParamDef.floatParam("spreadRadius", 8.0F, "Strike Spread"),
            ParamDef.floatParam("markHeight", 7.0F, "Sky Mark Height"),
            ParamDef.floatParam("strikeDamage", 12.0F, "Strike Damage"),
            ParamDef.floatParam("strikeRadius", 2.5F, "Strike Radius"),
            ParamDef.intParam("strikeDelayTicks", 5, "Delay Between Strikes"),
            ParamDef.floatParam("finalDamage", 8.0F, "Final Web Damage")));
      out.addAll(SpellMakerUtil.spellOnlyParams());
      return out;
   }

   public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
      if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
      // The strike area is centred on the point DrawnSpellUtil.enemyFeetPoint returns for a
      // 20-block reach.
      Vec3 center = DrawnSpellUtil.enemyFeetPoint(level, caster, 20.0F);
      // Strike count is clamped to 1 through 24.
      int count = Math.max(1, Math.min(24, v.getInt("strikeCount", 7)));
      ParticleOptions markParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("markParticle", "minecraft:electric_spark"));
      ParticleOptions strikeParticle = SpellMakerUtil.resolveParticle(v.getResourceLocation("strikeParticle", "minecraft:flash"));
      List<Vec3> points = new ArrayList<>();
      for (int i = 0; i < count; i++) {
         double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
         // Taking the square root of a uniform random value spreads points evenly over the disc
         // area instead of crowding them near the centre.
         double dist = Math.sqrt(level.f_46441_.m_188500_()) * v.getFloat("spreadRadius", 8.0F);
         points.add(center.m_82520_(Math.cos(angle) * dist, 0.0D, Math.sin(angle) * dist));
         Vec3 sky = points.get(i).m_82520_(0.0D, v.getFloat("markHeight", 7.0F), 0.0D);
         if (markParticle != null) SpellParticles.send(level, markParticle, sky.f_82479_, sky.f_82480_, sky.f_82481_, 18, 0.4D, 0.4D, 0.4D, 0.02D);
      }
      strikeNext(level, caster, v, points, 0, strikeParticle);
   }

   private void strikeNext(ServerLevel level, LivingEntity caster, ParamValues v, List<Vec3> points, int index, ParticleOptions strikeParticle) {
      // finalWeb runs in both cases, so the closing web still hits even if the caster dies before
      // all strikes land.
      if (!caster.m_6084_() || index >= points.size()) { finalWeb(level, caster, v, points, strikeParticle); return; }
      Vec3 point = points.get(index);
      float radius = v.getFloat("strikeRadius", 2.5F);
      String school = v.getString("school", "irons_spellbooks:lightning");
      if (strikeParticle != null) {
         // One strike particle is sent at 2 blocks up, then a column of 25 is sent around 7 blocks
         // up with a large vertical spread.
         SpellParticles.send(level, strikeParticle, point.f_82479_, point.f_82480_ + 2.0D, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
         SpellParticles.send(level, strikeParticle, point.f_82479_, point.f_82480_ + 7.0D, point.f_82481_, 25, 0.5D, 3.0D, 0.5D, 0.08D);
      }
      BranchingParticleUtil.damageArea(level, caster, point, radius, v.getFloat("strikeDamage", 12.0F), school);
      // The delay is floored at 1 tick so the strike chain always advances through the scheduler.
      DelayedTaskScheduler.schedule(() -> strikeNext(level, caster, v, points, index + 1, strikeParticle), Math.max(1, v.getInt("strikeDelayTicks", 5)));
   }

   private void finalWeb(ServerLevel level, LivingEntity caster, ParamValues v, List<Vec3> points, ParticleOptions strikeParticle) {
      String school = v.getString("school", "irons_spellbooks:lightning");
      float finalDamage = v.getFloat("finalDamage", 8.0F);
      // Each point is joined to the next one, and the last wraps back to the first, forming a
      // closed loop. With a single point the path starts and ends at the same spot.
      for (int i = 0; i < points.size(); i++) {
         Vec3 a = points.get(i), b = points.get((i + 1) % points.size());
         if (strikeParticle != null) BranchingParticleUtil.drawPath(level, strikeParticle, p -> a.m_165921_(b, p), 14);
      }
      // The final hit is centred on the first point using spreadRadius, so it does not cover the
      // whole scattered area around center. The caster-position fallback applies only to an empty
      // list.
      BranchingParticleUtil.damageArea(level, caster, points.isEmpty() ? caster.m_20182_() : points.get(0), v.getFloat("spreadRadius", 8.0F), finalDamage, school);
   }
}
