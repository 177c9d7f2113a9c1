// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.render.animation;

public class AnimationHelper {
}
