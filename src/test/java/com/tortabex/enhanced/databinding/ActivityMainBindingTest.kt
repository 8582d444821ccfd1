/*
 * Checks the view binding for the main layout. Inflating fills each of the 15 fields with the view
 * of the matching id. bind() on a root that lacks a required view throws a NullPointerException
 * naming that view's full resource name.
 */
package com.tortabex.enhanced.databinding

import android.view.LayoutInflater
import com.tortabex.enhanced.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {

    @Test
    fun inflateBindsEveryViewAndBindNamesTheFirstMissingOne() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))
        with(binding) {
            // Both lists run in the same order, so the assertion compares each expected id with
            // the id of the field in the same position.
            assertEquals(
                listOf(R.id.adContainer, R.id.instructions, R.id.lengthSeek, R.id.lengthValue, R.id.linkInput,
                    R.id.loadLinkButton, R.id.previewButton, R.id.progress, R.id.rangeValue, R.id.saveButton,
                    R.id.startSeek, R.id.startValue, R.id.statusText, R.id.trimShareButton, R.id.videoView),
                listOf(adContainer, instructions, lengthSeek, lengthValue, linkInput, loadLinkButton, previewButton,
                    progress, rangeValue, saveButton, startSeek, startValue, statusText, trimShareButton, videoView)
                    .map { it.id })
        }

        // Taking videoView out of the inflated root makes it the missing view that bind() reports.
        binding.root.removeView(binding.videoView)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: com.tortabex.enhanced:id/videoView", error.message)
    }
}
