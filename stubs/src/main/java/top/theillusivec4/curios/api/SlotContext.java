// Stand-in for the host class of the same name: only what the mod calls.
package top.theillusivec4.curios.api;

/**
 * Holds nothing, unlike Curios, whose slot context names the slot, entity and index.
 */
public class SlotContext {
}
