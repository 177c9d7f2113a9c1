/*
 * Implements the child of ClusterChainGrenadeProjectile. It flies until its first hit or until
 * FUSE_TICKS calls pass, then settles and emits three 15-damage pulses 16 calls apart before
 * removing itself. m_8119_ runs the parent movement only while unsettled. Afterwards it pins the
 * entity to settlePos and, on the server, counts toward the next pulse. settle is the shared
 * transition used by both the hit handler and the fuse, and it captures the position at that
 * moment.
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
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ClusterChainSubGrenadeProjectile extends ThrowableItemProjectile {

	private static final float PULSE_DAMAGE = 15.0F;
	private static final float PULSE_RADIUS = 2.0F;
	/**
	 * Short fuse: after 10 unsettled calls the child settles even if it never hit anything.
	 */
	private static final int FUSE_TICKS = 10;
	private static final int PULSE_INTERVAL_TICKS = 16;
	/**
	 * Three pulses fall at 16, 32 and 48 calls after settling, so a target staying in range takes
	 * up to 3 × 15 = 45 from one child.
	 */
	private static final int PULSE_COUNT = 3;

	private int ticksAlive = 0;
	private boolean settled = false;
	private int pulsesLeft = PULSE_COUNT;
	private int ticksSincePulse = 0;
	private Vec3 settlePos;

	public ClusterChainSubGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
		super(type, level);
	}

	public ClusterChainSubGrenadeProjectile(Level level, LivingEntity shooter) {
		super(ModEntities.CLUSTER_CHAIN_SUB_GRENADE.get(), level);
		// The owner is set only when one is given; ClusterChainGrenadeProjectile passes null when
		// its own owner is not a LivingEntity.
		if (shooter != null) {
			this.m_5602_(shooter);
		}
	}

	@Override
	protected Item m_7881_() {
		return ModItems.CLUSTER_CHAIN_GRENADE.get();
	}

	@Override
	protected float m_7139_() {
		return 0.06F;
	}

	@Override
	protected void m_6532_(HitResult hitResult) {
		// super is not called. The first server-side hit settles the child, and later hits are
		// ignored.
		if (settled || m_9236_().f_46443_) return;
		settle();
	}

	/**
	 * Left empty, so entity contact deals no damage of its own.
	 */
	@Override
	protected void m_5790_(EntityHitResult result) {}

	private void settle() {
		settled = true;
		settlePos = this.m_20182_();
		m_20256_(Vec3.f_82478_);
		f_19794_ = true;
	}

	@Override
	public void m_8119_() {
		// Before settling, super drives flight. Once settled it is skipped entirely, so the parent
		// no longer moves the entity and ticksAlive stops counting.
		if (!settled) {
			super.m_8119_();
			ticksAlive++;
			if (!m_9236_().f_46443_ && ticksAlive >= FUSE_TICKS) {
				settle();
			}
			return;
		}

		// Pinned on both sides before the server check, keeping the position fixed on every call.
		this.m_6034_(settlePos.f_82479_, settlePos.f_82480_, settlePos.f_82481_);
		this.m_20256_(Vec3.f_82478_);

		if (m_9236_().f_46443_) return;

		ticksSincePulse++;
		if (ticksSincePulse >= PULSE_INTERVAL_TICKS) {
			ticksSincePulse = 0;
			pulse((ServerLevel) m_9236_());
			pulsesLeft--;
			if (pulsesLeft <= 0) {
				m_146870_();
			}
		}
	}

	private void pulse(ServerLevel level) {
		// Pulses are centered on settlePos rather than on the current position.
		double x = settlePos.f_82479_;
		double y = settlePos.f_82480_;
		double z = settlePos.f_82481_;

		level.m_255391_(this, x, y, z, 0.0F, false, Level.ExplosionInteraction.NONE);
		for (int i = 0; i < 5; i++) {
			double ox = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
			double oy = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
			double oz = (this.f_19796_.m_188500_() - 0.5D) * 0.6D;
			level.m_8767_(ParticleTypes.f_123813_, x + ox, y + oy, z + oz, 1, 0, 0, 0, 0);
		}

		LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
		DamageSource source = m_269291_().m_269036_(this, owner);

		// Cube of half-width 2, covering 4 blocks per axis around settlePos, with flat damage and
		// no falloff.
		AABB aoe = new AABB(
				x - PULSE_RADIUS, y - PULSE_RADIUS, z - PULSE_RADIUS,
				x + PULSE_RADIUS, y + PULSE_RADIUS, z + PULSE_RADIUS);
		// A null owner, from an absent or non-living thrower, leaves no one excluded.
		List<LivingEntity> targets = level.m_6443_(
				LivingEntity.class, aoe, e -> e != owner);
		for (LivingEntity target : targets) {
			target.m_6469_(source, PULSE_DAMAGE);
		}
	}
}
