// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The stand-in runs server and one client in one process, as a single-player game does. */
    public static Dist dist = Dist.CLIENT;
}
