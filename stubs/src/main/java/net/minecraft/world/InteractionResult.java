// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world;

/** How an interaction went. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** Success on the client (which swings the arm), consume on the server. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
