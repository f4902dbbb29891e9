/*
 * Forwards each new user ID through TwaBridge.submit with its channel, command and event id, and
 * does nothing once the bridge is collected.
 */
package ir.dorravo.trustedweb

import java.lang.ref.WeakReference

internal class UserIdChangeTask(
    private val connection: WeakReference<TwaBridge>,
    private val channelId: String,
    private val command: String,
    private val eventId: String?
) : (String) -> Unit {
    override fun invoke(value: String) {
        connection.get()?.let { TwaBridge.submit(it, channelId, command, eventId, value) }
    }
}
