/*
 * Checks the operator from the subscriber's side. test(0) subscribes with no demand, and the
 * source runs on an io thread, so it emits as fast as it can unless the operator holds it back.
 */
package org.evdevex.server.protocols;

import static org.braledex.util.time.Duration.duration;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class BlockingBackpressureOperatorTest {
    @Test
    void aProducerIgnoringBackPressureEmitsOnlyWhatIsRequested() throws InterruptedException {
        TestSubscriber<Integer> subscriber = Flowable.range(1, 5).subscribeOn(Schedulers.io())
                .lift(new BlockingBackpressureOperator<Integer>(duration(10, TimeUnit.SECONDS), TimeoutException::new))
                .test(0);
        subscriber.request(2);
        subscriber.awaitCount(2);
        // The pause gives a producer that ignored demand time to push 3 to 5. The assertion then
        // shows that only the two requested values arrived.
        Thread.sleep(200);
        subscriber.assertValues(1, 2).assertNotComplete();

        subscriber.request(10);
        subscriber.awaitDone(10, TimeUnit.SECONDS).assertValues(1, 2, 3, 4, 5).assertComplete();
    }

    @Test
    void aProducerWaitingLongerThanTheTimeoutFails() {
        // Nothing is ever requested, so the emission of 1 waits past the 100 ms timeout. The
        // stream then ends with the TimeoutException from the supplier and carries no value.
        Flowable.just(1).subscribeOn(Schedulers.io())
                .lift(new BlockingBackpressureOperator<Integer>(duration(100, TimeUnit.MILLISECONDS), TimeoutException::new))
                .test(0)
                .awaitDone(10, TimeUnit.SECONDS).assertError(TimeoutException.class).assertNoValues();
    }
}
