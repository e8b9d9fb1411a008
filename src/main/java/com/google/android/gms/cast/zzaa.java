/*
 * Completion listener for a Task<Void>: when the task finishes it passes a success or failure
 * message to the service's zzdo, then calls access$4600 on that service with null, whichever the
 * outcome.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
  private CastRemoteDisplayLocalService service;

  zzaa(CastRemoteDisplayLocalService service) {
    this.service = service;
  }

  @Override
  public final void onComplete(@NonNull Task<Void> task) {
    if (!task.isSuccessful()) {
      service.zzdo("Unable to stop the remote display, result unsuccessful");
    } else {
      service.zzdo("remote display stopped");
    }
    CastRemoteDisplayLocalService.access$4600(service, null);
  }
}
