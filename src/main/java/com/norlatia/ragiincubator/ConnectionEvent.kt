/*
 * A plain record of connection state, detail and timestamp; it is not a Room entity.
 */
package com.norlatia.ragiincubator

data class ConnectionEvent(
    val state: String,
    val detail: String,
    val timestamp: Long,
)
