// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.item.alchemy;

/** Host potions the mod only hands on (to a thrown potion); they take no registry id here. */
public class Potions {
    public static final Potion f_43582_ = new Potion();
    public static final Potion f_43584_ = new Potion();
    public static final Potion f_43615_ = new Potion();
    public static final Potion f_43593_ = new Potion();
}
