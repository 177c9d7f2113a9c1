/*
 * Implements a carrier grenade that, on its first hit on the server, spawns three
 * ClusterChainSubGrenadeProjectile entities in a ring and removes itself. m_6532_ runs the parent
 * handling first. split then places the children 0.2 above the impact point, throws each outward,
 * and passes on the thrower when it is a LivingEntity.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ClusterChainGrenadeProjectile extends ThrowableItemProjectile {

	private static final int SUB_GRENADE_COUNT = 3;
	private static final double SUB_THROW_SPEED = 0.5D;

	public ClusterChainGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
		super(type, level);
	}

	public ClusterChainGrenadeProjectile(Level level, LivingEntity shooter) {
		super(ModEntities.CLUSTER_CHAIN_GRENADE.get(), shooter, level);
	}

	@Override
	protected Item m_7881_() {
		return ModItems.CLUSTER_CHAIN_GRENADE.get();
	}

	@Override
	protected void m_6532_(HitResult result) {
		super.m_6532_(result);
		// Removal right after split means a single hit yields one set of children.
		if (m_9236_().f_46443_) return;
		split((ServerLevel) m_9236_());
		m_146870_();
	}

	private void split(ServerLevel level) {
		double x = m_20185_();
		double y = m_20186_();
		double z = m_20189_();
		LivingEntity owner = this.m_19749_() instanceof LivingEntity le ? le : null;

		for (int i = 0; i < SUB_GRENADE_COUNT; i++) {
			// Fixed 120-degree spacing with no jitter: i = 0, 1 and 2 aim at 0, 120 and 240
			// degrees.
			double angle = (2 * Math.PI / SUB_GRENADE_COUNT) * i;
			double dx = Math.cos(angle);
			double dz = Math.sin(angle);

			ClusterChainSubGrenadeProjectile sub = new ClusterChainSubGrenadeProjectile(m_9236_(), owner);
			sub.m_6034_(x, y + 0.2D, z);
			// Each child leaves at 0.5 horizontally and 0.35 upward, arcing outward until its own
			// hit or fuse settles it.
			sub.m_20334_(dx * SUB_THROW_SPEED, 0.35D, dz * SUB_THROW_SPEED);
			level.m_7967_(sub);
		}
	}
}
