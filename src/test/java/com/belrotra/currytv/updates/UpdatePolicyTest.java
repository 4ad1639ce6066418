/*
 * Checks UpdatePolicy's timing. With no earlier check (-1), a check is due. An hour after a check,
 * the wait is the remaining 23 hours; after a full day, a check is due again. With true as the
 * third argument, the delay is zero. Two shouldOffer cases are also checked, one refused and one
 * offered.
 */
package com.belrotra.currytv.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24L * HOUR;

    @Test
    public void checksDailyRetriesHourlyAndOffersOnlyInstallableReleases() {
        // Starting 100 days after the epoch keeps now - DAY positive.
        long now = 100L * DAY;
        assertTrue(UpdatePolicy.dueAutomatic(now, -1L, false));
        assertEquals(DAY - HOUR, UpdatePolicy.automaticDelay(now, now - HOUR, false));
        assertFalse(UpdatePolicy.dueAutomatic(now, now - HOUR, false));
        assertTrue(UpdatePolicy.dueAutomatic(now, now - DAY, false));
        assertEquals(0L, UpdatePolicy.automaticDelay(now, now - HOUR, true));

        assertFalse(UpdatePolicy.shouldOffer(3, 2, 36, 35, 0L, 0L, now));
        assertTrue(UpdatePolicy.shouldOffer(3, 2, 23, 35, 3L, now, now));
    }
}
