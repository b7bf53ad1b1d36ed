/*
 * Taps every section's button, whose label is the marker and title on two lines, and checks that
 * exactly that section's title is then the only visible section heading.
 */
package com.norlatia.ragiincubator

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmartChamberActivityTest {
    @Before
    fun setUp() = Phone.setUp()

    @Test
    fun eachSectionButtonShowsItsSection() {
        val activity = Phone.launch().get()
        ChamberSection.entries.forEach { section ->
            Phone.tap(activity, "${section.marker}\n${section.title}")
            val headings = ChamberSection.entries.map { it.title }
                .filter { title -> Phone.visibleViews(activity.window.decorView).any { (it as? android.widget.TextView)?.text == title } }
            assertEquals(listOf(section.title), headings)
        }
    }
}
