/*
 * The transport TwaBridge posts through: the Custom Tabs session and the origin of the
 * MetrixAttributionTwaBridge that owns it.
 */
package ir.dorravo.trustedweb

internal class BridgeTransport(val owner: MetrixAttributionTwaBridge)
