// Stand-in for the Amazon IVS player (com.amazonaws:ivs-player): the error types its stand-in reports.
package com.amazonaws.ivs.player;

/**
 * Only a subset of the real enum's values.
 */
public enum ErrorType {
    ERROR_TIMEOUT,
    ERROR_NETWORK,
    ERROR_NETWORK_IO,
    ERROR_NOT_AVAILABLE,
    ERROR_NOT_SUPPORTED,
}
