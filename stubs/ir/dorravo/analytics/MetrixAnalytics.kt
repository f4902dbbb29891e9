/*
 * Stand-in for the maker's analytics SDK, which no registry serves: it keeps the events, revenues
 * and user data it is given and holds the session listeners, so a caller can see what arrived and
 * make a listener fire. It sends nothing anywhere.
 */
package ir.dorravo.analytics

import ir.dorravo.analytics.messaging.MessageChannel
import ir.dorravo.analytics.messaging.RevenueCurrency
import ir.dorravo.analytics.messaging.UserGender

object MetrixAnalytics {
    val events = mutableListOf<Pair<String, Map<String, Any>?>>()
    val eventsByName = mutableListOf<Pair<String, Map<String, Any>?>>()
    val revenues = mutableListOf<Triple<String, Double, RevenueCurrency>>()
    val revenuesByName = mutableListOf<Triple<String, Double, RevenueCurrency>>()
    var sessionIdListener: ((String) -> Unit)? = null
        private set
    var sessionNumberListener: ((Int) -> Unit)? = null
        private set

    fun newEvent(slug: String, attributes: Map<String, Any>?) { events += slug to attributes }
    fun newEventByName(name: String, attributes: Map<String, Any>?) { eventsByName += name to attributes }
    fun newRevenue(slug: String, revenue: Double, currency: RevenueCurrency) { revenues += Triple(slug, revenue, currency) }
    fun newRevenueByName(name: String, revenue: Double, currency: RevenueCurrency) { revenuesByName += Triple(name, revenue, currency) }
    fun setSessionIdListener(listener: (String) -> Unit) { sessionIdListener = listener }
    fun setSessionNumberListener(listener: (Int) -> Unit) { sessionNumberListener = listener }

    object User {
        /** Each user field under its setter's name, such as "email" or "birthday". */
        val fields = mutableMapOf<String, Any>()
        val channels = mutableMapOf<MessageChannel, Boolean>()
        val customAttributes = mutableMapOf<String, Any>()

        fun setEmail(email: String) { fields["email"] = email }
        fun setHashedEmail(hashedEmail: String) { fields["hashedEmail"] = hashedEmail }
        fun setFirstName(firstName: String) { fields["firstName"] = firstName }
        fun setLastName(lastName: String) { fields["lastName"] = lastName }
        fun setPhoneNumber(phoneNumber: String) { fields["phoneNumber"] = phoneNumber }
        fun setHashedPhoneNumber(hashedPhoneNumber: String) { fields["hashedPhoneNumber"] = hashedPhoneNumber }
        fun setFcmToken(fcmToken: String) { fields["fcmToken"] = fcmToken }
        fun setRegion(region: String) { fields["region"] = region }
        fun setCity(city: String) { fields["city"] = city }
        fun setCountry(country: String) { fields["country"] = country }
        fun setLocality(locality: String) { fields["locality"] = locality }
        fun setBirthday(birthday: Long) { fields["birthday"] = birthday }
        fun setUserCustomId(userCustomId: String) { fields["userCustomId"] = userCustomId }
        fun deleteUserCustomId() { fields.remove("userCustomId") }
        fun setGender(gender: UserGender) { fields["gender"] = gender }
        fun channelEnabled(channel: MessageChannel) { channels[channel] = true }
        fun channelDisabled(channel: MessageChannel) { channels[channel] = false }
        fun setCustomAttribute(key: String, value: Any) { customAttributes[key] = value }
    }
}
