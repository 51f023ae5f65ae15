/*
 * Forwards each OneSignal in-app message click to MyApplication's static handler, adding no logic.
 */
package app.handlers;

import com.onesignal.inAppMessages.IInAppMessageClickEvent;
import com.onesignal.inAppMessages.IInAppMessageClickListener;
import com.pelmezo.skplayerzone.MyApplication;

public final class InAppClickForwarder implements IInAppMessageClickListener {
    @Override
    public final void onClick(IInAppMessageClickEvent event) {
        MyApplication.onInAppMessageClicked(event);
    }
}
