/*
 * Adds an optional completion callback to DictionaryTask: onComplete runs the Runnable given to
 * the two-argument constructor, does nothing when none was given, and onError defers to the
 * superclass.
 */
package com.fenlerel.msdict.viewer.catalog;

public abstract class CallbackEngineBase extends DictionaryTask {
    private Runnable completionCallback = null;

    public CallbackEngineBase(String dictName) {
        super(dictName);
    }

    public CallbackEngineBase(String dictName, Runnable completionCallback) {
        super(dictName);
        this.completionCallback = completionCallback;
    }

    @Override
    public void onComplete() {
        if (this.completionCallback != null) {
            this.completionCallback.run();
        }
    }

    @Override
    public void onError(Throwable error) {
        super.onError(error);
    }
}
