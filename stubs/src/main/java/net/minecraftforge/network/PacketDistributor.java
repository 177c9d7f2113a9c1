// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import java.util.function.Predicate;
import java.util.function.Supplier;

/** Who a packet goes to; the stand-in's one client receives it when its player is among them. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            s -> p -> p == s.get());
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(s -> p -> true);
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(
            s -> p -> p != s.get() && net.minecraft.server.level.ServerLevel.tracks(p, s.get()));
    /**
     * Every player in the entity's level is included here, while Forge's version reaches only the
     * players tracking the entity, plus the entity itself when it is a player.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(
            s -> p -> p.m_9236_() == s.get().m_9236_());
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(s -> p -> {
        TargetPoint t = s.get();
        if (!p.m_9236_().m_46472_().equals(t.dim)) return false;
        Vec3 pos = p.m_20182_();
        double dx = pos.f_82479_ - t.x, dy = pos.f_82480_ - t.y, dz = pos.f_82481_ - t.z;
        return dx * dx + dy * dy + dz * dz < t.r2;
    });

    private final java.util.function.Function<Supplier<T>, Predicate<ServerPlayer>> selector;

    private PacketDistributor(java.util.function.Function<Supplier<T>, Predicate<ServerPlayer>> selector) {
        this.selector = selector;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(selector.apply(input));
    }

    public PacketTarget noArg() {
        return new PacketTarget(selector.apply(() -> null));
    }

    public static final class PacketTarget {
        private final Predicate<ServerPlayer> includes;

        PacketTarget(Predicate<ServerPlayer> includes) {
            this.includes = includes;
        }

        public boolean includes(ServerPlayer player) {
            return includes.test(player);
        }
    }

    public static final class TargetPoint {
        final double x, y, z, r2;
        final ResourceKey<Level> dim;

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r, ResourceKey<Level> dim) {
            TargetPoint point = new TargetPoint(x, y, z, r * r, dim);
            return () -> point;
        }
    }
}
