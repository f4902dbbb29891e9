/*
 * Adapts OnDeeplinkResponseListener to a function that takes the deeplink as a string and returns
 * its Boolean unchanged.
 */
package ir.dorravo.trustedweb

import android.net.Uri
import ir.dorravo.attribution.OnDeeplinkResponseListener

internal class DeeplinkResponseAdapter(
    private val callback: (String) -> Boolean
) : OnDeeplinkResponseListener {
    override fun launchReceivedDeeplink(deeplink: Uri): Boolean = callback(deeplink.toString())
}
