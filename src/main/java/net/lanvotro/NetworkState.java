/*
 * Immutable value of four connectivity flags, with equals, hashCode and toString all covering
 * every field.
 */
package net.lanvotro;

public final class NetworkState {
    public final boolean isConnected;
    public final boolean isMetered;
    public final boolean isNotRoaming;
    public final boolean isValidated;

    /**
     * The parameter order (connected, validated, metered, not roaming) differs from the field
     * declaration order, so callers must pass validated second.
     */
    public NetworkState(final boolean isConnected, final boolean isValidated, final boolean isMetered, final boolean isNotRoaming) {
        this.isConnected = isConnected;
        this.isValidated = isValidated;
        this.isMetered = isMetered;
        this.isNotRoaming = isNotRoaming;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetworkState)) {
            return false;
        }
        final NetworkState that = (NetworkState) other;
        return this.isConnected == that.isConnected
                && this.isValidated == that.isValidated
                && this.isMetered == that.isMetered
                && this.isNotRoaming == that.isNotRoaming;
    }

    @Override
    public final int hashCode() {
        // Each flag adds a fixed weight: 29791, 961, 31 and 1 in constructor order. All 16
        // combinations therefore hash differently; all true gives 30784 and all false gives 0.
        int result = ((this.isConnected ? 1 : 0) * 31 + (this.isValidated ? 1 : 0)) * 31;
        result = (result + (this.isMetered ? 1 : 0)) * 31;
        result += (this.isNotRoaming ? 1 : 0);
        return result;
    }

    @Override
    public final String toString() {
        // A connected, unvalidated, unmetered, not-roaming state prints
        // NetworkState(isConnected=true, isValidated=false, isMetered=false, isNotRoaming=true).
        final StringBuilder sb = new StringBuilder("NetworkState(isConnected=");
        sb.append(isConnected);
        sb.append(", isValidated=");
        sb.append(isValidated);
        sb.append(", isMetered=");
        sb.append(isMetered);
        sb.append(", isNotRoaming=");
        sb.append(isNotRoaming);
        sb.append(")");
        return sb.toString();
    }
}
