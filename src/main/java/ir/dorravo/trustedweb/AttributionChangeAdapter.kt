/*
 * Adapts OnAttributionChangeListener to a plain function and forwards each AttributionData to the
 * callback unchanged.
 */
package ir.dorravo.trustedweb

import ir.dorravo.attribution.AttributionData
import ir.dorravo.attribution.OnAttributionChangeListener

internal class AttributionChangeAdapter(
    private val callback: (AttributionData) -> Unit
) : OnAttributionChangeListener {
    override fun onAttributionChanged(attributionData: AttributionData) {
        callback(attributionData)
    }
}
