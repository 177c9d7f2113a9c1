// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;

public class Registries {
    /**
     * A registry here; Minecraft's is a key.
     */
    public static final IForgeRegistry<CreativeModeTab> f_279569_ =
            new ForgeRegistry<>(new ResourceLocation("minecraft", "creative_mode_tab"));
}
