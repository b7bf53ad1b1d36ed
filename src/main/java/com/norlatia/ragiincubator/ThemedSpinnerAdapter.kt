/*
 * A spinner adapter that builds every row through the activity's themedSpinnerLabel. It passes
 * true for the closed spinner and false for dropdown rows, which also get extra padding.
 */
package com.norlatia.ragiincubator

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class ThemedSpinnerAdapter(
    private val activity: SmartChamberActivity,
    values: List<String>
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        activity.themedSpinnerLabel(getItem(position) ?: "", convertView, true)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        activity.themedSpinnerLabel(getItem(position) ?: "", convertView, false).apply {
            setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10))
        }
}
