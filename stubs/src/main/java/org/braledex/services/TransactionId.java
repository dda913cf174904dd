/*
 * Stand-in for the maker's services library (org.braledex.services), which cannot be had: the id
 * of a transaction that requests across servers belong to.
 */
package org.braledex.services;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** A transaction id; its sub-transactions are numbered after it: "id/0", "id/1"... */
public final class TransactionId {
    private final String value;
    private final AtomicInteger subTransactions = new AtomicInteger();

    /** Returns a new, unique transaction id. */
    public TransactionId() {
        this(UUID.randomUUID().toString());
    }

    private TransactionId(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Returns the id of the next sub-transaction of this one. */
    public TransactionId createSubTransactionId() {
        return new TransactionId(value + "/" + subTransactions.getAndIncrement());
    }

    @Override
    public String toString() {
        return value;
    }
}
