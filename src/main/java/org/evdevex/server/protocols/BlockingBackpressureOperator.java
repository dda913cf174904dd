/*
 * Makes a publisher that emits on its own thread wait until the downstream has asked for items.
 * Upstream gets an unbounded request, and flow control happens instead by blocking the upstream
 * thread inside onNext. Each wrapped subscriber owns a BackpressureSemaphore whose long state
 * holds the downstream's unmet demand or a terminal marker. Downstream request calls add to that
 * state, each onNext takes one unit, and cancellation or a terminal signal wakes any thread that
 * is waiting.
 */
package org.evdevex.server.protocols;

import com.braledex.rxjava3.intern.util.BackpressureHelper;

import io.reactivex.rxjava3.core.FlowableOperator;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedLongSynchronizer;
import java.util.function.Supplier;

import org.braledex.util.time.Duration;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * Operator blocking the publisher from emitting items until the subscriber has requested them.
 *
 * @param <T> The type of element emitted by the publisher
 */
public final class BlockingBackpressureOperator<T> implements FlowableOperator<T, T> {

    /**
     * Converted once here and reused as the wait limit for every onNext, so a slow downstream
     * turns into an error rather than a stalled publisher.
     */
    private final long timeoutNanos;
    private final Supplier<Exception> timeoutExceptionSupplier;

    /**
     * Constructor of {@link BlockingBackpressureOperator}.
     *
     * @param timeout The maximum time to wait for the subscriber to request an item.
     * @param timeoutExceptionSupplier to instantiate the Exception thrown in case of timeout.
     */
    public BlockingBackpressureOperator(final Duration timeout, final Supplier<Exception> timeoutExceptionSupplier) {
        timeoutNanos = timeout.to(TimeUnit.NANOSECONDS);
        this.timeoutExceptionSupplier = timeoutExceptionSupplier;
    }

    /** {@inheritDoc} */
    @Override
    public Subscriber<? super T> apply(final Subscriber<? super T> subscriber) {
        return new BlockingSubscriberWrapper(subscriber);
    }

    private final class BlockingSubscriberWrapper implements Subscriber<T> {

        /**
         * State values run from 0 upward for counted demand, with UNBOUND, DONE and CANCELLED used
         * as special markers.
         */
        private final BackpressureSemaphore semaphore = new BackpressureSemaphore(timeoutExceptionSupplier);
        private final Subscriber<? super T> downstreamSubscriber;

        private volatile Subscription upstreamSubscription;

        BlockingSubscriberWrapper(final Subscriber<? super T> subscriber) {
            downstreamSubscriber = subscriber;
        }

        /** {@inheritDoc} */
        @Override
        public void onSubscribe(final Subscription s) {
            if (upstreamSubscription != null) {
                // already subscribed: cancel the new subscription
                s.cancel();
                return;
            }

            upstreamSubscription = s;
            downstreamSubscriber.onSubscribe(new Subscription() {
                @Override
                public void request(final long n) {
                    // For example, a request of 3 when the state is 0 sets the state to 3 and
                    // wakes an upstream thread that is waiting.
                    semaphore.allowPublisherToEmits(n);
                }

                @Override
                public void cancel() {
                    // Only the first cancel goes on to cancel upstream, and none does after a
                    // terminal signal. releaseForever then wakes a blocked onNext, which sees
                    // CANCELLED and drops its item.
                    if (semaphore.trySetStateCancelled()) {
                        upstreamSubscription.cancel();
                        semaphore.releaseForever();
                    }
                }
            });
            // Upstream is never throttled through request; the blocking in onNext is the only
            // limit, so the publisher must tolerate having its emitting thread held.
            upstreamSubscription.request(Long.MAX_VALUE);
        }

        /** {@inheritDoc} */
        @Override
        public void onNext(final T item) {
            try {
                // block the Publisher
                if (semaphore.blockUntilAllowedToEmit(timeoutNanos)) {
                    downstreamSubscriber.onNext(item);
                }
            } catch (final InterruptedException e) {
                upstreamSubscription.cancel();
                if (!semaphore.isCancelled()) {
                    onError(e);
                }
            } catch (final Exception e) {
                upstreamSubscription.cancel();
                onError(e);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onError(final Throwable error) {
            // Moving to DONE first means at most one terminal signal reaches the downstream; later
            // errors go to the global RxJava error handler instead.
            if (semaphore.trySetStateDone()) {
                downstreamSubscriber.onError(error);
            } else {
                RxJavaPlugins.onError(error);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void onComplete() {
            // A cancelled downstream receives no completion, and a completion after an earlier
            // error is ignored.
            if (!semaphore.isCancelled() && semaphore.trySetStateDone()) {
                downstreamSubscriber.onComplete();
            }
        }
    }

    private static final class BackpressureSemaphore extends AbstractQueuedLongSynchronizer {

        private static final boolean UNBLOCK_THREAD = true;
        private static final int BLOCK_THREAD = -1;

        /**
         * Long.MAX_VALUE demand is treated as unlimited, so acquires succeed without decrementing
         * the state.
         */
        private static final long UNBOUND = Long.MAX_VALUE;
        private static final long DONE = Long.MIN_VALUE;
        private static final long CANCELLED = -1;

        private final Supplier<Exception> timeoutExceptionSupplier;

        private BackpressureSemaphore(final Supplier<Exception> timeoutExceptionSupplier) {
            this.timeoutExceptionSupplier = timeoutExceptionSupplier;
        }

        void allowPublisherToEmits(final long n) {
            releaseShared(n);
        }

        boolean blockUntilAllowedToEmit(final long timeoutNanos) throws Exception {
            // Asks for one unit of demand. Failing within the timeout throws the supplier's
            // exception, not a plain false.
            if (!tryAcquireSharedNanos(1, timeoutNanos)) {
                throw timeoutExceptionSupplier.get();
            }

            final long state = getState();
            // Acquiring also succeeds in terminal states, so this check separates real demand from
            // a wake-up on shutdown.
            return state != CANCELLED && state != DONE;
        }

        boolean trySetStateDone() {
            long state;
            do {
                state = getState();
                if (state == DONE) {
                    return false;
                }
            } while (!compareAndSetState(state, DONE));

            // tryReleaseShared stores DONE directly and returns true, which releases every thread
            // still waiting to acquire.
            releaseShared(DONE);
            return true;
        }

        boolean trySetStateCancelled() {
            long state;
            do {
                state = getState();
                if (state == DONE || state == CANCELLED) {
                    return false;
                }
            } while (!compareAndSetState(state, CANCELLED));
            return true;
        }

        void releaseForever() {
            // Re-releasing the current terminal state wakes waiters without changing the state.
            releaseShared(getState());
        }

        boolean isCancelled() {
            return getState() == CANCELLED;
        }

        /** {@inheritDoc} */
        @Override
        @SuppressWarnings("PMD.AssignmentInOperand")
        protected boolean tryReleaseShared(final long n) {
            // Terminal markers and unlimited demand overwrite whatever state was there; any count
            // is discarded.
            if (isTerminalOrUnlimited(n)) {
                setState(n);
                return true;
            }

            long previousState;
            do {
                previousState = getState();
                if (isTerminalOrUnlimited(previousState)) {
                    return true;
                }
            } while (!compareAndSetState(previousState, BackpressureHelper.addCap(previousState, n)));
            // Waiters are signalled only on a move from zero demand, because no thread blocks
            // while the state is positive.
            return previousState == 0;
        }

        private static boolean isTerminalOrUnlimited(final long state) {
            return state == DONE || state == CANCELLED || state == UNBOUND;
        }

        /** {@inheritDoc} */
        @Override
        protected long tryAcquireShared(final long n) {
            long state;
            long newState;
            do {
                state = getState();
                // Returning a positive value lets every waiting acquirer through without using up
                // demand.
                if (isTerminalOrUnlimited(state)) {
                    return 1;
                } else if (state == 0) {
                    return BLOCK_THREAD;
                }
                // With a state of 2, one acquire leaves 1 and returns 1. The next leaves 0 and
                // returns 0, which succeeds but signals that further acquires must wait.
                newState = state - n;
            } while (!compareAndSetState(state, newState));

            return newState;
        }
    }
}
