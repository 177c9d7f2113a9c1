// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Moves a flying mob straight toward its wanted point. */
public class FlyingMoveControl extends MoveControl {
    /**
     * Both arguments are ignored here; the host uses them.
     */
    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
    }

    @Override
    protected boolean flies() {
        return true;
    }
}
