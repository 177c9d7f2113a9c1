// Stand-in for the host class of the same name: only what the mod calls.
package top.theillusivec4.curios.api.type.capability;

import net.minecraftforge.items.IItemHandlerModifiable;

/** An entity's curio inventory. */
public interface ICuriosItemHandler {
    /** Every equipped curio slot as one item handler. */
    IItemHandlerModifiable getEquippedCurios();
}
