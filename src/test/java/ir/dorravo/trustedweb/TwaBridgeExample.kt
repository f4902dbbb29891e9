/*
 * The library started as an app starts it, against the stand-in browser and the SDK stand-in:
 * mvn -B test -Dtest=TwaBridgeExample
 */
package ir.dorravo.trustedweb

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import browser.StandInBrowser
import com.squareup.moshi.Moshi
import ir.dorravo.analytics.MetrixAnalytics
import ir.dorravo.attribution.MetrixAttribution
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TwaBridgeExample {
    private val json = Moshi.Builder().build().adapter(Map::class.java)

    @Test
    fun run() {
        // The app's part: bind the browser, open a session with the bridge as its callback, attach.
        val app = RuntimeEnvironment.getApplication()
        val browser = Robolectric.setupService(StandInBrowser::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, StandInBrowser::class.java), browser.onBind(Intent()))
        val bridge = MetrixAttributionTwaBridge("https://Shop.Example.com:443", 10000L,
            object : MetrixAttributionTwaBridge.StateListener {
                override fun onStateChanged(state: TwaBridgeState, error: String?) =
                    println("state: $state${error?.let { " $it" } ?: ""}")
            })
        CustomTabsClient.bindCustomTabsService(app, app.packageName, object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                bridge.attach(client.newSession(bridge)!!)
            }

            override fun onServiceDisconnected(name: ComponentName) = bridge.disconnect()
        })
        // The connection callback runs on the main looper, so the session is attached only after
        // this idle.
        idle()

        // The page's part: load, answer the hello with connect, then send commands.
        var read = 0
        // `read` counts the messages already printed, so each call prints only the new ones.
        fun pageReads() = browser.pageMessages.drop(read).forEach { read++; println("page receives: $it") }
        browser.loadPage()
        idle()
        pageReads()
        // After the load, the last page message is the hello, and every later envelope must carry
        // its channel.
        val channel = json.fromJson(browser.pageMessages.last())!!["channel"]
        fun page(type: String, vararg fields: Pair<String, Any>) {
            browser.postToApp(json.toJson(mapOf("namespace" to "metrix.native.sdk", "version" to 1,
                "channel" to channel, "type" to type) + fields))
            idle()
            pageReads()
        }
        // Answering the hello with connect makes the bridge READY. The commands below are sent
        // only after that.
        page("connect")
        page("command", "id" to "1", "method" to "setCity", "params" to mapOf("city" to "Tabriz"))
        page("command", "id" to "2", "method" to "newRevenue",
            "params" to mapOf("slug" to "purchase", "revenue" to 12000, "currency" to "IRR"))
        page("command", "id" to "3", "method" to "setStore", "params" to mapOf("store" to "market"))
        page("command", "id" to "4", "method" to "setSessionIdListener", "params" to emptyMap<String, Any>())
        // The lowercase "male" is not a UserGender constant, so this command gets an
        // invalid_arguments error reply rather than a result.
        page("command", "id" to "5", "method" to "setGender", "params" to mapOf("gender" to "male"))

        // The SDK reports a new session id to the listener the page registered.
        MetrixAnalytics.sessionIdListener!!("session-42")
        // Idling lets the event that the listener posts for command id "4" reach pageMessages
        // before it is printed.
        idle()
        pageReads()
        println("SDK user: ${MetrixAnalytics.User.fields}")
        println("SDK revenues: ${MetrixAnalytics.revenues}")
        println("SDK attribution settings: ${MetrixAttribution.settings}")
        // Closing ends the bridge, which then reports CLOSED to the state listener.
        bridge.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
