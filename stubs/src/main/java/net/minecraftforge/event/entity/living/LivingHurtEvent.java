// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends LivingEvent {
}
