/*
 * Reads the network the system assigned to a running job.
 */
package app.work;

import android.app.job.JobParameters;
import android.net.Network;

public abstract class JobNetworks {

    public static Network getNetwork(final JobParameters parameters) {
        return parameters.getNetwork();
    }

}
