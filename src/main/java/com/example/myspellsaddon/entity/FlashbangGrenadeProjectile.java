/*
 * A grenade that bounces off blocks and entities and pops once, after FUSE_TICKS calls to m_8119_.
 * The pop spawns one particle and a sound, then sends a FlashbangPacket to each nearby
 * ServerPlayer who passes isFlashed. To pass, the player must be within effectRadius, be looking
 * toward the pop, and have an unblocked line of sight to it. ticksAlive and hasPopped carry the
 * fuse state from call to call. Both pop and isFlashed read effectRadius, so setEffectRadius only
 * changes the outcome if it is called before the fuse runs out.
 */
package com.example.myspellsaddon.entity;

import com.example.myspellsaddon.network.FlashbangPacket;
import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.registry.ModEntities;
import com.example.myspellsaddon.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public class FlashbangGrenadeProjectile extends ThrowableItemProjectile {
    /**
     * The pop fires on the first call where ticksAlive reaches 32, since ticksAlive is incremented
     * before this comparison.
     */
    private static final int FUSE_TICKS = 32; // ~1.6 seconds
    /**
     * This value goes unchanged into every FlashbangPacket, and each flashed player receives the
     * same duration.
     */
    private static final int FLASH_DURATION_TICKS = 60; // 3 seconds

    /**
     * effectRadius is both the half-width of the search box in pop and the eye-distance limit in
     * isFlashed, so players in the box corners are still excluded. Example: with radius 16, an eye
     * offset of (12, 12, 0) is about 16.97 away, so that player is not flashed.
     */
    private float effectRadius = 16.0F;

    private int ticksAlive = 0;
    /**
     * ticksAlive keeps growing past FUSE_TICKS, so this flag is what stops a second pop.
     */
    private boolean hasPopped = false;

    // <<< Tweak bounce feel here >>>
    private static final float BOUNCE_RESTITUTION = 0.55f;

    public FlashbangGrenadeProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public FlashbangGrenadeProjectile(Level level, LivingEntity owner) {
        super(ModEntities.FLASHBANG_GRENADE.get(), owner, level);
    }

    public void setEffectRadius(float radius) {
        this.effectRadius = radius;
    }

    @Override
    protected Item m_7881_() {
        return ModItems.FLASHBANG_GRENADE.get();
    }

    @Override
    protected float m_7139_() {
        return 0.06F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        ticksAlive++;
        // super.m_8119_ and the counter run whatever the flag says. Everything below is gated,
        // including the ServerLevel cast in pop.
        if (m_9236_().f_46443_) return;

        if (ticksAlive >= FUSE_TICKS && !hasPopped) {
            hasPopped = true;
            pop((ServerLevel) m_9236_());
            this.m_146870_();
            return;
        }

        // Simple ground stabilization
        if (this.m_20096_()) {
            Vec3 vel = this.m_20184_();
            // The factors apply to x, y and z in that order, so only horizontal motion is damped,
            // by 10% per call while m_20096_ holds.
            this.m_20256_(vel.m_82542_(0.9, 1.0, 0.9));
        }
    }

    @Override
    protected void m_6532_(HitResult hitResult) {
        // Block hits use the hit face as the normal. Entity hits have no face, so the normalised
        // velocity itself serves as the normal. Then v − 2(v·n)n equals −v, and the grenade
        // reverses along its path.
        if (hitResult instanceof BlockHitResult blockHit) {
            bounce(blockHit);
        } else if (hitResult instanceof EntityHitResult) {
            bounceOffSurface(this.m_20184_().m_82541_());
        }
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // no direct entity damage
    }

    private void bounce(BlockHitResult hitResult) {
        bounceOffSurface(Vec3.m_82528_(hitResult.m_82434_().m_122436_()));
    }

    /**
     * The velocity is reflected as v − 2(v·n)n, scaled by BOUNCE_RESTITUTION, and the position is
     * moved 0.05 out along the normal. Example: v = (0.4, −0.6, 0) against a floor normal of (0,
     * 1, 0) gives v·n = −0.6, reflected (0.4, 0.6, 0), then (0.22, 0.33, 0).
     */
    private void bounceOffSurface(Vec3 normal) {
        Vec3 v = this.m_20184_();
        Vec3 reflected = v.m_82546_(normal.m_82490_(2.0D * v.m_82526_(normal)));
        this.m_20256_(reflected.m_82490_(BOUNCE_RESTITUTION));
        this.m_6034_(this.m_20185_() + normal.f_82479_ * 0.05,
                     this.m_20186_() + normal.f_82480_ * 0.05,
                     this.m_20189_() + normal.f_82481_ * 0.05);
    }

    private void pop(ServerLevel level) {
        // This raised point is shared by the particle, the sound, the search box and the
        // sight-line check.
        Vec3 center = this.m_20182_().m_82520_(0.0, 0.1, 0.0);

        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.5F, 1.4F);

        AABB box = new AABB(
                center.f_82479_ - effectRadius, center.f_82480_ - effectRadius, center.f_82481_ - effectRadius,
                center.f_82479_ + effectRadius, center.f_82480_ + effectRadius, center.f_82481_ + effectRadius);

        // The box query accepts every player. The real filtering happens in isFlashed, which also
        // trims the box down to a sphere.
        List<ServerPlayer> players = level.m_6443_(ServerPlayer.class, box, p -> true);
        for (ServerPlayer sp : players) {
            if (isFlashed(sp, center)) {
                // Each packet is addressed to that single player, so players who are not flashed
                // receive nothing.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new FlashbangPacket(FLASH_DURATION_TICKS));
            }
        }
    }

    /**
     * There are three checks, and the cheaper ones come first. Squared distance is compared with
     * radius squared, which avoids a square root. A dot product of zero or less means the pop lies
     * 90° or more from the look direction. Last, a block-collider ray from the eye that ignores
     * fluids must MISS.
     */
    private boolean isFlashed(ServerPlayer player, Vec3 explosionPos) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 toExplosion = explosionPos.m_82546_(eye);
        if (toExplosion.m_82556_() > effectRadius * effectRadius) {
            return false;
        }
        Vec3 look = player.m_20154_();
        double dot = look.m_82526_(toExplosion.m_82541_());
        if (dot <= 0.0D) {
            return false;
        }

        ClipContext ctx = new ClipContext(eye, explosionPos, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        HitResult result = player.m_9236_().m_45547_(ctx);
        return result.m_6662_() == HitResult.Type.MISS;
    }
}
