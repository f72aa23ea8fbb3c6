package com.fenlerel.msdict.core.cache.query;

/**
 * What the engine tells its caller about a query it ran: the operation, so that a request still
 * in progress (op 3, speech) is not finished at once.
 */
public interface QueryResult {
    byte getOp();
}
