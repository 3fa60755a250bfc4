/*
 * Tests how filterAndHandleRecovery drops added entries, depending on the two durations given to
 * the TimeLimitedBlackList constructor.
 */
package com.pelvaro.radius.impl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeLimitedBlackListTest {

    @Test
    void filtersBlacklistedAndRecoveringEntries() {
        Object[] items = { "a", "b" };
        TimeLimitedBlackList blackListed = new TimeLimitedBlackList(60000, 60000);
        blackListed.add("a");
        assertArrayEquals(new Object[] { "b" }, blackListed.filterAndHandleRecovery(items));
        blackListed.add("b");
        // When every entry is blacklisted and both durations are long, the filter returns null
        // rather than an empty array.
        assertNull(blackListed.filterAndHandleRecovery(items));

        // No minimum duration: recovering at once, and used only when nothing healthy is left
        TimeLimitedBlackList recovering = new TimeLimitedBlackList(0, 60000);
        recovering.add("a");
        assertArrayEquals(new Object[] { "b" }, recovering.filterAndHandleRecovery(items));
        recovering.add("b");
        // When every entry is recovering, the full array comes back instead of null.
        assertArrayEquals(items, recovering.filterAndHandleRecovery(items));

        TimeLimitedBlackList neither = new TimeLimitedBlackList(0, 0);
        neither.add("a");
        // With both durations set to zero, an added entry is not filtered out at all.
        assertArrayEquals(items, neither.filterAndHandleRecovery(items));
    }
}
