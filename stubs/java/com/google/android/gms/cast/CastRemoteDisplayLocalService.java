// Stand-in for Cast's CastRemoteDisplayLocalService: logs and keeps the remote display it was given; no casting.
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;
import android.view.Display;

public abstract class CastRemoteDisplayLocalService extends Service {
    private Display display;

    void zzdo(String message) {
        Log.d("CastRemoteDisplay", message);
    }

    /** Sets the remote display; null once it has stopped. */
    static void access$4600(CastRemoteDisplayLocalService service, Display display) {
        service.display = display;
    }
}
