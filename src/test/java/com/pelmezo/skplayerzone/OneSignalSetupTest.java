/*
 * Checks two parts of MyApplication's OneSignal wiring under Robolectric. The first test resets
 * MyApplication's static init flag and stored App ID by reflection, then calls
 * initializeOneSignalWithConfig three times. It checks that the SDK starts once, while a later
 * nonempty ID is only recorded and logged as a change. The second test hands each listener class a
 * built event and reads back the lines written under the "MyApplication" log tag.
 */
package com.pelmezo.skplayerzone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.handlers.InAppMessageLogger;
import app.handlers.NotificationClickForwarder;
import app.handlers.PermissionChangeForwarder;
import app.handlers.PushSubscriptionForwarder;
import app.handlers.UserStateForwarder;

import com.onesignal.OneSignal;
import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.user.state.UserChangedState;
import com.onesignal.user.state.UserState;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.onesignal.user.subscriptions.PushSubscriptionState;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OneSignalSetupTest {

    /**
     * Reads a private static field of MyApplication by reflection, first writing value into it
     * when set is true. The null receiver works only because these fields are static.
     */
    private static Object field(String name, Object value, boolean set) throws Exception {
        Field f = MyApplication.class.getDeclaredField(name);
        f.setAccessible(true);
        if (set) {
            f.set(null, value);
        }
        return f.get(null);
    }

    /**
     * Message texts logged under the "MyApplication" tag since the last ShadowLog.clear(), in the
     * order they were logged.
     */
    private static List<String> logs() {
        return ShadowLog.getLogsForTag("MyApplication").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object answer) {
        // Every method of the proxy returns answer, whatever its name or arguments, so a listener
        // gets that value from any getter it calls.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> answer);
    }

    @Test
    public void initializesOnceWithTheConfigIdAndOnlyRecordsALaterOne() throws Exception {
        // Both statics are reset first so the first call below counts as the first initialization,
        // whatever earlier code in the same process left in them.
        field("oneSignalInitialized", false, true);
        field("configOneSignalAppId", null, true);
        ShadowLog.clear();

        // A null ID falls back to "YOUR_ONESIGNAL_APP_ID", as the next assertion shows.
        MyApplication.initializeOneSignalWithConfig(null);
        assertTrue(OneSignal.isInitialized());
        assertEquals("YOUR_ONESIGNAL_APP_ID", field("configOneSignalAppId", null, false));
        // The empty ID does not replace the stored one: the change log checked below still names
        // YOUR_ONESIGNAL_APP_ID as the old value.
        MyApplication.initializeOneSignalWithConfig("");
        MyApplication.initializeOneSignalWithConfig("later-id");
        assertEquals("later-id", field("configOneSignalAppId", null, false));
        // Three calls produce exactly one initialization line; the later calls only record the ID.
        assertEquals(1, logs().stream().filter(m -> m.startsWith("Initializing OneSignal with App ID")).count());
        assertTrue(logs().contains("OneSignal App ID changed from YOUR_ONESIGNAL_APP_ID to later-id"));
    }

    @Test
    public void listenersLogTheirEvents() {
        ShadowLog.clear();
        // Every INotification method answers "Big match tonight", so whatever text the click
        // forwarder reads from the notification is that string.
        INotification notification = proxy(INotification.class, "Big match tonight");
        new NotificationClickForwarder().onClick(proxy(INotificationClickEvent.class, notification));
        new PermissionChangeForwarder().onNotificationPermissionChange(true);
        // The user state carries OneSignal id os-1 and external id ext-1; only the external id is
        // expected in the log.
        new UserStateForwarder().onUserStateChange(new UserChangedState(new UserState("os-1", "ext-1")));
        // The previous state is empty and not opted in, and the current one is sub-1 and opted in.
        // The forwarder logs the current ID on its own "- ID: " line.
        new PushSubscriptionForwarder().onPushSubscriptionChange(new PushSubscriptionChangedState(
                new PushSubscriptionState("", "", false), new PushSubscriptionState("sub-1", "token-1", true)));
        // A null message is enough here: the logger writes its fixed line without needing the
        // argument.
        new InAppMessageLogger().onWillDisplay(null);

        List<String> logs = logs();
        assertTrue(logs.contains("OneSignal notification clicked: Big match tonight"));
        assertTrue(logs.contains("OneSignal notification permission changed: true"));
        assertTrue(logs.contains("OneSignal external user ID: ext-1"));
        assertTrue(logs.contains("- ID: sub-1"));
        assertTrue(logs.contains("OneSignal In-App Message will display"));
    }
}
