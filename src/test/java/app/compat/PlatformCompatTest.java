/*
 * Runs under Robolectric so a real NotificationChannel can be built. It checks that createChannel,
 * which takes id, importance and name in that order, still puts each value where its getter
 * returns it.
 */
package app.compat;

import static org.junit.Assert.assertEquals;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformCompatTest {

    @Test
    public void createChannelMapsIdImportanceNameToThePlatformOrder() {
        NotificationChannel channel = PlatformCompat.createChannel("news", NotificationManager.IMPORTANCE_HIGH, "News");
        assertEquals("news", channel.getId());
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
