// Part of the stand-in server: the host's bootstrap. Loads the classes that hold the host's own
// blocks, items, effects, sounds, particles and entity types, so all of them are in the registries
// before the mod loads, as they are in the host.
package standin.server;

import java.util.List;

final class HostBootstrap {
    private HostBootstrap() {
    }

    static void run() {
        List<Class<?>> holders = List.of(net.minecraft.world.level.block.Blocks.class,
                net.minecraft.world.item.Items.class, net.minecraft.world.effect.MobEffects.class,
                net.minecraft.sounds.SoundEvents.class, net.minecraft.core.particles.ParticleTypes.class,
                net.minecraft.world.entity.EntityType.class);
        for (Class<?> holder : holders) {
            try {
                Class.forName(holder.getName(), true, holder.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
