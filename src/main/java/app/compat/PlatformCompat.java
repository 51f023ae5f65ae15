package app.compat;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;

/**
 * Thin static wrappers over platform calls that were added in API 26, so callers must check the
 * SDK level before reaching any of them.
 */
public abstract class PlatformCompat {

    /**
     * Creates the "Restored" notification channel with low importance.
     *
     * @return NotificationChannel instance for the restored channel
     */
    public static NotificationChannel createRestoredChannel(){
        // Once a channel is registered, the system keeps its importance and sound under this ID.
        // Changes here only reach devices where the channel does not exist yet.
        return new NotificationChannel(
                "restored_OS_notifications",
                "Restored",
                NotificationManager.IMPORTANCE_LOW
        );
    }

    /**
     * Creates a generic NotificationChannel with the specified parameters.
     *
     * @param id The channel ID
     * @param importance The importance level of the channel
     * @param name The display name of the channel
     * @return NotificationChannel instance configured with given parameters
     */
    public static NotificationChannel createChannel(String id, int importance, String name) {
        // The arguments arrive as id, importance, name, but the constructor takes id, name,
        // importance. Keep this mapping when editing.
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Creates a NotificationChannelGroup instance with the specified ID and name.
     *
     * @param groupId The ID for the channel group
     * @param groupName The display name for the channel group
     * @return NotificationChannelGroup instance configured with given parameters
     */
    public static NotificationChannelGroup createChannelGroup(String groupId, String groupName) {
        return new NotificationChannelGroup(groupId, groupName);
    }

    /**
     * Clears the sound from a notification channel by setting both the sound and its audio attributes to null.
     *
     * @param channel The NotificationChannel instance on which the sound needs to be cleared
     */
    public static void clearChannelSound(NotificationChannel channel) {
        // Sound settings are fixed when the channel is first registered, so this must run before
        // the channel is passed to NotificationManager.
        channel.setSound(null, null);
    }

    /**
     * Sets the sound for the given NotificationChannel.
     *
     * @param channel The NotificationChannel instance on which the sound needs to be set
     * @param soundUri The Uri of the sound to be set
     */
    public static void setChannelSound(NotificationChannel channel, Uri soundUri) {
        // The same timing rule as clearChannelSound applies: this has no effect on a channel that
        // is already registered.
        channel.setSound(soundUri, null);
    }

    /**
     * Configures whether battery not low constraint is required for the JobInfo.
     *
     * @param jobInfoBuilder The JobInfo.Builder instance to configure
     * @param required Whether battery not low is required
     */
    public static void setBatteryNotLowRequired(JobInfo.Builder jobInfoBuilder, boolean required) {
        jobInfoBuilder.setRequiresBatteryNotLow(required);
    }

    /**
     * Configures whether storage not low constraint is required for the JobInfo.
     *
     * @param jobInfoBuilder The JobInfo.Builder instance to configure
     * @param required Whether storage not low is required
     */
    public static void setStorageNotLowRequired(JobInfo.Builder jobInfoBuilder, boolean required) {
        jobInfoBuilder.setRequiresStorageNotLow(required);
    }

    /**
     * Sets the color mode for the configuration.
     *
     * @param configuration The Configuration instance to configure
     * @param colorMode The color mode to set
     */
    public static void setColorMode(Configuration configuration, int colorMode) {
        // The value replaces the whole field, which packs the wide color gamut and HDR bits
        // together.
        configuration.colorMode = colorMode;
    }

    /**
     * Clips out a rectangle from the canvas.
     *
     * @param canvas  The Canvas instance to clip out the rectangle from
     * @param rect    The RectF to clip out from the canvas
     */
    public static void clipOutRect(final Canvas canvas, final RectF rect) {
        // The cut-out lasts until the canvas is restored, so wrap the call in save and restore.
        canvas.clipOutRect(rect);
    }

    /**
     * Creates the "Miscellaneous" fallback NotificationChannel with default importance.
     *
     * @return NotificationChannel instance for the fallback channel
     */
    public static NotificationChannel createFallbackChannel() {
        // Its ID differs from the restored channel's ID, so both channels can exist side by side.
        return new NotificationChannel(
                "fcm_fallback_notification_channel",
                "Miscellaneous",
                NotificationManager.IMPORTANCE_DEFAULT
        );
    }
}
