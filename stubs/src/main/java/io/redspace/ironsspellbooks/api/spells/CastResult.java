// Stand-in for the host class of the same name: only what the mod calls.
package io.redspace.ironsspellbooks.api.spells;

/** Whether a cast could start, and why not. */
public record CastResult(boolean isSuccess, String message) {
    public static CastResult success() {
        return new CastResult(true, "");
    }

    public static CastResult failure(String message) {
        return new CastResult(false, message);
    }
}
