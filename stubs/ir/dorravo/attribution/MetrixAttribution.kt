/*
 * Stand-in for the maker's attribution SDK, which no registry serves: it keeps the attribution
 * settings it is given and holds each listener, so a caller can see what arrived and make a
 * listener fire. It attributes nothing itself.
 */
package ir.dorravo.attribution

import android.net.Uri

object MetrixAttribution {
    /** Each setting under its setter's name, such as "defaultTracker" or "store". */
    val settings = mutableMapOf<String, String>()
    var userIdListener: ((String) -> Unit)? = null
        private set
    var attributionListener: OnAttributionChangeListener? = null
        private set
    var deeplinkListener: OnDeeplinkResponseListener? = null
        private set

    fun setDefaultTracker(trackerToken: String) { settings["defaultTracker"] = trackerToken }
    fun setPushToken(token: String) { settings["pushToken"] = token }
    fun setSignature(signature: String) { settings["signature"] = signature }
    fun setStore(store: String) { settings["store"] = store }
    fun setUserIdListener(listener: (String) -> Unit) { userIdListener = listener }
    fun setOnAttributionChangedListener(listener: OnAttributionChangeListener) { attributionListener = listener }
    fun setOnDeeplinkResponseListener(listener: OnDeeplinkResponseListener) { deeplinkListener = listener }
}

interface OnAttributionChangeListener {
    fun onAttributionChanged(attributionData: AttributionData)
}

interface OnDeeplinkResponseListener {
    fun launchReceivedDeeplink(deeplink: Uri): Boolean
}

enum class AttributionStatus { ATTRIBUTED, NOT_ATTRIBUTED_YET }

class AttributionData(
    val acquisitionAd: String? = null,
    val acquisitionAdSet: String? = null,
    val acquisitionCampaign: String? = null,
    val acquisitionSource: String? = null,
    val acquisitionSubId: String? = null,
    val attributionStatus: AttributionStatus? = null,
    val trackerToken: String? = null,
    val acquisitionAdNetwork: String? = null,
    val installTime: Long? = null,
    val reinstalled: Boolean? = null,
    val installedByImpression: Boolean? = null
)
