/*
 * Turns an attribution update into an event for the page. It builds the payload and hands an
 * EventSendTask to onMain, and it holds the bridge only weakly so that the SDK listener does not
 * keep the bridge alive.
 */
package ir.dorravo.trustedweb

import ir.dorravo.attribution.AttributionData
import java.lang.ref.WeakReference

internal class AttributionDataTask(
    private val connection: WeakReference<TwaBridge>,
    private val channelId: String,
    private val command: String,
    private val eventId: String?
) : (AttributionData) -> Unit {
    override fun invoke(value: AttributionData) {
        // If the bridge has already been collected, the update is dropped.
        connection.get()?.let { connection ->
            val payload = linkedMapOf(
                "acquisitionAd" to value.acquisitionAd,
                "acquisitionAdSet" to value.acquisitionAdSet,
                "acquisitionCampaign" to value.acquisitionCampaign,
                "acquisitionSource" to value.acquisitionSource,
                "acquisitionSubId" to value.acquisitionSubId,
                "attributionStatus" to value.attributionStatus?.name,
                "trackerToken" to value.trackerToken,
                "acquisitionAdNetwork" to value.acquisitionAdNetwork,
                "installTime" to value.installTime,
                "reinstalled" to value.reinstalled,
                "installedByImpression" to value.installedByImpression
            )
            // The LinkedHashMap keeps this key order, and attributionStatus is sent as its enum
            // name, or as null.
            connection.execute(EventSendTask(connection, channelId, command, eventId, payload))
        }
    }
}
