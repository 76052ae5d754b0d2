// Stand-in for Play services' Task: born complete; runs listeners at once.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<T> {
    private final T result;
    private final Exception error;

    public Task(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public T getResult() {
        // A failed task gives null here, while the SDK's getResult throws.
        return result;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (error != null) {
            throw type.cast(error);
        }
        return result;
    }

    /**
     * Runs before returning, while the SDK calls listeners later on the main thread.
     */
    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<T> listener) {
        if (error == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) {
            listener.onFailure(error);
        }
        return this;
    }
}
