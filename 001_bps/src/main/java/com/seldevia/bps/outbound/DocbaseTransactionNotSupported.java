package com.seldevia.bps.outbound;

/**
 * Marker interface which indicates implementing service does not support
 * docbase Transactions.
 */
public interface DocbaseTransactionNotSupported {}
