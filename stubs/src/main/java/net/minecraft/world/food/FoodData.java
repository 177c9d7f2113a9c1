// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.food;

/** A player's hunger: food level 0 to 20, full to start with. */
public class FoodData {
    private int foodLevel = 20;

    public int m_38702_() {
        return foodLevel;
    }

    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
