/*
 * Implements a grenade that bounces for FUSE_TICKS calls, then settles where it is and emits
 * PULSE_COUNT small damaging pulses, one every PULSE_INTERVAL_TICKS, before removing itself.
 * m_8119_ drives both phases on the server: before settling it applies ground friction, and
 * afterwards it pins the entity to settlePos and counts toward the next pulse. m_6532_ bounces off
 * hits only while unsettled, and contact never deals damage. With these constants it settles at
 * ticksAlive 40 and pulses 12, 24, 36, 48 and 60 calls later.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ChainGrenadeProjectile extends ThrowableItemProjectile {

	/**
	 * Damage per pulse; a target staying in range for all five pulses takes 5 × 3 = 15.
	 */
	private static final float MICRO_DAMAGE = 3.0F;
	/**
	 * Half-width of the damage cube, so each pulse covers 2.4 blocks per axis around the grenade.
	 */
	private static final float MICRO_RADIUS = 1.2F;
	private static final int FUSE_TICKS = 40;
	private static final int PULSE_INTERVAL_TICKS = 12;
	private static final int PULSE_COUNT = 5;
	private static final float BOUNCE_RESTITUTION = 0.55F;

	private int ticksAlive = 0;
	private boolean settled = false;
	private int pulsesLeft = PULSE_COUNT;
	private int ticksSincePulse = 0;
	/**
	 * Set once when the fuse runs out, and only read after settled is true.
	 */
	private Vec3 settlePos;

	public ChainGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
		super(type, level);
	}

	public ChainGrenadeProjectile(Level level, LivingEntity shooter) {
		super(ModEntities.CHAIN_GRENADE.get(), shooter, level);
	}

	@Override
	protected Item m_7881_() {
		return ModItems.CHAIN_GRENADE.get();
	}

	@Override
	protected float m_7139_() {
		return 0.06F;
	}

	@Override
	public void m_8119_() {
		// super still runs after settling; the position reset below undoes any movement it made.
		super.m_8119_();
		ticksAlive++;

		if (m_9236_().f_46443_) return;

		if (!settled) {
			// The fuse settles the grenade wherever it is at that moment, even in mid-air, since
			// no ground check is made here.
			if (ticksAlive >= FUSE_TICKS) {
				settled = true;
				settlePos = this.m_20182_();
				m_20256_(Vec3.f_82478_);
				f_19794_ = true;
			} else if (m_20096_()) {
				// Bleed off horizontal slide so the grenade doesn't roll forever.
				m_20256_(m_20184_().m_82542_(0.9D, 1.0D, 0.9D));
			}
			return;
		}

		this.m_6034_(settlePos.f_82479_, settlePos.f_82480_, settlePos.f_82481_);
		this.m_20256_(Vec3.f_82478_);

		ticksSincePulse++;
		// The fifth pulse drops pulsesLeft to zero, and the entity is removed on that same call.
		if (ticksSincePulse >= PULSE_INTERVAL_TICKS) {
			ticksSincePulse = 0;
			pulse((ServerLevel) m_9236_());
			pulsesLeft--;
			if (pulsesLeft <= 0) {
				m_146870_();
			}
		}
	}

	@Override
	protected void m_6532_(HitResult hitResult) {
		// Once settled, hits are ignored so the pinned grenade picks up no bounce velocity.
		if (settled) return;
		if (hitResult instanceof BlockHitResult blockHit) {
			bounce(blockHit);
		} else if (hitResult instanceof EntityHitResult) {
			bounceOffSurface(m_20184_().m_82541_());
		}
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		// Never deal contact damage — only the mini pulses injure entities.
	}

	private void bounce(BlockHitResult hit) {
		bounceOffSurface(Vec3.m_82528_(hit.m_82434_().m_122436_()));
	}

	private void bounceOffSurface(Vec3 normal) {
		Vec3 velocity = m_20184_();
		double dot = velocity.m_82526_(normal);
		Vec3 reflected = velocity.m_82546_(normal.m_82490_(2.0D * dot));
		m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
		m_6034_(m_20185_() + normal.f_82479_ * 0.05D, m_20186_() + normal.f_82480_ * 0.05D, m_20189_() + normal.f_82481_ * 0.05D);
	}

	private void pulse(ServerLevel level) {
		// The position equals settlePos here, because m_8119_ resets it just before calling pulse.
		double x = this.m_20185_();
		double y = this.m_20186_();
		double z = this.m_20189_();

		// Zero radius: the vanilla explosion only supplies sound and flash; the loop below deals the damage.
		level.m_255391_(this, x, y, z, 0.0F, false, Level.ExplosionInteraction.NONE);

		// A few explosion particles scattered around the pulse point.
		for (int i = 0; i < 5; i++) {
			double ox = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
			double oy = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
			double oz = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
			level.m_8767_(ParticleTypes.f_123813_, x + ox, y + oy, z + oz, 1, 0, 0, 0, 0);
		}

		LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
		DamageSource source = m_269291_().m_269036_(this, owner);

		AABB aoe = new AABB(
				x - MICRO_RADIUS, y - MICRO_RADIUS, z - MICRO_RADIUS,
				x + MICRO_RADIUS, y + MICRO_RADIUS, z + MICRO_RADIUS);
		// When the owner is not a LivingEntity, owner is null and every living entity in the cube
		// is hit.
		List<LivingEntity> targets = level.m_6443_(
				LivingEntity.class, aoe, e -> e != owner);
		for (LivingEntity target : targets) {
			target.m_6469_(source, MICRO_DAMAGE);
		}
	}
}
