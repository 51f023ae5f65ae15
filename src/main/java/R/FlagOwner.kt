package R

/**
 * Holds the started flag that [LifecycleFlagObserver] keeps.
 */
interface FlagOwner {
    var started: Boolean
}
