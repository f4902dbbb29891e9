/*
 * The transport TwaBridge posts through: the Custom Tabs session and the origin of the
 * MetrixAttributionTwaBridge that owns it.
 */
package ir.dorravo.trustedweb

internal interface Transport

internal class BridgeTransport(val connection: MetrixAttributionTwaBridge) : Transport
