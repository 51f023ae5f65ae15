/*
 * Tracks whether a lifecycle is between start and stop by writing the owner's started flag. Other
 * events leave the flag unchanged, so it reflects the last start or stop seen.
 */
package R

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Sets the owner's [FlagOwner.started] flag on start and clears it on stop.
 */
class LifecycleFlagObserver(val owner: FlagOwner) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        val flagOwner = owner
        when (event) {
            Lifecycle.Event.ON_START -> {
                flagOwner.started = true
            }
            Lifecycle.Event.ON_STOP -> {
                flagOwner.started = false
            }
            else -> {}
        }
    }
}
