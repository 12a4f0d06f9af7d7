package com.google.android.gms.tasks;

/**
 * Stand-in for the Play services task of the sign-in stand-ins (Google sign-in and Firebase Auth
 * are not served): a task that is complete when created, with a result or an exception; each
 * listener is called as it is added.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        if (exception != null) {
            // Play services throws RuntimeExecutionException here instead.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Runs now on the caller's thread, whereas Play services calls the listener on the main
        // thread.
        listener.onComplete(this);
        return this;
    }
}
