/*
 * Supplies a retryWhen handler that turns each upstream error into a delayed timer until its retry
 * budget runs out, then into that error.
 */
package io.tm.kpop.stream.common;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class RxUtils {
    /**
     * For retryWhen: resubscribes up to maxRetries times, each after delayMillis, then passes the
     * error on.
     */
    public static class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {
        private final int maxRetries;
        private final long delayMillis;
        private int retryCount;

        public RetryWithDelay(int maxRetries, long delayMillis) {
            this.maxRetries = maxRetries;
            this.delayMillis = delayMillis;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> errors) {
            // Resets the count each time retryWhen calls this handler, so a reused instance starts
            // at zero.
            retryCount = 0;
            return errors.flatMap(throwable -> {
                // With maxRetries 3, errors one to three each wait delayMillis and resubscribe;
                // the fourth is passed on.
                if (++retryCount <= maxRetries) {
                    return Observable.timer(delayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            });
        }
    }
}
