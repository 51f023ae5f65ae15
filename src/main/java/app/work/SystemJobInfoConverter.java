/*
 * Holds the ComponentName of WorkManager's SystemJobService for this app, plus a log tag built
 * with WorkManager's prefix.
 */
package app.work;

import android.content.ComponentName;
import android.content.Context;

import androidx.work.Logger;
import androidx.work.impl.background.systemjob.SystemJobService;

public final class SystemJobInfoConverter {
    public static final String TAG;
    public final ComponentName componentName;

    static {
        TAG = Logger.tagWithPrefix("SystemJobInfoConverter");
    }

    public SystemJobInfoConverter(Context context) {
        super();
        // The application context supplies the package, so any context from the app gives the same
        // component.
        Context applicationContext = context.getApplicationContext();
        this.componentName = new ComponentName(applicationContext, SystemJobService.class);
    }
}
