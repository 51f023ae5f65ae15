/*
 * Application class that starts the OneSignal SDK once, when asked, and logs the SDK's callbacks.
 * onCreate only records the instance. A later call to initializeOneSignalWithConfig turns on
 * verbose SDK logging, initializes the SDK with that instance as its context, and registers the
 * forwarder listener classes. The static entry points pass each event to a private log method. The
 * static fields instance, configOneSignalAppId and oneSignalInitialized carry state between these
 * calls, so initializeOneSignalWithConfig must run after onCreate.
 */
package com.pelmezo.skplayerzone;

import android.app.Application;
import android.util.Log;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;
import com.onesignal.inAppMessages.IInAppMessageClickEvent;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import com.onesignal.user.state.UserChangedState;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;

import app.handlers.UserStateForwarder;
import app.handlers.PushSubscriptionForwarder;
import app.handlers.InAppMessageLogger;
import app.handlers.NotificationClickForwarder;
import app.handlers.NotificationDisplayForwarder;
import app.handlers.PermissionChangeForwarder;
import app.handlers.InAppClickForwarder;

public class MyApplication extends Application {
    
    private static final String TAG = "MyApplication";
    /**
     * Used whenever the given app ID is null or empty.
     */
    private static final String DEFAULT_ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    
    /**
     * Null until onCreate runs; it is the context passed to OneSignal.initWithContext.
     */
    private static MyApplication instance;
    private static String configOneSignalAppId;
    /**
     * Set only after every listener is registered; repeat calls check it so they skip
     * initialization and do not add listeners twice.
     */
    private static boolean oneSignalInitialized = false;

    // Entry points called by the listener classes
    public static void onNotificationWillDisplay(INotificationWillDisplayEvent event) {
        logNotificationReceived(event);
    }

    public static void onNotificationClicked(INotificationClickEvent event) {
        logNotificationClick(event);
    }

    public static void onUserStateChanged(UserChangedState state) {
        logUserStateChange(state);
    }

    public static void onPermissionChanged(boolean granted) {
        logPermissionChange(granted);
    }

    public static void onPushSubscriptionChanged(PushSubscriptionChangedState state) {
        logPushSubscriptionChange(state);
    }

    public static void onInAppMessageClicked(IInAppMessageClickEvent event) {
        logInAppMessageClick(event);
    }

    private static MyApplication getInstance(){
        return instance;
    }

    /**
     * The mismatch check has to come before the same-ID skip. Example: a first call with "A"
     * initializes and stores "A"; a repeat call with "A" is skipped; a later call with "B" logs
     * warnings and stores "B", but the SDK keeps running with "A".
     */
    public static void initializeOneSignalWithConfig(String appId) {
        // Use config app ID or fallback to default
        if (appId == null || appId.isEmpty()) {
            appId = DEFAULT_ONESIGNAL_APP_ID;
        }
        
        // App ID changed after initialization: only record the new ID
        if (oneSignalInitialized && configOneSignalAppId != null && !configOneSignalAppId.equals(appId)) {
            Log.w(TAG, "OneSignal App ID changed from " + configOneSignalAppId + " to " + appId);
            Log.w(TAG, "OneSignal re-initialization required. App restart recommended for full effect.");
            // Update the stored app ID even though we're not re-initializing
            configOneSignalAppId = appId;
            return;
        }
        
        if (oneSignalInitialized) {
            Log.d(TAG, "OneSignal already initialized with same App ID, skipping...");
            return;
        }

        // Store the config app ID
        configOneSignalAppId = appId;
        
        Log.d(TAG, "Initializing OneSignal with App ID: " + appId);
        
        // Enable verbose logging for OneSignal debugging
        OneSignal.getDebug().setLogLevel(LogLevel.VERBOSE);

        // OneSignal Initialization
        OneSignal.initWithContext(getInstance(), appId);

        Log.d(TAG, "OneSignal initialized - permission will be requested automatically when needed");

        // Add listeners using handler classes
        OneSignal.getNotifications().addClickListener(new NotificationClickForwarder());
        OneSignal.getNotifications().addForegroundLifecycleListener(new NotificationDisplayForwarder());
        OneSignal.getNotifications().addPermissionObserver(new PermissionChangeForwarder());
        OneSignal.getInAppMessages().addClickListener(new InAppClickForwarder());
        OneSignal.getInAppMessages().addLifecycleListener(new InAppMessageLogger());
        OneSignal.getUser().addObserver(new UserStateForwarder());
        OneSignal.getUser().getPushSubscription().addObserver(new PushSubscriptionForwarder());
        
        // Set last, so if an earlier step throws, the next call runs the full initialization
        // again.
        oneSignalInitialized = true;
        Log.d(TAG, "OneSignal initialized successfully with config App ID");
    }

    private static void logNotificationClick(INotificationClickEvent event) {
        Log.d(TAG, "OneSignal notification clicked: " + event.getNotification().getTitle());
    }

    private static void logNotificationReceived(INotificationWillDisplayEvent event) {
        Log.d(TAG, "OneSignal notification received in foreground: " + event.getNotification().getTitle());
    }

    private static void logPermissionChange(boolean permission) {
        Log.d(TAG, "OneSignal notification permission changed: " + permission);
    }

    private static void logInAppMessageClick(IInAppMessageClickEvent event) {
        Log.d(TAG, "OneSignal In-App Message clicked: " + event.getResult().getActionId());
    }

    private static void logUserStateChange(UserChangedState state) {
        // Reads the state after the change; the external ID is logged only when one is set.
        Log.d(TAG, "OneSignal user state changed - User ID: " + state.getCurrent().getOnesignalId());
        String externalId = state.getCurrent().getExternalId();
        if (externalId != null) {
            Log.d(TAG, "OneSignal external user ID: " + externalId);
        }
    }

    private static void logPushSubscriptionChange(PushSubscriptionChangedState state) {
        Log.d(TAG, "OneSignal push subscription changed:");
        Log.d(TAG, "- ID: " + state.getCurrent().getId());
        Log.d(TAG, "- Token: " + state.getCurrent().getToken());
        Log.d(TAG, "- Opted In: " + state.getCurrent().getOptedIn());
    }

    private void optimizeForOlderDevices() {
        // Optimization disabled - no device-specific optimizations
    }

    private void setInstance(){
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        optimizeForOlderDevices();

        // Must run before initializeOneSignalWithConfig is called, since that method passes
        // instance to the SDK.
        setInstance();

        // OneSignal is initialized later through initializeOneSignalWithConfig()
        Log.d(TAG, "MyApplication created - waiting for remote config to initialize OneSignal");
    }
}
