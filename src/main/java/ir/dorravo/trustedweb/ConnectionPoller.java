/*
 * Polls a bridge's connection from its handler until the connection leaves the connecting state.
 */
package ir.dorravo.trustedweb;

import java.util.Collections;

/**
 * Sends the "hello" handshake and reschedules itself every 250 ms while the bridge is still connecting.
 */
public final class ConnectionPoller implements Runnable {
    public final MetrixAttributionTwaBridge bridge;

    public ConnectionPoller(MetrixAttributionTwaBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        TwaBridge twaBridge = this.bridge.connection;
        // Without messagesEnabled the hello is skipped, but the poll still reschedules while
        // connecting.
        if (twaBridge.messagesEnabled && twaBridge.state == TwaBridgeState.CONNECTING) {
            TwaBridge.Companion.sendMessage(twaBridge, "hello", Collections.emptyMap(), true);
        }
        // The state is read again after the send, so polling ends on the first run that finds the
        // connection no longer connecting.
        if (this.bridge.connection.state == TwaBridgeState.CONNECTING) {
            this.bridge.handler.postDelayed(this, 250);
        }
    }
}
