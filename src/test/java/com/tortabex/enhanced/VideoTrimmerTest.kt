/*
 * Checks that VideoTrimmer.trim starts at the keyframe before the requested start and keeps
 * samples through the requested end. The class's Config swaps MediaExtractor for a scripted shadow
 * in which each sample carries its own index as its single byte. The output file's bytes therefore
 * spell out exactly which samples were written.
 */
package com.tortabex.enhanced

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoTrimmerTest.KeyframeExtractor::class])
class VideoTrimmerTest {

    /** A 6 s video of half-second samples with a keyframe every 2 s; sample i holds the byte i. */
    @Implements(MediaExtractor::class)
    class KeyframeExtractor {
        /**
         * This is the index of the current half-second sample, running from 0 to 11.
         */
        private var sample = 0
        @Implementation fun setDataSource(path: String) {}
        @Implementation fun getTrackCount() = 1
        @Implementation fun getTrackFormat(index: Int): MediaFormat =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240)
        @Implementation fun selectTrack(index: Int) {}
        /**
         * Integer division snaps back to the previous 2 s keyframe. A seek to 3_000_000 µs gives
         * 3_000_000 / 2_000_000 = 1, times 4 samples per 2 s = sample 4.
         */
        @Implementation fun seekTo(timeUs: Long, mode: Int) { sample = (timeUs / 2_000_000 * 4).toInt() }
        /**
         * It writes one byte and returns size 1, or −1 once all 12 samples are read.
         */
        @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int) =
            if (sample < 12) 1.also { buffer.put(offset, sample.toByte()) } else -1
        @Implementation fun getSampleTime() = sample * 500_000L
        /**
         * Samples 0, 4 and 8, at 0 s, 2 s and 4 s, carry the sync flag.
         */
        @Implementation fun getSampleFlags() = if (sample % 4 == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0
        @Implementation fun getSampleTrackIndex() = 0
        @Implementation fun advance() = ++sample < 12
    }

    @Test
    fun trimFromBetweenKeyframesKeepsTheSegmentUpToItsEnd() {
        val output = File.createTempFile("recorte", ".mp4")
        assertTrue(VideoTrimmer.trim(File("video.mp4"), output, 3000, 4500))
        // From the keyframe at 2 s (sample 4) through the end at 4.5 s (sample 9).
        assertArrayEquals(ByteArray(6) { (it + 4).toByte() }, output.readBytes())
    }
}
