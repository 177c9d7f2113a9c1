/*
 * Runs a yo-yo spell that circles a visual prop around the caster and periodically flings it along
 * the caster's look direction and back, damaging enemies near it. cast spawns the prop and starts
 * a tick loop that reschedules itself one tick later through DelayedTaskScheduler. The prop and a
 * per-target last-hit map are carried through every step. The loop ends and removes the prop once
 * the duration is reached or the caster is no longer alive.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class YoYoSweepSpellTemplate implements SpellMakerTemplate {
   public String id() { return "yo_yo_sweep"; }
   public TemplateCategory category() { return TemplateCategory.ORBITALS; }
   public String displayName() { return "Yo-Yo Sweep"; }

   public List<ParamDef> params() {
      List<ParamDef> out = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:heart_of_the_sea", "Yo-Yo Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "String Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("durationTicks", 200, "Duration (ticks)"),
            ParamDef.floatParam("orbitRadius", 2.0F, "Circling Radius"),
            ParamDef.intParam("throwIntervalTicks", 30, "Ticks Between Throws"),
            ParamDef.floatParam("throwDistance", 10.0F, "Throw Distance"),
            ParamDef.floatParam("damage", 5.0F, "Hit Damage"),
            ParamDef.floatParam("hitRadius", 1.2F, "Hit Radius")));
      out.addAll(SpellMakerUtil.dotParams(false));
      out.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
      out.addAll(SpellMakerUtil.spellOnlyParams());
      return out;
   }

   public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
      if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) return;
      int duration = Math.max(1, v.getInt("durationTicks", 200));
      // The prop lives five ticks longer than the loop, so the loop's own removal on the last tick
      // ends it rather than the prop expiring first.
      SpellVisualProp yoyo = SpellVisualProp.spawn(level, caster.m_20182_(), v, "mainVisual", "minecraft:heart_of_the_sea", duration + 5);
      tick(level, caster, v, yoyo, new HashMap<>(), 0, duration);
   }

   /**
    * lastHit maps target UUID to the tick it was last damaged and is shared by every scheduled
    * step of one cast.
    */
   private void tick(ServerLevel level, LivingEntity caster, ParamValues v, SpellVisualProp yoyo,
                     Map<UUID, Integer> lastHit, int tick, int duration) {
      if (!caster.m_6084_() || tick >= duration) { yoyo.m_146870_(); return; }
      Vec3 hand = caster.m_146892_().m_82492_(0.0D, 0.5D, 0.0D);
      Vec3 pos;
      // The 14-tick floor keeps the 12-tick throw window shorter than the interval, so some orbit
      // ticks remain between throws.
      int throwEvery = Math.max(14, v.getInt("throwIntervalTicks", 30));
      int throwPhase = tick % throwEvery;
      // periodically launch the yo-yo forward, otherwise it circles the caster
      if (throwPhase < 12 && tick >= throwEvery) {
         // t rises from 0 to 1 over phases 0 to 6, then falls back over phases 7 to 11. With
         // throwDistance 10, phase 3 gives 5 blocks out and phase 6 gives the full 10.
         double t = throwPhase < 6 ? throwPhase / 6.0D : (12 - throwPhase) / 6.0D;
         double dist = v.getFloat("throwDistance", 10.0F) * t;
         pos = hand.m_82549_(caster.m_20154_().m_82490_(dist));
      } else {
         // At 0.3 radians per tick the yo-yo completes a circle roughly every 21 ticks, one block
         // above the caster's position.
         double angle = tick * 0.3D;
         double radius = v.getFloat("orbitRadius", 2.0F);
         pos = caster.m_20182_().m_82520_(0.0D, 1.0D, 0.0D).m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
      }
      yoyo.place(pos, pos.m_82546_(hand));
      ParticleOptions particle = SpellFx.particle(v, "particle", "minecraft:crit", ParticleTypes.f_123797_);
      // The string is drawn only on even ticks.
      if (tick % 2 == 0) SpellMakerUtil.spawnParticleLine(level, particle, hand, pos, 5);
      for (LivingEntity target : DrawnSpellUtil.enemiesNear(level, caster, pos, v.getFloat("hitRadius", 1.2F))) {
         Integer last = lastHit.get(target.m_20148_());
         // Each target can be hit at most once every 6 ticks, even while it stays inside
         // hitRadius.
         if (last != null && tick - last < 6) continue;
         lastHit.put(target.m_20148_(), tick);
         // Clearing the target's hurt cooldown lets the 6-tick rehit actually deal damage.
         target.f_19802_ = 0;
         SpellMakerUtil.applyDamage(level, caster, caster, target, v.getFloat("damage", 5.0F), v.getString("school", "irons_spellbooks:evocation"), v);
      }
      // Plays a throw sound only on the first tick of each throw window.
      if (throwPhase == 0 && tick >= throwEvery) SpellMakerUtil.playSoundId(level, hand, "minecraft:entity.fishing_bobber.throw", 1.0F, 1.2F);
      DelayedTaskScheduler.schedule(() -> tick(level, caster, v, yoyo, lastHit, tick + 1, duration), 1);
   }
}
