/*
 * Lifecycle states of the bridge connection, ending in terminal CLOSED.
 */
package ir.dorravo.trustedweb

enum class TwaBridgeState {
    IDLE,
    CONNECTING,
    READY,
    UNAVAILABLE,
    CLOSED
}
