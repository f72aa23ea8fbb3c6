/*
 * Callback for one activation attempt, receiving either a numeric response or the error that
 * stopped it.
 */
package com.fenlerel.msdict.registration;

public interface ActivationListener {
  public void onResult(int response);
  public void onError(Throwable cause);
}
