/*
 * Tracks failed entries through two timed states and filters preference lists by them. add puts an
 * entry on the blacklist. Each filterAndHandleRecovery call first ages the maps, moving expired
 * blacklist entries into recovery and dropping expired recovering ones, then splits the given
 * items into healthy and recovering. Both maps are used only under the object's lock.
 */
package com.pelvaro.radius.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Entries that went down, kept blacklisted for a minimum duration, then recovering for a period
 * in which they are used only when no healthy entry is left. Safe for concurrent sessions.
 */
final class TimeLimitedBlackList {

    private final long m_duration;
    private final long m_recoveryDelay;
    // Entry to the time it was blacklisted
    private final Map<Object, Long> m_blackListed = new HashMap<>();
    // Entry to the time its recovery began
    private final Map<Object, Long> m_recovering = new HashMap<>();

    /**
     * @param duration minimum time, in milliseconds, that entries stay blacklisted; zero for none
     * @param recoveryDelay time, in milliseconds, that entries stay recovering; zero for none
     */
    TimeLimitedBlackList(long duration, long recoveryDelay) {
        m_duration = duration;
        m_recoveryDelay = recoveryDelay;
    }

    /**
     * Blacklists an entry from now, afresh if it was already.
     */
    synchronized void add(Object o) {
        // A recovering entry that fails again goes straight back to the blacklist.
        m_recovering.remove(o);
        m_blackListed.put(o, System.currentTimeMillis());
    }

    /**
     * Moves the entries whose time is up from the blacklist into recovery, and out of recovery,
     * then filters the given items.
     *
     * @param items the items, in order of preference
     * @return the items neither blacklisted nor recovering, in their order; when there are none,
     *         the recovering ones; null when every item is blacklisted
     */
    synchronized Object[] filterAndHandleRecovery(Object[] items) {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<Object, Long>> i = m_blackListed.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Object, Long> entry = i.next();
            if (now - entry.getValue() >= m_duration) {
                i.remove();
                // Recovery is dated from the end of the blacklist period, not from now: with
                // duration 60000 and recovery 30000, an entry added at 0 and first seen at 70000
                // starts recovery at 60000 and is released at 90000.
                m_recovering.put(entry.getKey(), entry.getValue() + m_duration);
            }
        }
        // With both times zero an entry passes through both steps in one call, so it counts as
        // healthy at the next filtering.
        m_recovering.values().removeIf(start -> now - start >= m_recoveryDelay);

        List<Object> healthy = new ArrayList<>();
        List<Object> recovering = new ArrayList<>();
        for (Object item : items) {
            // containsKey uses equals; Server doesn't override it, so each Server object is its
            // own entry. Items never added, or already released, count as healthy.
            if (m_recovering.containsKey(item)) {
                recovering.add(item);
            } else if (!m_blackListed.containsKey(item)) {
                healthy.add(item);
            }
        }
        if (!healthy.isEmpty()) {
            return healthy.toArray();
        }
        // Null also for an empty items array.
        return recovering.isEmpty() ? null : recovering.toArray();
    }
}
