// Stand-in for the host class of the same name: only what the mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

import java.util.Map;
import java.util.WeakHashMap;

/** Worn-item slots per living entity: here every living entity has the same few curio slots. */
public final class CuriosApi {
    /** Curio slots each entity has (the spell library's spellbook slot, a ring, a necklace...). */
    public static final int SLOTS = 4;

    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {
    }

    public static synchronized LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) return LazyOptional.empty();
        ICuriosItemHandler handler = INVENTORIES.computeIfAbsent(entity, e -> new Inventory());
        return LazyOptional.of(() -> handler);
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final ItemStackHandler equipped = new ItemStackHandler(SLOTS);

        @Override
        public IItemHandlerModifiable getEquippedCurios() {
            return equipped;
        }
    }
}
