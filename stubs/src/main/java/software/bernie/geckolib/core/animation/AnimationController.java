// Stand-in for the host class of the same name: only what the mod calls.
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Picks the animation to play: each frame it asks its handler, which sets an animation and
 * continues, or stops.
 */
public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    /** Runs the handler for one frame; the animation it sets plays while it continues. */
    public PlayState process(float partialTick) {
        // The transition ticks are ignored here; GeckoLib blends into a new animation over that
        // many ticks.
        AnimationState<T> state = new AnimationState<>(animatable, partialTick);
        return handler.handle(state);
    }
}
