/*
 * Reads which content authorities and URIs triggered a job, taken from its JobParameters.
 */
package app.work;

import android.app.job.JobParameters;
import android.net.Uri;

public abstract class JobTriggers {

    public static String[] getTriggeredAuthorities(final JobParameters parameters) {
        return parameters.getTriggeredContentAuthorities();
    }

    public static Uri[] getTriggeredUris(final JobParameters parameters) {
        return parameters.getTriggeredContentUris();
    }

}
