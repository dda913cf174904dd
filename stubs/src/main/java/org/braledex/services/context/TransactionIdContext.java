/*
 * Stand-in for the maker's services library (org.braledex.services.context), which cannot be had:
 * the transaction a request belongs to.
 */
package org.braledex.services.context;

import org.braledex.services.TransactionId;

/** The transaction id of a request. */
public final class TransactionIdContext extends AbstractContext {
    private final TransactionId transactionId;

    public TransactionIdContext(Context parent, TransactionId transactionId) {
        super(parent);
        this.transactionId = transactionId;
    }

    public TransactionId getTransactionId() {
        return transactionId;
    }
}
