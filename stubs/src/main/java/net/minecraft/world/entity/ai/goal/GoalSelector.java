// Stand-in for the host class of the same name: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A mob's goals by priority (lower runs first). Each tick: running goals that can no longer
 * continue stop; a goal that can be used starts when no running goal holds one of its flags,
 * or that goal has a larger priority number and can be interrupted; then the running goals tick.
 */
public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (filter.test(w.m_26015_())) {
                w.m_8041_();
                goals.remove(w);
            }
        }
    }

    public Set<WrappedGoal> m_148105_() {
        return goals;
    }

    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        List<WrappedGoal> ordered = new ArrayList<>(goals);
        // The host tries goals in the order they were added; this stub sorts them by priority
        // first.
        ordered.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal w : ordered) {
            if (w.m_7620_() || !goals.contains(w) || !canReplaceAll(w) || !w.m_8036_()) continue;
            for (WrappedGoal other : new ArrayList<>(goals)) {
                if (other != w && other.m_7620_() && shareFlag(w, other)) other.m_8041_();
            }
            w.m_8056_();
        }
        for (WrappedGoal w : new ArrayList<>(goals)) {
            if (w.m_7620_()) w.m_8037_();
        }
    }

    public void tick() {
        m_25373_();
    }

    private boolean canReplaceAll(WrappedGoal goal) {
        for (WrappedGoal other : goals) {
            if (other == goal || !other.m_7620_() || !shareFlag(goal, other)) continue;
            if (!(other.m_6767_() && goal.m_26012_() < other.m_26012_())) return false;
        }
        return true;
    }

    private static boolean shareFlag(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag f : a.m_7684_()) if (b.m_7684_().contains(f)) return true;
        return false;
    }
}
