/*
 * Implements a thrown grenade that never detonates on contact. Every block or entity hit reflects
 * its velocity, keeping 0.55 of it. After fuseTicks calls on the server, it applies flat damage to
 * living entities in a cube around it. m_6532_ routes hits to bounceOffSurface, while m_8119_
 * counts ticksAlive, applies ground friction and triggers explode once. The setters change damage,
 * radius and fuse, and only matter if called before the fuse runs out.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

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

public class BouncingGrenadeProjectile extends ThrowableItemProjectile {

	/**
	 * Fraction of speed kept after each reflection; for example, a speed of 0.4 leaves 0.22.
	 */
	private static final float BOUNCE_RESTITUTION = 0.55F;

	private float damage = 15.0F;
	private float explosionRadius = 3.0F;
	private int fuseTicks = 40;
	private int ticksAlive = 0;
	private boolean hasExploded = false;

	public BouncingGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
		super(type, level);
	}

	public BouncingGrenadeProjectile(Level level, LivingEntity shooter) {
		super(ModEntities.BOUNCING_GRENADE.get(), shooter, level);
	}

	public void setDamage(float damage) {
		this.damage = damage;
	}

	public void setExplosionRadius(float radius) {
		this.explosionRadius = radius;
	}

	public void setFuseTicks(int ticks) {
		this.fuseTicks = ticks;
	}

	@Override
	protected Item m_7881_() {
		return ModItems.CONTACT_GRENADE.get();
	}

	@Override
	protected float m_7139_() {
		return 0.06F;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// Counted on both sides, but only the server acts on it after the check below.
		ticksAlive++;

		if (m_9236_().f_46443_) return;

		// hasExploded keeps explode from running a second time on any later call.
		if (ticksAlive >= fuseTicks && !hasExploded) {
			hasExploded = true;
			explode((ServerLevel) m_9236_());
			m_146870_();
			return;
		}

		// Subtle ground friction so the bouncing grenade eventually settles in flat areas.
		if (m_20096_()) {
			// Each grounded call keeps 90% of horizontal speed and leaves vertical speed alone;
			// for example, x speed 0.5 becomes 0.45, then 0.405.
			m_20256_(m_20184_().m_82542_(0.9D, 1.0D, 0.9D));
		}
	}

	@Override
	protected void m_6532_(HitResult hitResult) {
		// super is not called, so hits never reach the parent handling. For entity hits the normal
		// is the normalized velocity itself, so the reflection reverses the motion before scaling.
		if (hitResult instanceof BlockHitResult blockHit) {
			bounce(blockHit);
		} else if (hitResult instanceof EntityHitResult) {
			bounceOffSurface(m_20184_().m_82541_());
		}
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		// Never explode on direct entity contact — just bounce off.
	}

	private void bounce(BlockHitResult hit) {
		bounceOffSurface(Vec3.m_82528_(hit.m_82434_().m_122436_()));
	}

	/**
	 * Reflection r = v - 2(v·n)n. Worked example: v = (0.3, -0.5, 0) against n = (0, 1, 0) gives
	 * dot -0.5 and r = (0.3, 0.5, 0), scaled to (0.165, 0.275, 0).
	 */
	private void bounceOffSurface(Vec3 normal) {
		Vec3 velocity = m_20184_();
		double dot = velocity.m_82526_(normal);
		Vec3 reflected = velocity.m_82546_(normal.m_82490_(2.0D * dot));
		m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
		// Nudge slightly off the surface along its normal.
		m_6034_(m_20185_() + normal.f_82479_ * 0.05D, m_20186_() + normal.f_82480_ * 0.05D, m_20189_() + normal.f_82481_ * 0.05D);
	}

	private void explode(ServerLevel level) {
		double x = m_20185_();
		double y = m_20186_();
		double z = m_20189_();

		// This explosion call passes ExplosionInteraction.NONE and a zero radius, so it only gives
		// sound and particles; the damage below is applied separately.
		level.m_255391_(this, x, y, z, 0.0F, false, Level.ExplosionInteraction.NONE);

		LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;
		DamageSource source = m_269291_().m_269036_(this, owner);
		// The area is a cube of half-width explosionRadius, not a sphere. With the default 3 it
		// spans 6 blocks per axis, so entities in the corners up to about 5.2 away are hit, all
		// taking full damage with no falloff.
		AABB aoe = new AABB(
				x - explosionRadius, y - explosionRadius, z - explosionRadius,
				x + explosionRadius, y + explosionRadius, z + explosionRadius);
		// Only the shooter is excluded. When m_19749_ returns null, the filter compares against
		// null and every living entity in the cube qualifies.
		List<LivingEntity> targets = level.m_6443_(
				LivingEntity.class, aoe, e -> e != this.m_19749_());
		for (LivingEntity target : targets) {
			target.m_6469_(source, damage);
		}
	}
}
