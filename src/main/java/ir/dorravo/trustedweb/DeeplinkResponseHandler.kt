/*
 * Acts as the String-to-Boolean callback that TwaBridge builds for a setOnDeeplinkResponseListener
 * command: it posts the received value to the page as an "event" tagged with the request id, and
 * returns the stored flag only when that post succeeds.
 */
package ir.dorravo.trustedweb

import java.lang.ref.WeakReference

/** Sends TWA deeplink responses to the page. */
internal class DeeplinkResponseHandler(
    private val bridge: WeakReference<TwaBridge>,
    private val channelId: String,
    private val method: String,
    private val requestId: String,
    private val shouldLaunchDeeplink: Boolean,
) : (String) -> Boolean {
    override fun invoke(value: String): Boolean {
        // Returns true without posting when the bridge is gone, is not READY, now uses another
        // channel, or holds a newer request id for this method; it also returns true when the post
        // fails.
        val bridge = bridge.get() ?: return true
        if (bridge.state != TwaBridgeState.READY || bridge.channelId != channelId ||
            bridge.listenerIds[method] != requestId) {
            return true
        }
        if (!TwaBridge.sendMessage(bridge, "event", mapOf("id" to requestId, "value" to value))) {
            return true
        }
        return shouldLaunchDeeplink
    }
}
