package ir.dorravo.trustedweb

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import browser.StandInBrowser
import com.squareup.moshi.Moshi
import ir.dorravo.analytics.MetrixAnalytics
import ir.dorravo.analytics.messaging.MessageChannel
import ir.dorravo.analytics.messaging.RevenueCurrency
import ir.dorravo.analytics.messaging.UserGender
import ir.dorravo.attribution.AttributionData
import ir.dorravo.attribution.AttributionStatus
import ir.dorravo.attribution.MetrixAttribution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MetrixAttributionTwaBridgeTest {
    /**
     * Moshi decodes every JSON number in a Map as a Double, so a value sent as 3 is read back as
     * 3.0 in the assertions below.
     */
    private val json = Moshi.Builder().build().adapter(Map::class.java)
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setupService creates the service and runs its lifecycle. The same instance is then handed
     * out as the bound binder and read for pageMessages.
     */
    private val browser = Robolectric.setupService(StandInBrowser::class.java)
    /**
     * Each entry is "<state> <error>", for example "READY null". JUnit 4 makes a new test instance
     * for each method, so the list starts empty in every test.
     */
    private val states = mutableListOf<String>()
    /**
     * This is set only inside onCustomTabsServiceConnected. Reading it before attached() has idled
     * the looper throws UninitializedPropertyAccessException.
     */
    private lateinit var session: CustomTabsSession

    @Before
    fun bindBrowser() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, StandInBrowser::class.java), browser.onBind(Intent()))
        MetrixAnalytics.events.clear()
        MetrixAnalytics.eventsByName.clear()
        MetrixAnalytics.revenues.clear()
        MetrixAnalytics.revenuesByName.clear()
        MetrixAnalytics.User.fields.clear()
        MetrixAttribution.settings.clear()
    }

    /** The app's part: a bridge on a session of the bound browser, attached. */
    private fun attached(timeoutMs: Long = 10000L): MetrixAttributionTwaBridge {
        val bridge = MetrixAttributionTwaBridge("https://shop.example.com", timeoutMs,
            object : MetrixAttributionTwaBridge.StateListener {
                override fun onStateChanged(state: TwaBridgeState, error: String?) {
                    states += "$state $error"
                }
            })
        // The connection callback runs on the main looper, so the session and attach exist only
        // after the idle() below.
        CustomTabsClient.bindCustomTabsService(app, app.packageName, object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                session = client.newSession(bridge)!!
                bridge.attach(session)
            }

            override fun onServiceDisconnected(name: ComponentName) = bridge.disconnect()
        })
        idle()
        return bridge
    }

    /**
     * Attaching, loading the page and answering its hello with connect leaves the bridge READY, as
     * connectsThroughHelloAndConnectToReady checks.
     */
    private fun ready(): MetrixAttributionTwaBridge {
        val bridge = attached()
        browser.loadPage()
        idle()
        post(envelope("connect"))
        return bridge
    }

    /**
     * Each message the bridge posted is decoded in order. The !! fails the test if any message
     * decodes to JSON null.
     */
    private fun replies() = browser.pageMessages.map { json.fromJson(it)!! }

    /**
     * The channel comes from the most recent hello, and last throws NoSuchElementException if none
     * has arrived. Because `+ fields` lets a later pair replace a key, callers can override
     * namespace, version or channel.
     */
    private fun envelope(type: String, vararg fields: Pair<String, Any?>) = mapOf(
        "namespace" to "metrix.native.sdk", "version" to 1,
        "channel" to replies().last { it["type"] == "hello" }["channel"], "type" to type) + fields

    /**
     * Idling after the post lets the bridge's reply land in pageMessages before the caller reads
     * it.
     */
    private fun post(message: Map<String, Any?>) {
        browser.postToApp(json.toJson(message))
        idle()
    }

    /** Sends a command from the page and returns the page's last message. */
    private fun command(method: String, params: Any?, id: String = method): Map<*, *> {
        // The caller receives the last page message and treats it as the reply to this command.
        post(envelope("command", "id" to id, "method" to method, "params" to params))
        return replies().last()
    }

    /**
     * The reply is reduced to a one-entry map, so {"type":"result","id":"setCity"} becomes
     * {"result":"setCity"} and matches. An error reply or a wrong id does not match.
     */
    private fun assertResult(id: String, reply: Map<*, *>) = assertEquals(mapOf("result" to id), mapOf(reply["type"] to reply["id"]))

    private fun assertError(error: String, reply: Map<*, *>) = assertEquals(listOf("error", error), listOf(reply["type"], reply["error"]))

    /**
     * idle runs only the tasks already due and does not move the clock. idleFor advances the clock
     * and runs the delayed tasks that fall within that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Checks the whole handshake. The bridge is CONNECTING after attach, sends exactly one hello
     * on load, and answers connect with ready. The listener sees just two states, both with a null
     * error.
     */
    @Test
    fun connectsThroughHelloAndConnectToReady() {
        val bridge = attached()
        assertEquals(TwaBridgeState.CONNECTING, bridge.state)
        browser.loadPage()
        idle()
        assertEquals("hello", replies().single()["type"])
        post(envelope("connect"))
        assertEquals(listOf("hello", "ready"), replies().map { it["type"] })
        assertEquals(TwaBridgeState.READY, bridge.state)
        assertEquals(listOf("CONNECTING null", "READY null"), states)
    }

    @Test
    fun userProfileCommandsReachTheSdkUser() {
        ready()
        val fields = listOf("city", "country", "locality", "region", "firstName", "lastName", "email",
            "phoneNumber", "hashedEmail", "hashedPhoneNumber", "fcmToken")
        for (field in fields) {
            // Builds each setter name from its field name, for example "city" becomes "setCity".
            val method = "set" + field.replaceFirstChar { it.uppercase() }
            assertResult(method, command(method, mapOf(field to "$field value")))
        }
        assertEquals(fields.associateWith { "$it value" }, MetrixAnalytics.User.fields)
        assertResult("setBirthday", command("setBirthday", mapOf("birthday" to 631152000000)))
        assertResult("setGender", command("setGender", mapOf("gender" to "FEMALE")))
        command("setUserCustomId", mapOf("id" to "customer-7"))
        assertEquals("customer-7", MetrixAnalytics.User.fields["userCustomId"])
        // deleteUserCustomId removes the id set just before, which the assertNull below confirms.
        command("deleteUserCustomId", emptyMap<String, Any>())
        assertEquals(631152000000L, MetrixAnalytics.User.fields["birthday"])
        assertEquals(UserGender.FEMALE, MetrixAnalytics.User.fields["gender"])
        assertNull(MetrixAnalytics.User.fields["userCustomId"])
        command("channelEnabled", mapOf("channel" to "SMS"))
        command("channelDisabled", mapOf("channel" to "PUSH"))
        assertEquals(mapOf(MessageChannel.SMS to true, MessageChannel.PUSH to false), MetrixAnalytics.User.channels)
        assertResult("setCustomAttribute", command("setCustomAttribute", mapOf("key" to "tier", "value" to "gold")))
        assertEquals("gold", MetrixAnalytics.User.customAttributes["tier"])
    }

    /**
     * The integer revenue 12 must reach the SDK as the Double 12.0. The currency string must
     * become the matching RevenueCurrency constant.
     */
    @Test
    fun eventsAndRevenuesReachTheSdk() {
        ready()
        assertResult("newEvent", command("newEvent", mapOf("slug" to "abcd", "attributes" to mapOf("page" to "cart"))))
        command("newEventByName", mapOf("name" to "signup"))
        assertResult("newRevenue", command("newRevenue", mapOf("slug" to "efgh", "revenue" to 12, "currency" to "IRR")))
        command("newRevenueByName", mapOf("name" to "purchase", "revenue" to 2.5, "currency" to "USD"))
        assertEquals(listOf("abcd" to mapOf("page" to "cart")), MetrixAnalytics.events)
        assertEquals(listOf("signup" to null), MetrixAnalytics.eventsByName)
        assertEquals(listOf(Triple("efgh", 12.0, RevenueCurrency.IRR)), MetrixAnalytics.revenues)
        assertEquals(listOf(Triple("purchase", 2.5, RevenueCurrency.USD)), MetrixAnalytics.revenuesByName)
    }

    @Test
    fun attributionSettingsReachTheSdk() {
        ready()
        assertResult("setDefaultTracker", command("setDefaultTracker", mapOf("trackerToken" to "tr1")))
        command("setPushToken", mapOf("token" to "push1"))
        command("setSignature", mapOf("signature" to "sig1"))
        assertResult("setStore", command("setStore", mapOf("store" to "market")))
        assertEquals(mapOf("defaultTracker" to "tr1", "pushToken" to "push1", "signature" to "sig1", "store" to "market"),
            MetrixAttribution.settings)
    }

    /**
     * Each listener is registered under its own command id. When the SDK fires a listener, the
     * bridge sends the page an event carrying that id and the value.
     */
    @Test
    fun eachSubscriptionSendsLaterValuesAsEvents() {
        ready()
        command("setUserIdListener", emptyMap<String, Any>(), "u")
        command("setSessionIdListener", emptyMap<String, Any>(), "s")
        command("setSessionNumberListener", emptyMap<String, Any>(), "n")
        command("setOnAttributionChangedListener", emptyMap<String, Any>(), "a")
        assertResult("d", command("setOnDeeplinkResponseListener", mapOf("shouldLaunchDeeplink" to false), "d"))
        MetrixAttribution.userIdListener!!("user-1")
        MetrixAnalytics.sessionIdListener!!("session-1")
        MetrixAnalytics.sessionNumberListener!!(3)
        MetrixAttribution.attributionListener!!.onAttributionChanged(
            AttributionData(trackerToken = "tr1", attributionStatus = AttributionStatus.ATTRIBUTED, installTime = 5L))
        // The page registered with shouldLaunchDeeplink false, so the listener returns false while
        // it still forwards the link as an event.
        assertFalse(MetrixAttribution.deeplinkListener!!.launchReceivedDeeplink(Uri.parse("shop://cart")))
        val events = replies().filter { it["type"] == "event" }
        assertEquals(listOf("u", "s", "n", "a", "d"), events.map { it["id"] })
        // The session number 3 is read back as 3.0 because Moshi decodes numbers as Double.
        assertEquals(listOf("user-1", "session-1", 3.0), events.take(3).map { it["value"] })
        val attribution = events[3]["value"] as Map<*, *>
        // The attribution value lists null fields as keys with a null value, which containsKey
        // checks separately from the null lookup.
        assertEquals(listOf("tr1", "ATTRIBUTED", 5.0, null), listOf(attribution["trackerToken"],
            attribution["attributionStatus"], attribution["installTime"], attribution["acquisitionAd"]))
        assertTrue(attribution.containsKey("acquisitionAd"))
        assertEquals("shop://cart", events[4]["value"])
    }

    /**
     * An unknown method or a mistyped argument gets an error reply. Malformed JSON and a bare JSON
     * null get no reply at all, so the message count stays the same.
     */
    @Test
    fun badInputGetsAnErrorOrNoReply() {
        ready()
        assertError("unknown_method", command("setNickname", mapOf("name" to "x")))
        assertError("invalid_arguments", command("setCity", mapOf("city" to 7)))
        val count = browser.pageMessages.size
        browser.postToApp("{not json")
        browser.postToApp("null")
        idle()
        assertEquals(count, browser.pageMessages.size)
    }

    /**
     * After disconnect the bridge is UNAVAILABLE with browser_disconnected, and attaching again
     * throws IllegalStateException. A disconnect after close leaves it CLOSED, and the listener's
     * last call reports "CLOSED null".
     */
    @Test
    fun disconnectAndCloseEndTheBridge() {
        val bridge = ready()
        bridge.disconnect()
        assertEquals(listOf(TwaBridgeState.UNAVAILABLE, "browser_disconnected"), listOf(bridge.state, bridge.error))
        assertThrows(IllegalStateException::class.java) { bridge.attach(session) }
        bridge.close()
        bridge.disconnect()
        assertEquals(TwaBridgeState.CLOSED, bridge.state)
        assertEquals("CLOSED null", states.last())
    }

    /**
     * The origin is normalized: scheme and host are lowercased, and the default port 443 and a
     * trailing slash are dropped. A non-default port such as 8443 is kept. Plain http, a path,
     * query, fragment or user info, an empty host, a missing scheme and a space in the host are
     * all rejected.
     */
    @Test
    fun originIsNormalizedAndArgumentsChecked() {
        assertEquals("https://shop.example.com",
            MetrixAttributionTwaBridge("HTTPS://Shop.Example.COM:443/").originUri.toString())
        assertEquals("https://shop.example.com:8443", MetrixAttributionTwaBridge("https://shop.example.com:8443").originUri.toString())
        for (origin in listOf("http://shop.example.com", "https://shop.example.com/cart", "https://shop.example.com?a=1",
            "https://shop.example.com#top", "https://user@shop.example.com", "https:///", "shop.example.com", "https://bad host")) {
            assertThrows(origin, IllegalArgumentException::class.java) { MetrixAttributionTwaBridge(origin) }
        }
        // The timeout bounds seen here are 0 and 120001, which are rejected, and 120000, which is
        // accepted.
        for (timeoutMs in listOf(0L, 120001L)) {
            assertThrows(IllegalArgumentException::class.java) { MetrixAttributionTwaBridge("https://shop.example.com", timeoutMs) }
        }
        MetrixAttributionTwaBridge("https://shop.example.com", 120000L)
    }

    @Test
    fun refusedValidationEndsUnavailable() {
        val refusing = MetrixAttributionTwaBridge("https://shop.example.com")
        // A mock session has no live browser behind it, so attach returns false and the error is
        // validation_request_failed.
        assertFalse(refusing.attach(CustomTabsSession.createMockSessionForTesting(ComponentName(app, StandInBrowser::class.java))))
        assertEquals(listOf(TwaBridgeState.UNAVAILABLE, "validation_request_failed"), listOf(refusing.state, refusing.error))
        browser.relationshipVerified = false
        val bridge = attached()
        assertEquals(listOf(TwaBridgeState.UNAVAILABLE, "validation_failed"), listOf(bridge.state, bridge.error))
    }

    /**
     * With a 1000 ms timeout the bridge is still CONNECTING at 999 ms and UNAVAILABLE at 1000 ms.
     * A failed navigation gives the same error at once, even under the default 10000 ms timeout.
     */
    @Test
    fun noConnectInTimeOrAFailedLoadTimesOut() {
        val bridge = attached(1000L)
        idleFor(999L)
        assertEquals(TwaBridgeState.CONNECTING, bridge.state)
        idleFor(1L)
        assertEquals(listOf(TwaBridgeState.UNAVAILABLE, "connection_timeout"), listOf(bridge.state, bridge.error))
        val failing = attached()
        failing.onNavigationEvent(CustomTabsCallback.NAVIGATION_FAILED, null)
        assertEquals(listOf(TwaBridgeState.UNAVAILABLE, "connection_timeout"), listOf(failing.state, failing.error))
    }

    /**
     * Half a second after load the page has three hellos. Once connect arrives, a further second
     * adds none.
     */
    @Test
    fun helloIsRepeatedOnlyWhileConnecting() {
        attached()
        browser.loadPage()
        idleFor(500L)
        assertEquals(3, replies().count { it["type"] == "hello" })
        post(envelope("connect"))
        idleFor(1000L)
        assertEquals(3, replies().count { it["type"] == "hello" })
    }

    /**
     * A new load sends the bridge back to CONNECTING with a new hello. A connect built before that
     * load carries the old channel and is ignored. A listener registered under the old channel
     * sends nothing, so "ready" stays the last message.
     */
    @Test
    fun aNewNavigationRestartsTheHandshakeOnANewChannel() {
        val bridge = ready()
        command("setUserIdListener", emptyMap<String, Any>(), "u")
        val oldConnect = envelope("connect")
        browser.loadPage()
        idle()
        assertEquals(TwaBridgeState.CONNECTING, bridge.state)
        post(oldConnect)
        assertEquals(TwaBridgeState.CONNECTING, bridge.state)
        post(envelope("connect"))
        assertEquals(TwaBridgeState.READY, bridge.state)
        MetrixAttribution.userIdListener!!("user-2")
        assertEquals("ready", replies().last()["type"])
    }

    @Test
    fun foreignEnvelopesAreDropped() {
        val bridge = attached()
        browser.loadPage()
        idle()
        // Each pair replaces or adds one key. The four cases are a foreign namespace, a version
        // sent as the string "1", a stale channel, and an envelope padded past 16384 characters.
        for (foreign in listOf("namespace" to "other.sdk", "version" to "1", "channel" to "old-channel",
            "padding" to "x".repeat(16_384))) {
            post(envelope("connect") + foreign)
        }
        assertEquals(TwaBridgeState.CONNECTING, bridge.state)
        assertEquals(listOf("hello"), replies().map { it["type"] })
    }

    @Test
    fun invalidArgumentsAreRejected() {
        ready()
        val invalid = listOf(
            "setGender" to mapOf("gender" to "male"),
            "newRevenue" to mapOf("slug" to "efgh", "revenue" to 1, "currency" to "GBP"),
            "setBirthday" to mapOf("birthday" to 1.5),
            "newEvent" to mapOf("slug" to "abcd", "attributes" to listOf("page")),
            "setOnDeeplinkResponseListener" to mapOf("shouldLaunchDeeplink" to "true"),
            "setCity" to null)
        for ((method, params) in invalid) {
            assertError("invalid_arguments", command(method, params))
        }
        assertTrue(MetrixAnalytics.events.isEmpty() && MetrixAnalytics.revenues.isEmpty() && MetrixAnalytics.User.fields.isEmpty())
    }

    /**
     * Registering again silences the earlier callback, and teardown silences the current one. Only
     * the "second" event is ever sent.
     */
    @Test
    fun aNewerRegistrationOrTeardownSilencesAListener() {
        ready()
        command("setSessionIdListener", emptyMap<String, Any>(), "first")
        val first = MetrixAnalytics.sessionIdListener!!
        command("setSessionIdListener", emptyMap<String, Any>(), "second")
        first("session-1")
        MetrixAnalytics.sessionIdListener!!("session-2")
        assertEquals(listOf("second"), replies().filter { it["type"] == "event" }.map { it["id"] })
        command("teardown", emptyMap<String, Any>())
        MetrixAnalytics.sessionIdListener!!("session-3")
        assertEquals(1, replies().count { it["type"] == "event" })
    }

    /**
     * Once the page cannot be reached after disconnect, the deeplink listener returns true despite
     * the page's false, and no event is posted.
     */
    @Test
    fun theDeeplinkListenerAnswersTrueWhenThePageCannotHearIt() {
        val bridge = ready()
        command("setOnDeeplinkResponseListener", mapOf("shouldLaunchDeeplink" to false), "d")
        bridge.disconnect()
        assertTrue(MetrixAttribution.deeplinkListener!!.launchReceivedDeeplink(Uri.parse("shop://cart")))
        assertEquals(0, replies().count { it["type"] == "event" })
    }
}
