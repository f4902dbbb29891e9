/*
 * Forwards each new session number through TwaBridge.submit with its channel, command and event
 * id, and does nothing once the bridge is collected.
 */
package ir.dorravo.trustedweb

import java.lang.ref.WeakReference

internal class SessionNumberChangeTask(
    private val connection: WeakReference<TwaBridge>,
    private val channelId: String,
    private val command: String,
    private val eventId: String?
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        connection.get()?.let { TwaBridge.submit(it, channelId, command, eventId, value) }
    }
}
