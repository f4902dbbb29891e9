/*
 * Connects a trusted web activity session to a messaging channel with the page and tracks progress
 * as a TwaBridgeState. The app calls attach once with its CustomTabsSession, which asks the
 * browser to validate the origin. The browser then drives the handshake through the overridden
 * CustomTabsCallback methods, each of which hops onto the main thread and updates the shared
 * TwaBridge. TwaBridge is given onMain and onBridgeState as callbacks, and onBridgeState cancels
 * the timeout and retry runnables and re-arms the timeout while connecting. disconnect and close
 * end the session, and a bridge serves only one session.
 */
package ir.dorravo.trustedweb

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSession
import ir.dorravo.trustedweb.TwaBridgeState.CLOSED
import ir.dorravo.trustedweb.TwaBridgeState.CONNECTING
import ir.dorravo.trustedweb.TwaBridgeState.READY
import ir.dorravo.trustedweb.TwaBridgeState.UNAVAILABLE
import java.io.Closeable

class MetrixAttributionTwaBridge @JvmOverloads constructor(
    origin: String,
    internal val timeoutMs: Long = 10000L,
    internal var stateListener: StateListener? = null
) : CustomTabsCallback(), Closeable {
    /**
     * The origin goes through OriginNormalizer once here, so the equality check against
     * requestedOrigin in onRelationshipValidationResult compares the same form.
     */
    internal val originUri = Uri.parse(OriginNormalizer.normalize(origin))
    /**
     * Main-looper handler for the timeout and retry runnables and for work posted by onMain.
     */
    @JvmField
    internal val handler = Handler(Looper.getMainLooper())
    internal var session: CustomTabsSession? = null
    /**
     * Set by the first attach and never cleared, so a second attach on the same bridge fails its
     * check.
     */
    private var sessionAttached = false
    private val transport = BridgeTransport(this)
    /**
     * TwaBridge holds the connection flags and state, runs work through onMain and reports state
     * changes through onBridgeState.
     */
    @JvmField
    internal val connection = TwaBridge(transport, ::onMain, ::onBridgeState)
    /**
     * Fires timeoutMs after the last move into CONNECTING. If the bridge is still connecting then,
     * it resets and reports UNAVAILABLE with connection_timeout. With the default value, that
     * happens after 10000 ms, or 10 seconds.
     */
    internal val timeout = Runnable {
        if (connection.state == TwaBridgeState.CONNECTING) {
            connection.reset()
            connection.setState(UNAVAILABLE, "connection_timeout")
        }
    }
    internal val retry = ConnectionPoller(this)

    init {
        // The bounds are inclusive, so 0 or any value above 120000 ms (two minutes) throws
        // IllegalArgumentException.
        require(timeoutMs in 1L..120000L) {
            "timeoutMs must be between 1 and 120000"
        }
        // Construction must happen on the main thread because the handler, the timers and the
        // state are only touched there.
        requireMainThread()
    }

    val state: TwaBridgeState
        get() = connection.state

    val error: String?
        get() = connection.stateReason

    interface StateListener {
        fun onStateChanged(state: TwaBridgeState, error: String?)
    }

    /**
     * Returns true when the bridge ends up CONNECTING or READY, and false when the validation
     * request was refused and the state fell to UNAVAILABLE.
     */
    fun attach(session: CustomTabsSession): Boolean {
        requireMainThread()
        check(!sessionAttached && state != CLOSED) { "Create a new bridge for each TWA session" }
        sessionAttached = true
        this.session = session
        // The sessionOpen flag keeps an already open connection from being moved into CONNECTING a
        // second time.
        if (connection.state != CLOSED && !connection.sessionOpen) {
            connection.sessionOpen = true
            connection.setState(CONNECTING, null)
            // Validation is only requested while the session is still connecting.
            if (connection.sessionOpen && connection.state == CONNECTING) {
                // A false return means the browser did not accept the request, so the bridge fails
                // at once instead of waiting for the timeout.
                val accepted = this.session?.validateRelationship(
                    CustomTabsService.RELATION_USE_AS_ORIGIN,
                    originUri,
                    null
                ) ?: false
                if (!accepted) {
                    connection.reset()
                    connection.setState(UNAVAILABLE, "validation_request_failed")
                }
            }
        }
        return state == CONNECTING || state == READY
    }

    /**
     * This may arrive off the main thread, hence onMain. Results for other relations or origins
     * are ignored. A positive result marks the transport usable and requests a channel, and a
     * negative one ends in UNAVAILABLE.
     */
    override fun onRelationshipValidationResult(
        relation: Int,
        requestedOrigin: Uri,
        result: Boolean,
        extras: Bundle?
    ) {
        if (relation != CustomTabsService.RELATION_USE_AS_ORIGIN || requestedOrigin != originUri) {
            return
        }
        onMain {
            // Results that arrive after disconnect or close are dropped because sessionOpen is
            // false by then.
            if (connection.sessionOpen && connection.state != CLOSED) {
                if (result) {
                    connection.transportAvailable = true
                    connection.requestChannel()
                } else {
                    connection.reset()
                    connection.setState(UNAVAILABLE, "validation_failed")
                }
            }
        }
    }

    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        onMain {
            when (navigationEvent) {
                // A new navigation restarts the handshake, even from READY: the connection is
                // reset into CONNECTING and the timeout is re-armed for the new page.
                NAVIGATION_STARTED -> {
                    if (connection.sessionOpen && connection.state != CLOSED) {
                        connection.reset()
                        connection.setState(CONNECTING, null)
                    }
                    cancelTimers()
                    if (state == CONNECTING) {
                        handler.postDelayed(timeout, timeoutMs)
                    }
                }
                // The channel is requested only after the page has loaded, and only while the
                // bridge is still connecting.
                NAVIGATION_FINISHED -> {
                    if (connection.sessionOpen && connection.state == CONNECTING) {
                        connection.pageLoaded = true
                        connection.requestChannel()
                    }
                }
                // A failed or aborted load is reported with the same connection_timeout reason as
                // an expired timer.
                NAVIGATION_FAILED, NAVIGATION_ABORTED -> {
                    if (connection.state == CONNECTING) {
                        connection.reset()
                        connection.setState(UNAVAILABLE, "connection_timeout")
                    }
                }
            }
        }
    }

    override fun onMessageChannelReady(extras: Bundle?) {
        onMain {
            // The hello is sent only when the session is open, the origin has been validated and a
            // channel was requested; otherwise the ready signal is ignored.
            if (connection.sessionOpen && connection.transportAvailable && connection.channelRequested) {
                if (connection.state == CONNECTING) {
                    connection.messagesEnabled = true
                    TwaBridge.sendMessage(connection, "hello")
                }
            }
            // While the bridge is still CONNECTING, the retry runnable is rescheduled 250 ms out
            // and replaces any earlier pending one.
            handler.removeCallbacks(retry)
            if (state == CONNECTING) {
                handler.postDelayed(
                    retry,
                    250L
                )
            }
        }
    }

    override fun onPostMessage(message: String, extras: Bundle?) {
        onMain { connection.handleMessage(message) }
    }

    /**
     * A closed bridge stays closed; otherwise the bridge reports UNAVAILABLE with
     * browser_disconnected. It cannot be reattached afterwards because sessionAttached stays true.
     */
    fun disconnect() {
        requireMainThread()
        if (connection.state != CLOSED) {
            connection.sessionOpen = false
            connection.transportAvailable = false
            connection.reset()
            connection.setState(UNAVAILABLE, "browser_disconnected")
        }
        session = null
        cancelTimers()
    }

    /**
     * This is terminal. The listener and the session are dropped, and later attach calls fail
     * their check on CLOSED.
     */
    override fun close() {
        requireMainThread()
        connection.sessionOpen = false
        connection.transportAvailable = false
        connection.reset()
        connection.setState(CLOSED, null)
        session = null
        stateListener = null
        cancelTimers()
    }

    internal fun cancelTimers() {
        handler.removeCallbacks(timeout)
        handler.removeCallbacks(retry)
    }

    /**
     * Throws IllegalStateException when called from any other thread.
     */
    private fun requireMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "TWA bridge lifecycle calls must run on the main thread" }
    }

    /**
     * Runs the task immediately on the main thread, otherwise queues it on the main looper, so the
     * connection state is only changed there.
     */
    internal fun onMain(task: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) task() else handler.post { task() }
    }

    /**
     * Every reported state clears both timers. Only CONNECTING re-arms the timeout, so READY,
     * UNAVAILABLE and CLOSED leave nothing pending.
     */
    private fun onBridgeState(state: TwaBridgeState, reason: String?) {
        cancelTimers()
        if (state == CONNECTING) {
            handler.postDelayed(timeout, timeoutMs)
        }
        stateListener?.onStateChanged(state, reason)
    }
}
