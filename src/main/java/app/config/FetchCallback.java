/*
 * Callback pair that RemoteConfigValues.fetchRemoteConfig notifies when its fetch finishes.
 */
package app.config;

public interface FetchCallback {
    public void onSuccess();
    public void onFailure();
}
