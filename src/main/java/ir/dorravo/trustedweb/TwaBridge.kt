/*
 * Runs a JSON message protocol with a page over a Custom Tabs post-message channel and maps page
 * commands onto Metrix analytics and attribution calls. requestChannel opens the channel under a
 * fresh UUID; handleMessage then accepts only envelopes carrying that UUID, answers a "connect"
 * with "ready" to reach READY, and after that executes "command" messages, replying "result" or
 * "error" with the command's id. Listener commands record their id in listenerIds by method,
 * and the callbacks they register hold a weak reference to the bridge and check that record before
 * posting. Every send failure resets the bridge and moves it to UNAVAILABLE through setState.
 */
package ir.dorravo.trustedweb

import android.os.Bundle
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSession
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import ir.dorravo.analytics.MetrixAnalytics
import ir.dorravo.analytics.messaging.MessageChannel
import ir.dorravo.analytics.messaging.RevenueCurrency
import ir.dorravo.analytics.messaging.UserGender
import ir.dorravo.attribution.MetrixAttribution
import java.lang.ref.WeakReference
import java.util.UUID

/** Runs a task on the main thread. */
internal typealias MainThreadExecutor = (() -> Unit) -> Unit

/** Hears each state change with its reason. */
internal typealias StateChangeCallback = (TwaBridgeState, String?) -> Unit

/** Bridges Metrix SDK commands between the app and a TWA page over a post-message channel. */
internal class TwaBridge(
    private val transport: BridgeTransport,
    internal val execute: MainThreadExecutor,
    private val notify: StateChangeCallback,
) {
    private val api: UserDataBridge = UserDataBridge

    /**
     * Changed through setState, which never leaves CLOSED once it is reached.
     */
    @JvmField
    internal var state = TwaBridgeState.IDLE
    internal var stateReason: String? = null
        private set

    internal var sessionOpen = false
    internal var transportAvailable = false
    internal var pageLoaded = false
    internal var channelRequested = false
    /**
     * While false, handleMessage drops every incoming message; reset sets it back to false.
     */
    @JvmField
    internal var messagesEnabled = false
    /**
     * Empty until requestChannel assigns a UUID. It is stamped on every outgoing message, must
     * match on every incoming one, and is captured by listener callbacks, so a callback from an
     * earlier channel sends nothing.
     */
    internal var channelId = ""
    /**
     * Maps a listener method to the id of its latest registration. A second registration of the
     * same method replaces the id, so the first callback's check fails and it stops posting.
     */
    internal val listenerIds = mutableMapOf<String, String>()

    /**
     * Moshi reads every JSON number as a Double, which is why the version check below compares
     * with 1.0. serializeNulls writes null values as JSON null instead of dropping them.
     */
    private val jsonAdapter: JsonAdapter<Map<*, *>> =
        Moshi.Builder().build().adapter(Map::class.java).serializeNulls()


    fun requestChannel() {
        // Proceeds only once per attempt, with the transport available, the page loaded and the
        // state CONNECTING; only reset clears channelRequested to allow another try.
        if (!transportAvailable || !pageLoaded || channelRequested || state != TwaBridgeState.CONNECTING) {
            return
        }
        channelRequested = true
        channelId = UUID.randomUUID().toString()
        val session: CustomTabsSession? = transport.owner.session
        // A missing session or a false result from requestPostMessageChannel both end the attempt
        // and move the bridge to UNAVAILABLE.
        if (session == null ||
            !session.requestPostMessageChannel(transport.owner.originUri, transport.owner.originUri, Bundle())) {
            handleChannelRequestFailure("channel_request_failed")
        }
    }

    private fun handleChannelRequestFailure(reason: String) {
        // Clears the fields before notify runs, so anything reacting to UNAVAILABLE already sees
        // an empty channel and no pending commands.
        reset()
        setState(state = TwaBridgeState.UNAVAILABLE, reason = reason)
    }

    /**
     * Leaves state, sessionOpen and transportAvailable untouched. Clearing listenerIds
     * silences every registered listener callback.
     */
    fun reset() {
        pageLoaded = false
        channelRequested = false
        messagesEnabled = false
        channelId = ""
        listenerIds.clear()
    }


    fun setState(state: TwaBridgeState, reason: String?) {
        // Because && binds tighter than ||, this returns when the bridge is CLOSED, or when both
        // the state and the reason are unchanged, so notify fires only on a real change.
        if (this.state == TwaBridgeState.CLOSED || this.state == state && stateReason == reason) return
        this.state = state
        stateReason = reason
        notify(state, reason)
    }


    fun handleMessage(raw: String) {
        // Input longer than 16,384 characters is dropped, as is anything arriving outside
        // CONNECTING or READY.
        if (!messagesEnabled || raw.length > 16_384 || state !in listOf(TwaBridgeState.CONNECTING, TwaBridgeState.READY)) return

        // Malformed JSON, a literal null or a top-level value that is not an object ends handling
        // silently, with no reply.
        val message = try {
            jsonAdapter.fromJson(raw)
        } catch (exception: Exception) {
            null
        } ?: return
        // An envelope with "version":1 parses as 1.0 and passes; "version":"1" stays a String and
        // is rejected.
        if (message["namespace"] != "metrix.native.sdk" ||
            message["version"] != 1.0 ||
            message["channel"] != channelId) {
            return
        }

        // The bridge becomes READY only if the "ready" reply is posted; a failed post has already
        // reset it to UNAVAILABLE inside sendMessage.
        if (message["type"] == "connect") {
            if (sendMessage(this, "ready")) {
                setState(TwaBridgeState.READY, null)
            }
            return
        }

        if (state != TwaBridgeState.READY || message["type"] != "command") {
            return
        }

        // Needs an id of 1 to 100 characters. Without one no reply is possible, because every
        // reply carries the id.
        val id = message["id"] as? String ?: return
        if (id.isEmpty() || id.length > 100) {
            return
        }

        val method = message["method"] as? String ?: return
        val params = message["params"] as? Map<*, *>

        if (params == null) {
            sendMessage(this, "error", mapOf("id" to id, "error" to "invalid_arguments"))
            return
        }

        try {
            // Each branch either returns normally, which leads to a "result" reply, or throws.
            // getString, getNumber and require throw IllegalArgumentException on a bad argument,
            // which becomes "invalid_arguments".
            when (method) {
                "setCity" -> api.setUserField("city", params.getString("city"))
                "setCountry" -> api.setUserField("country", params.getString("country"))
                "setLocality" -> api.setUserField("locality", params.getString("locality"))
                "setRegion" -> api.setUserField("region", params.getString("region"))
                "setFirstName" -> api.setUserField("firstName", params.getString("firstName"))
                "setLastName" -> api.setUserField("lastName", params.getString("lastName"))
                "setEmail" -> api.setUserField("email", params.getString("email"))
                "setPhoneNumber" -> api.setUserField("phoneNumber", params.getString("phoneNumber"))
                "setHashedEmail" -> api.setUserField("hashedEmail", params.getString("hashedEmail"))
                "setHashedPhoneNumber" -> api.setUserField("hashedPhoneNumber", params.getString("hashedPhoneNumber"))
                "setFcmToken" -> api.setUserField("fcmToken", params.getString("fcmToken"))
                "setBirthday" -> MetrixAnalytics.User.setBirthday(params.getBirthday())
                "setUserCustomId" -> MetrixAnalytics.User.setUserCustomId(params.getString("id"))
                "deleteUserCustomId" -> MetrixAnalytics.User.deleteUserCustomId()
                "setGender" -> {
                    val gender = params.getString("gender")
                    // The companion sets limit which names reach valueOf; for example, "male"
                    // fails this check because the match is case-sensitive.
                    require(gender in genders)
                    MetrixAnalytics.User.setGender(UserGender.valueOf(gender))
                }

                "channelEnabled" -> {
                    val channel = params.getString("channel")
                    require(channel in channels)
                    MetrixAnalytics.User.channelEnabled(MessageChannel.valueOf(channel))
                }

                "channelDisabled" -> {
                    val channel = params.getString("channel")
                    require(channel in channels)
                    MetrixAnalytics.User.channelDisabled(MessageChannel.valueOf(channel))
                }

                "setCustomAttribute" -> {
                    val key = params.getString("key")
                    require(key.isNotEmpty())
                    MetrixAnalytics.User.setCustomAttribute(
                        key,
                        params["value"] ?: throw IllegalArgumentException()
                    )
                }

                "setUserIdListener" -> {
                    // Records the id before registering, since the callback compares it with
                    // listenerIds[method] whenever it fires.
                    listenerIds[method] = id
                    api.addUserIdListener(UserIdChangeTask(WeakReference(this), channelId, method, id))
                }

                "setSessionIdListener" -> {
                    listenerIds[method] = id
                    api.addSessionIdListener(SessionIdChangeTask(WeakReference(this), channelId, method, id))
                }

                "setSessionNumberListener" -> {
                    listenerIds[method] = id
                    api.addSessionNumberListener(SessionNumberChangeTask(WeakReference(this), channelId, method, id))
                }

                "newEvent" -> {
                    val slug = params.getString("slug")
                    require(slug.isNotEmpty())
                    MetrixAnalytics.newEvent(slug, params.getAttributes())
                }

                "newEventByName" -> {
                    val name = params.getString("name")
                    require(name.isNotEmpty())
                    MetrixAnalytics.newEventByName(name, params.getAttributes())
                }

                "newRevenue" -> {
                    val slug = params.getString("slug")
                    require(slug.isNotEmpty())
                    val revenue = params.getNumber("revenue")
                    val currency = params.getString("currency")
                    require(currency in currencies)
                    MetrixAnalytics.newRevenue(slug, revenue, RevenueCurrency.valueOf(currency))
                }

                "newRevenueByName" -> {
                    val name = params.getString("name")
                    require(name.isNotEmpty())
                    val revenue = params.getNumber("revenue")
                    val currency = params.getString("currency")
                    require(currency in currencies)
                    MetrixAnalytics.newRevenueByName(name, revenue, RevenueCurrency.valueOf(currency))
                }

                "setDefaultTracker" -> MetrixAttribution.setDefaultTracker(params.getString("trackerToken"))
                "setOnAttributionChangedListener" -> {
                    listenerIds[method] = id
                    MetrixAttribution.setOnAttributionChangedListener(
                        AttributionChangeAdapter(
                            AttributionDataTask(
                                WeakReference(this), channelId, method, id
                            )
                        )
                    )
                }

                "setOnDeeplinkResponseListener" -> {
                    // Checked before listenerIds is touched, so a request without a JSON
                    // boolean flag leaves the previous registration's id in place.
                    val shouldLaunchDeeplink = params["shouldLaunchDeeplink"] as? Boolean ?: throw IllegalArgumentException()
                    listenerIds[method] = id
                    MetrixAttribution.setOnDeeplinkResponseListener(
                        DeeplinkResponseAdapter(
                            DeeplinkResponseHandler(
                                WeakReference(this), channelId, method, id, shouldLaunchDeeplink
                            )
                        )
                    )
                }

                "setPushToken" -> MetrixAttribution.setPushToken(params.getString("token"))
                "setSignature" -> MetrixAttribution.setSignature(params.getString("signature"))
                "setStore" -> MetrixAttribution.setStore(params.getString("store"))
                "teardown" -> listenerIds.clear()
                else -> {
                    sendMessage(this, "error", mapOf("id" to id, "error" to "unknown_method"))
                    // Returns so that an unknown method gets only the error reply and no "result".
                    return
                }
            }
            sendMessage(this, "result", mapOf("id" to id))
        } catch (exception: IllegalArgumentException) {
            sendMessage(this, "error", mapOf("id" to id, "error" to "invalid_arguments"))
        } catch (_: Exception) {
            // Removes the entry only if it still holds this command's id, so a failing listener
            // registration does not stay recorded while other methods' entries are left alone.
            if (listenerIds[method] == id) {
                listenerIds.remove(method)
            }
            sendMessage(this, "error", mapOf("id" to id, "error" to "sdk_error"))
        }

    }



    private fun Map<*, *>.getString(key: String) = this[key] as? String ?: throw IllegalArgumentException()

    /**
     * Accepts any JSON number and rejects a missing, non-numeric or non-finite value; for example,
     * "revenue":12 yields 12.0.
     */
    private fun Map<*, *>.getNumber(key: String): Double {
        val value = (this[key] as? Number)?.toDouble()
        require(value != null && value.isFinite())
        return value
    }

    /**
     * Requires a whole number inside the Long range, so 1.5 or 1e20 is rejected as an invalid
     * argument.
     */
    private fun Map<*, *>.getBirthday(): Long {
        val value = getNumber("birthday")
        require(
            value % 1 == 0.0 &&
                    value >= Long.MIN_VALUE.toDouble() &&
                    value <= Long.MAX_VALUE.toDouble()
        )
        return value.toLong()
    }

    private fun Map<*, *>.getAttributes(): Map<String, Any>? {
        // A missing or null "attributes" key yields null; anything present that is not a JSON
        // object is rejected.
        val value = this["attributes"] ?: return null
        val attributes = value as? Map<*, *> ?: throw IllegalArgumentException()
        require(attributes.keys.all { it is String })
        @Suppress("UNCHECKED_CAST")
        return attributes as Map<String, Any>
    }

    internal companion object {
        val currencies = setOf("IRR", "USD", "EUR")
        val genders = setOf("MALE", "FEMALE", "OTHER")
        val channels = setOf("SMS", "PUSH", "EMAIL")

        /**
         * Wraps the arguments in an EventSendTask and passes it to the bridge's execute callback.
         */
        fun submit(bridge: TwaBridge, channelId: String, command: String, eventId: String?, value: Any?) {
            bridge.execute(EventSendTask(bridge, channelId, command, eventId, value))
        }

        /**
         * Puts the envelope fields first and then adds extra, whose keys overwrite envelope keys
         * of the same name. A missing session or a non-zero postMessage result counts as a
         * failure; when reportFailure is true, that resets the bridge and marks it UNAVAILABLE
         * with "message_failed". The Boolean tells the caller whether the post succeeded.
         */
        fun sendMessage(bridge: TwaBridge, type: String, extra: Map<String, Any?> = emptyMap(), reportFailure: Boolean = true): Boolean {
            val message = linkedMapOf<String, Any?>(
                "namespace" to "metrix.native.sdk",
                "version" to 1,
                "channel" to bridge.channelId,
                "type" to type
            )
            message.putAll(extra)
            val json = bridge.jsonAdapter.toJson(message)
            val session: CustomTabsSession? = bridge.transport.owner.session
            val posted = session != null && session.postMessage(json, null) == CustomTabsService.RESULT_SUCCESS
            if (!posted && reportFailure) {
                bridge.reset()
                bridge.setState(TwaBridgeState.UNAVAILABLE, "message_failed")
            }
            return posted
        }
    }
}
