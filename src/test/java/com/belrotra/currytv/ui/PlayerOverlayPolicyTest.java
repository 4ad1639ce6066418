/*
 * Checks the changes PlayerOverlayPolicy asks for as the player alternates between not ready and
 * ready: SHOW until ready, ARM once, then NONE while nothing changes, and SHOW again on a stall,
 * after which the next ready state arms it once more.
 */
package com.belrotra.currytv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrotra.currytv.ui.PlayerOverlayPolicy.Change;

import org.junit.Test;

public class PlayerOverlayPolicyTest {
    @Test
    public void showsUntilReadyArmsOnceAndRearmsAfterAStall() {
        PlayerOverlayPolicy policy = new PlayerOverlayPolicy();
        assertEquals(Change.SHOW, policy.update(false, false, false, false));
        assertEquals(Change.ARM, policy.update(true, false, true, false));
        assertEquals(Change.NONE, policy.update(true, false, false, false));
        assertTrue(policy.canHide());
        // The stall makes canHide false again until the policy is re-armed.
        assertEquals(Change.SHOW, policy.update(false, false, false, false));
        assertFalse(policy.canHide());
        assertEquals(Change.ARM, policy.update(true, false, true, false));
    }
}
