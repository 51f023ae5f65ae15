/*
 * Checks that NetworkState's constructor maps each boolean to its own field, and that equals and
 * hashCode depend on all four flags.
 */
package net.lanvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkStateTest {

    @Test
    public void argumentOrderIsConnectedValidatedMeteredNotRoaming() {
        // Each call sets exactly one flag, so swapping two constructor parameters would leave the
        // asserted field false.
        assertTrue(new NetworkState(true, false, false, false).isConnected);
        assertTrue(new NetworkState(false, true, false, false).isValidated);
        assertTrue(new NetworkState(false, false, true, false).isMetered);
        assertTrue(new NetworkState(false, false, false, true).isNotRoaming);
    }

    @Test
    public void equalityAndHashUseAllFourFlags() {
        NetworkState all = new NetworkState(true, true, true, true);
        assertEquals(new NetworkState(true, true, true, true), all);
        // Pins the exact hash of the all-true state, so any change to the hash formula fails here.
        assertEquals(30784, all.hashCode());
        assertNotEquals(all, new NetworkState(false, true, true, true));
        assertNotEquals(all, new NetworkState(true, false, true, true));
        assertNotEquals(all, new NetworkState(true, true, false, true));
        assertNotEquals(all, new NetworkState(true, true, true, false));
        // Each state has a single true flag in a different position, so equal hashes would show
        // that position is ignored.
        assertNotEquals(new NetworkState(true, false, false, false).hashCode(),
                new NetworkState(false, true, false, false).hashCode());
    }
}
