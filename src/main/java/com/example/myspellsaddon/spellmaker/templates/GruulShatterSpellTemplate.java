/*
 * Slams every entity that gatherInRadius returns around the caster: damages it, pulls it
 * horizontally toward the caster and gives it a MobEffects.f_19597_ effect that outlasts the stone
 * phase. stoneTick then runs once per tick through DelayedTaskScheduler and prunes the targets
 * list in place. It aborts if the caster fails its m_6084_ check or no targets remain. After
 * stoneTicks ticks it hands the surviving list to shatter, which scores each target by how close
 * the others are.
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

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Boss signature: a self-centered ground slam that damages, pulls in and slows everything
 * nearby, then after {@code stoneTicks} shatters the survivors, each taking extra damage for
 * every other target close to it.
 */
public class GruulShatterSpellTemplate implements SpellMakerTemplate {

	@Override
	public String id() { return "gruul_shatter"; }

	@Override
	public TemplateCategory category() { return TemplateCategory.BOSS; }

	@Override
	public String displayName() { return "Gruul's Shatter"; }

	@Override
	public List<ParamDef> params() {
		List<ParamDef> params = new ArrayList<>(List.of(
				ParamDef.particleParam("particle", "minecraft:crit", "Shatter Particle"),
				ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
				ParamDef.floatParam("radius", 14.0F, "Ground Slam Radius"),
				ParamDef.floatParam("pullStrength", 1.1F, "Ground Slam Pull Strength"),
				ParamDef.floatParam("slamDamage", 3.0F, "Ground Slam Damage"),
				ParamDef.intParam("stoneTicks", 50, "Stone Form Before the Shatter (ticks)"),
				ParamDef.floatParam("shatterRadius", 6.0F, "Shatter Radius Between Targets"),
				ParamDef.floatParam("shatterDamage", 10.0F, "Shatter Damage Per Nearby Target (at point blank)"),
				ParamDef.floatParam("baseShatterDamage", 2.0F, "Shatter Damage Every Target Takes")
		));
		params.addAll(SpellMakerUtil.dotParams(false));
		params.addAll(SpellMakerUtil.particleSlotParams(1, "minecraft:crit"));
		params.addAll(SpellMakerUtil.spellOnlyParams());
		return params;
	}

	@Override
	public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
		if (SpellMakerUtil.tryBoundSpellOverride(level, caster, v)) {
			return;
		}
		// stoneTick removes entries from this same list with removeIf, so the list returned here
		// has to be mutable.
		List<LivingEntity> targets = SpellMakerUtil.gatherInRadius(level, caster.m_20182_(), v.getFloat("radius", 14.0F), caster);
		String school = v.getString("school", "irons_spellbooks:evocation");
		float pullStrength = v.getFloat("pullStrength", 1.1F);
		int stoneTicks = Math.max(1, v.getInt("stoneTicks", 50));

		for (LivingEntity t : targets) {
			SpellMakerUtil.applyDamage(level, caster, caster, t, v.getFloat("slamDamage", 3.0F), school, v);
			Vec3 pull = caster.m_20182_().m_82546_(t.m_20182_());
			pull = new Vec3(pull.f_82479_, 0.0, pull.f_82481_);
			// A target within 0.01 blocks of the caster horizontally is not pulled, which avoids
			// normalizing a near-zero vector.
			if (pull.m_82556_() > 0.0001) {
				// The pull is capped at a quarter of the distance so nearby targets are not flung
				// past the caster. Example: at 10 blocks, min(1.1, 2.5) = 1.1; at 2 blocks,
				// min(1.1, 0.5) = 0.5.
				pull = pull.m_82541_().m_82490_(Math.min(pullStrength, pull.m_82553_() * 0.25));
				t.m_20334_(pull.f_82479_, 0.3, pull.f_82481_);
				t.f_19864_ = true;
			}
			// The effect lasts stoneTicks + 10 ticks so it covers the whole stone phase; shatter
			// removes it explicitly. If the phase aborts, it simply runs out.
			t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, stoneTicks + 10, 3, false, true));
		}

		// Stone phase: the targets are slowed in place for a while, then shattered. The shatter
		// damage depends on where the targets are at that moment, not where they were slammed.
		SpellParticles.send(level, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
			caster.m_20185_(), caster.m_20186_() + 0.2, caster.m_20189_(), 60, 3.0, 0.1, 3.0, 0.1);
		SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.anvil.land", 1.2F, 0.5F);

		// With nobody hit, no stone phase is scheduled.
		if (!targets.isEmpty()) {
			stoneTick(level, caster, v, targets, 0, stoneTicks);
		}
	}

	/**
	 * Called once per tick with the shared targets list. It shatters on the call where tick
	 * reaches stoneTicks, which is 50 ticks after the cast with the default setting.
	 */
	private void stoneTick(ServerLevel level, LivingEntity caster, ParamValues v, List<LivingEntity> targets, int tick, int stoneTicks) {
		// Pruning before the checks means shatter only ever sees targets that passed m_6084_ on
		// its last pass.
		targets.removeIf(t -> !t.m_6084_());
		// If the caster fails its check, the shatter never happens and the targets keep only the
		// damage from the slam.
		if (!caster.m_6084_() || targets.isEmpty()) {
			return;
		}
		if (tick >= stoneTicks) {
			shatter(level, caster, v, targets);
			return;
		}
		// Stone particles are sent on each target's body every fifth tick.
		if (tick % 5 == 0) {
			for (LivingEntity t : targets) {
				SpellParticles.send(level, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
					t.m_20185_(), t.m_20186_() + t.m_20206_() * 0.5, t.m_20189_(), 4, t.m_20205_() * 0.4, t.m_20206_() * 0.3, t.m_20205_() * 0.4, 0.0);
			}
		}
		DelayedTaskScheduler.schedule(() -> stoneTick(level, caster, v, targets, tick + 1, stoneTicks), 1);
	}

	/**
	 * Shatter damage uses positions at this moment. Each target's score depends on every other
	 * survivor, so the totals are worked out from the same list that is being iterated.
	 */
	private void shatter(ServerLevel level, LivingEntity caster, ParamValues v, List<LivingEntity> targets) {
		// The 0.5 floor keeps the falloff division defined and avoids a zero or negative radius.
		float shatterRadius = Math.max(0.5F, v.getFloat("shatterRadius", 6.0F));
		float shatterDamage = v.getFloat("shatterDamage", 10.0F);
		float baseDamage = v.getFloat("baseShatterDamage", 2.0F);
		String school = v.getString("school", "irons_spellbooks:evocation");
		ParticleOptions particle = SpellMakerUtil.resolveParticle(v.getResourceLocation("particle", "minecraft:crit"));

		for (LivingEntity t : targets) {
			float dmg = baseDamage;
			for (LivingEntity other : targets) {
				if (t == other) {
					continue;
				}
				double d = t.m_20270_(other);
				if (d < shatterRadius) {
					// Linear falloff from the full shatterDamage at distance 0 down to nothing at
					// shatterRadius. With defaults, others at 1.5 and 4.5 blocks add 7.5 + 2.5 to
					// the base 2, for 12 damage in total. A lone survivor takes just the base 2.
					dmg += shatterDamage * (1.0 - d / shatterRadius);
				}
			}
			t.f_19802_ = 0;
			SpellMakerUtil.applyDamage(level, caster, caster, t, dmg, school, v);
			if (particle != null) {
				SpellMakerUtil.sendParticleBurst(level, t.m_20185_(), t.m_20186_() + 1.0, t.m_20189_(), v, particle);
			}
			// The effect from the slam is removed once the target has taken its shatter damage.
			t.m_21195_(MobEffects.f_19597_);
		}
		SpellMakerUtil.playSoundId(level, caster.m_20182_(), "minecraft:block.stone.break", 2.0F, 0.5F);
	}
}
