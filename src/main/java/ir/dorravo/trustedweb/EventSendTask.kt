/*
 * Sends one event message to the page when it runs, after checking that the bridge is still READY
 * and that the registered event id is unchanged.
 */
package ir.dorravo.trustedweb

import ir.dorravo.trustedweb.TwaBridgeState.READY

internal class EventSendTask(
    private val connection: TwaBridge,
    private val channelId: String,
    private val command: String,
    private val eventId: String?,
    private val payload: Any?
) : () -> Unit {
    override fun invoke() {
        // Dropped when the channel or the registered listener changed in the meantime.
        if (connection.state == READY && connection.channelId == channelId && connection.listenerIds[command] == eventId) {
            TwaBridge.sendMessage(connection, "event", mapOf("id" to eventId, "value" to payload))
        }
    }
}
