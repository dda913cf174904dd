package org.braledex.opendj.server.core;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;

/**
 * Stream of responses.
 */
public final class ResponseStream {

    /**
     * A single instance can be shared because its iterator is empty, so reading from it never
     * consumes anything.
     */
    private static final ResponseStream EMPTY = new ResponseStream(
            new IteratorImpl(Collections.emptyIterator()));

    /**
     * Returns a stream with no responses.
     *
     * @return a stream with no responses
     */
    public static ResponseStream of() {
        return EMPTY;
    }

    /**
     * Returns a stream with a single response.
     *
     * @param response single response
     * @return a stream with a single response
     */
    public static ResponseStream of(Response response) {
        return ofList(Collections.singletonList(response));
    }

    /**
     * Returns a stream with responses from a {@code List}.
     *
     * @param responses responses
     * @return a stream with responses from a {@code List}
     */
    public static ResponseStream ofList(List<? extends Response> responses) {
        // Takes the iterator now. The stream reads the list lazily and can be read only once.
        return ofIterator(responses.iterator());
    }

    /**
     * Returns a stream with responses from an {@code Iterator}.
     *
     * @param responses responses
     * @return a stream with responses from an {@code Iterator}
     */
    public static ResponseStream ofIterator(Iterator<? extends Response> responses) {
        // The stream consumes the given iterator, so it is single-pass and must not be shared with
        // other readers.
        return new ResponseStream(new IteratorImpl(responses));
    }

    /**
     * Returns a stream with responses from a {@code BlockingQueue}.
     *
     * @param queue responses
     * @return a stream with responses from a {@code BlockingQueue}
     */
    public static ResponseStream ofQueue(BlockingQueue<? extends Response> queue) {
        return new ResponseStream(new BlockingQueueImpl(queue));
    }

    /**
     * Returns a stream with an error.
     *
     * @param t error
     * @return a stream with an error
     */
    public static ResponseStream ofError(Throwable t) {
        // Becomes a single-result stream, so forEach stops right after delivering it.
        return of(LdapException.newLdapException(t).getResult());
    }

    /**
     * Returns a new stream that sequentially evaluates the responses from the given list of {@code streams}.
     *
     * @param streams a list of streams to be concatenated
     * @return The new stream
     */
    public static ResponseStream concat(List<ResponseStream> streams) {
        // The list iterator is advanced lazily, one stream at a time, as each stream runs out.
        return new ResponseStream(new ConcatListImpl(streams.iterator()));
    }

    /**
     * Returns a stream consisting of the responses of this stream that match the given predicate.
     *
     * @param predicate a non-interferring, stateless predicate to apply to each element to determine if it should be
     *                  included
     * @return the new stream
     */
    public ResponseStream filter(Predicate<Response> predicate) {
        return mapOptional(response -> {
            // Returning null drops the response, as mapOptional elides nulls.
            return predicate.test(response) ? response : null;
        });
    }

    /**
     * Returns a stream consisting of the results of applying the given function to the responses of this stream.
     *
     * @param mapper a non-interferring, stateless function to apply to each element
     * @return the new stream
     */
    public ResponseStream map(Function<Response, Response> mapper) {
        return mapOptional(mapper);
    }

    /**
     * Returns a stream consisting of the results of applying the given function to the responses of this stream.
     * Elements mapped to {@code null} are elided in the returned stream.
     *
     * @param mapper a non-interferring, stateless function to apply to each element
     * @return the new stream
     */
    public ResponseStream mapOptional(Function<Response, Response> mapper) {
        return new ResponseStream(new MapOptionalImpl(this, mapper));
    }

    /**
     * Returns a new stream that will yield this stream's responses followed by the given stream's responses.
     *
     * @param other a stream containing responses to be appended
     * @return the new stream
     */
    public ResponseStream concatWith(ResponseStream other) {
        // List.of rejects null, so other must not be null.
        return concat(List.of(this, other));
    }

    private final Impl impl;

    private ResponseStream(Impl impl) {
        this.impl = impl;
    }

    /**
     * Returns the next response in this stream, but does not block if there is no response currently available.
     *
     * @return the next response, or {@code null} if there is no response currently available
     */
    public Response tryNext() {
        return impl.tryNext();
    }

    /**
     * Returns the next response in this stream. If necessary, this method blocks until a response is available or the
     * stream is exhausted.
     *
     * @return the next response, or {@code null} if the stream is exhausted
     */
    public Response next() {
        return impl.next();
    }

    /**
     * Performs the given operation on each response of this stream until all responses have been processed or the stream
     * is exhausted. If necessary, this method blocks until the next response is available, or the stream is exhausted.
     * Actions are performed in the thread in which this method is invoked.
     *
     * @param action a non-interferring action to perform on the elements
     */
    public void forEach(Consumer<? super Response> action) {
        Response response = next();
        // Null means exhaustion for non-blocking streams. A queue-backed stream never yields null
        // from next, so only a Result ends the loop for it.
        while (Objects.nonNull(response)) {
            action.accept(response);
            // Assume a result is the last response to be processed
            if (response instanceof Result) {
                break;
            }
            response = next();
        }
    }

    /**
     * isBlocking tells ConcatListImpl whether a null from tryNext means "exhausted" or only
     * "nothing yet".
     */
    private sealed interface Impl permits IteratorImpl, BlockingQueueImpl, MapOptionalImpl, ConcatListImpl {
        Response tryNext();
        Response next();
        boolean isBlocking();
    }

    private record IteratorImpl(Iterator<? extends Response> iterator) implements Impl {
        @Override
        public Response tryNext() {
            // Iterators never wait, so the non-blocking read is identical to next.
            return next();
        }

        @Override
        public Response next() {
            return iterator.hasNext() ? iterator.next() : null;
        }

        @Override
        public boolean isBlocking() {
            return false;
        }
    }

    private record BlockingQueueImpl(BlockingQueue<? extends Response> queue) implements Impl {
        @Override
        public Response tryNext() {
            // Null here means the queue is currently empty, not that the stream has ended.
            return queue.poll();
        }

        @Override
        public Response next() {
            boolean interrupted = false;
            // take never returns null, so this loop exits only once a response arrives.
            while (true) {
                try {
                    final Response response = queue.take();
                    // Interrupts are swallowed during the wait and then re-asserted, so the caller
                    // still sees the thread as interrupted after getting the response.
                    if (interrupted) {
                        // Restore the interrupted status
                        Thread.currentThread().interrupt();
                    }
                    return response;
                } catch (InterruptedException ignored) {
                    // Ignore the exception but remember that we were interrupted
                    interrupted = true;
                }
            }
        }

        @Override
        public boolean isBlocking() {
            return true;
        }
    }

    private record MapOptionalImpl(
            ResponseStream delegate,
            Function<Response, Response> mapper) implements Impl {

        @Override
        public Response tryNext() {
            Response response = delegate.tryNext();
            // Responses mapped to null are skipped, and the next one is tried. A null from
            // delegate.tryNext means nothing is available now.
            while (Objects.nonNull(response)) {
                final Response mappedResponse = mapper.apply(response);
                if (Objects.nonNull(mappedResponse)) {
                    return mappedResponse;
                }
                response = delegate.tryNext();
            }
            return null;
        }

        @Override
        public Response next() {
            Response response = delegate.next();
            while (Objects.nonNull(response)) {
                final Response mappedResponse = mapper.apply(response);
                if (Objects.nonNull(mappedResponse)) {
                    return mappedResponse;
                }
                response = delegate.next();
            }
            return null;
        }

        @Override
        public boolean isBlocking() {
            // Mapping does not change whether reads can wait, so this mirrors the source stream.
            return delegate.impl.isBlocking();
        }
    }

    private static final class ConcatListImpl implements Impl {
        private final Iterator<ResponseStream> streamsIterator;
        private ResponseStream currentStream;

        private ConcatListImpl(Iterator<ResponseStream> streamsIterator) {
            this.streamsIterator = streamsIterator;
            // Starts from the empty stream so the first read advances to the first listed stream.
            this.currentStream = ResponseStream.of();
        }

        @Override
        public Response tryNext() {
            Response response = currentStream.tryNext();
            // Advance to the next stream only while the current one is exhausted and non-blocking
            while (Objects.isNull(response) && !currentStream.impl.isBlocking() && streamsIterator.hasNext()) {
                currentStream = streamsIterator.next();
                response = currentStream.tryNext();
            }
            return response;
        }

        @Override
        public Response next() {
            Response response = currentStream.next();
            // Advance to the next stream
            while (Objects.isNull(response) && streamsIterator.hasNext()) {
                currentStream = streamsIterator.next();
                response = currentStream.next();
            }
            return response;
        }

        @Override
        public boolean isBlocking() {
            // Depends on the stream being read at the moment, so it can change as the
            // concatenation advances.
            return currentStream.impl.isBlocking();
        }
    }
}
