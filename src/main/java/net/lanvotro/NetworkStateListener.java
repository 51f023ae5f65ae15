/*
 * Callback pair receiving a raw List snapshot after an addition or a removal.
 */
package net.lanvotro;

import java.util.List;

public interface NetworkStateListener {
    void onAdded(List snapshot);

    void onRemoved(List snapshot);
}
