package es.cylatro.android.app.ma;

import android.os.IInterface;

/**
 * Binder interface of the notification service. Its class name is the bind action that
 * MABackgroundService answers with its binder; it declares no calls of its own.
 */
public interface IMANotificationService extends IInterface {
}
