/*
 * Stand-in for the browser that hosts a trusted web activity, a host program that is not rebuilt:
 * a plain Custom Tabs service. It accepts each session, answers validation and channel requests
 * through the session's callback, and keeps each message the app posts for the page. For the
 * page's side, loadPage reports a navigation and postToApp sends the app a page message.
 */
package browser

import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken

class StandInBrowser : CustomTabsService() {
    /** The result each validation request is answered with, as checking the origin's links would. */
    var relationshipVerified = true
    /** Each message the app posted, in order, for the page to read. */
    val pageMessages = mutableListOf<String>()
    private var session: CustomTabsSessionToken? = null

    override fun newSession(sessionToken: CustomTabsSessionToken): Boolean {
        session = sessionToken
        return true
    }

    override fun validateRelationship(sessionToken: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?): Boolean {
        sessionToken.callback?.onRelationshipValidationResult(relation, origin, relationshipVerified, null)
        return true
    }

    override fun requestPostMessageChannel(sessionToken: CustomTabsSessionToken, postMessageOrigin: Uri): Boolean {
        sessionToken.callback?.onMessageChannelReady(null)
        return true
    }

    override fun postMessage(sessionToken: CustomTabsSessionToken, message: String, extras: Bundle?): Int {
        pageMessages += message
        return RESULT_SUCCESS
    }

    fun loadPage() {
        session?.callback?.onNavigationEvent(CustomTabsCallback.NAVIGATION_STARTED, null)
        session?.callback?.onNavigationEvent(CustomTabsCallback.NAVIGATION_FINISHED, null)
    }

    fun postToApp(message: String) {
        session?.callback?.onPostMessage(message, null)
    }

    override fun warmup(flags: Long) = true
    override fun mayLaunchUrl(sessionToken: CustomTabsSessionToken, url: Uri?, extras: Bundle?, otherLikelyBundles: List<Bundle>?) = true
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(sessionToken: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun receiveFile(sessionToken: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
}
