/*
 * Passes each OneSignal user state change straight to the static MyApplication.onUserStateChanged
 * without reading it.
 */
package app.handlers;

import com.onesignal.user.state.IUserStateObserver;
import com.onesignal.user.state.UserChangedState;
import com.pelmezo.skplayerzone.MyApplication;

/**
 * Forwards OneSignal user state changes to MyApplication.
 */
public final class UserStateForwarder implements IUserStateObserver {

    @Override
    public final void onUserStateChange(final UserChangedState state) {
        MyApplication.onUserStateChanged(state);
    }
}
