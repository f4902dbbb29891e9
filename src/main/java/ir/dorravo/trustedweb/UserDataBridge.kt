/*
 * Routes bridge requests to the Metrix analytics and attribution SDKs. The listener methods
 * register a callback for the user ID, the session ID or the session number, and setUserField maps
 * a field name onto the matching user setter.
 */
package ir.dorravo.trustedweb

import ir.dorravo.analytics.MetrixAnalytics
import ir.dorravo.attribution.MetrixAttribution

internal object UserDataBridge {
    fun addUserIdListener(listener: (String) -> Unit) {
        MetrixAttribution.setUserIdListener(listener)
    }

    fun addSessionIdListener(listener: (String) -> Unit) {
        MetrixAnalytics.setSessionIdListener(listener)
    }

    fun addSessionNumberListener(listener: (Int) -> Unit) {
        MetrixAnalytics.setSessionNumberListener(listener)
    }

    fun setUserField(field: String, value: String) {
        // Names are matched exactly and case-sensitively, so a name such as Email is unrecognized,
        // throws IllegalArgumentException and sets nothing.
        when (field) {
            "email" -> MetrixAnalytics.User.setEmail(value)
            "hashedEmail" -> MetrixAnalytics.User.setHashedEmail(value)
            "firstName" -> MetrixAnalytics.User.setFirstName(value)
            "lastName" -> MetrixAnalytics.User.setLastName(value)
            "phoneNumber" -> MetrixAnalytics.User.setPhoneNumber(value)
            "hashedPhoneNumber" -> MetrixAnalytics.User.setHashedPhoneNumber(value)
            "fcmToken" -> MetrixAnalytics.User.setFcmToken(value)
            "region" -> MetrixAnalytics.User.setRegion(value)
            "city" -> MetrixAnalytics.User.setCity(value)
            "country" -> MetrixAnalytics.User.setCountry(value)
            "locality" -> MetrixAnalytics.User.setLocality(value)
            else -> throw IllegalArgumentException("Unknown user field")
        }
    }
}
