/*
 * Stand-in for the maker's analytics SDK enums, which no registry serves.
 */
package ir.dorravo.analytics.messaging

enum class MessageChannel { SMS, PUSH, EMAIL }

enum class RevenueCurrency { IRR, USD, EUR }

enum class UserGender { MALE, FEMALE, OTHER }
