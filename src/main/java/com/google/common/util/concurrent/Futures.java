/*
 * Bridges futures to callbacks. addCallback attaches a listener that runs on the given executor
 * once the future completes and sends its outcome to onSuccess or onFailure. getDone reads a
 * finished future without being interrupted and throws if the future is not done. The listener
 * first tries a fast path for a stored failure, then falls back to getDone.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

public final class Futures extends GwtFuturesCatchingSpecialization {
    public static <V> void addCallback(ListenableFuture<V> future, FutureCallback<? super V> callback, Executor executor) {
        // Checking here makes a null callback fail at registration rather than later on the
        // executor.
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackListener<>(future, callback), executor);
    }

    public static <V> V getDone(Future<V> future) throws ExecutionException {
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    private static final class CallbackListener<V> implements Runnable {
        final Future<V> future;
        final FutureCallback<? super V> callback;

        CallbackListener(Future<V> future, FutureCallback<? super V> callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Throwable pendingFailure;
            V result;
            // When the future can hand over its failure directly, that cause goes to onFailure
            // with no ExecutionException to unwrap.
            if ((this.future instanceof InternalFutureFailureAccess) && (pendingFailure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) this.future)) != null) {
                this.callback.onFailure(pendingFailure);
                return;
            }
            try {
                // The listener runs only after completion, so the isDone check in getDone holds
                // here.
                result = Futures.getDone(this.future);
            } catch (ExecutionException e) {
                this.callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e2) {
                this.callback.onFailure(e2);
                return;
            }
            // onSuccess is outside the try, so an exception it throws never reaches onFailure.
            this.callback.onSuccess(result);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }
}
