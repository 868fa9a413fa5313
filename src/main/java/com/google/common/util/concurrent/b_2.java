package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import y.f_2;
import y.j_2;

public final class b_2 extends c_2 {
    public static <V> void a(d_2<V> future, FutureCallback<? super V> callback, Executor executor) {
        j_2.i(callback);
        // The listener runs once the future completes, on the given executor, and passes the
        // outcome to the callback.
        future.addListener(new a_2<>(future, callback), executor);
    }

    public static <V> V b(Future<V> future) throws ExecutionException {
        j_2.o(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }

    /**
     * Turns the completed future's outcome into exactly one callback call: onFailure or onSuccess.
     */
    private static final class a_2<V> implements Runnable {
        final Future<V> e;
        final FutureCallback<? super V> f;

        a_2(Future<V> future, FutureCallback<? super V> callback) {
            this.e = future;
            this.f = callback;
        }

        @Override
        public void run() {
            Throwable pendingFailure;
            V result;
            // A failure found through this check goes straight to onFailure without reading the
            // result.
            if ((this.e instanceof d0.a_2) && (pendingFailure = d0.b_2.a((d0.a_2) this.e)) != null) {
                this.f.onFailure(pendingFailure);
                return;
            }
            try {
                result = b_2.b(this.e);
            } catch (ExecutionException e) {
                // Unwrap, so the callback gets the failure that completed the future and not the
                // wrapper.
                this.f.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e2) {
                this.f.onFailure(e2);
                return;
            }
            // This is outside the try, so an exception thrown by onSuccess is not also reported
            // through onFailure.
            this.f.onSuccess(result);
        }

        @Override
        public String toString() {
            return f_2.b(this).h(this.f).toString();
        }
    }
}
