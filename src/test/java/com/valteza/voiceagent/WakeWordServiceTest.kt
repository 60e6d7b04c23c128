/*
 * Exercises WakeWordService through its Robolectric controller, either with a speech recognition
 * service registered in the package manager or with none, in which case it listens to raw audio
 * levels instead. Tests drive the newest ShadowSpeechRecognizer with results, partial results, end
 * of speech and errors, then advance the main looper's clock to find exactly when a new
 * recognition session begins. Wakes are observed as ACTION_WAKE_WORD_DETECTED broadcasts and
 * status as the newest notification's text. start() must run before anything else, and tearDown
 * destroys the controller.
 */
package com.valteza.voiceagent

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class WakeWordServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<WakeWordService>
    private val service get() = controller.get()
    /**
     * Always the most recently created recognizer, so it stays correct if the service builds a new
     * one.
     */
    private val recognizer get() =
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @After
    fun tearDown() {
        controller.destroy()
    }

    private fun start(withRecognizer: Boolean) {
        if (withRecognizer) {
            // A ResolveInfo for RecognitionService.SERVICE_INTERFACE makes speech recognition look
            // available; leaving it out sends the service down the audio-level path.
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(RecognitionService.SERVICE_INTERFACE),
                ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } }
            )
        }
        controller = Robolectric.buildService(WakeWordService::class.java).create()
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task due within that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
            .extras.getString(Notification.EXTRA_TEXT)

    private fun wakes() = shadowOf(app).broadcastIntents
        .filter { it.action == WakeWordService.ACTION_WAKE_WORD_DETECTED }

    private fun results(text: String) = Bundle().apply {
        // The second alternative always holds the wake phrase in lower case, so a wake can only
        // come from the first.
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text, "codebuddy"))
    }

    /**
     * Pins the restart delay exactly: for 500, after 499 ms the session intent is still the same
     * object, and 1 ms later a new one exists.
     */
    private fun assertRestartsAfter(delayMs: Long, trigger: ShadowSpeechRecognizer.() -> Unit) {
        recognizer.trigger()
        val session = recognizer.lastRecognizerIntent
        idle(delayMs - 1)
        assertSame(session, recognizer.lastRecognizerIntent)
        idle(1)
        assertNotSame(session, recognizer.lastRecognizerIntent)
    }

    @Test
    fun runsInForegroundWithNotificationActionsAndWakeLock() {
        start(withRecognizer = true)
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("CB语音", foreground.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("语音唤醒就绪", foreground.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("语音唤醒", app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(foreground.channelId).name)
        // After listening starts, a newer notification replaces the foreground one's text.
        assertEquals("正在听「嘿 CodeBuddy」...", notificationText())
        val tap = shadowOf(foreground.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)

        // Destructuring takes the first two actions, so their order is part of the contract.
        val (pause, resume) = foreground.actions
        assertEquals("暂停" to "恢复", pause.title to resume.title)
        pause.actionIntent.send()
        // idle(0) runs the work the PendingIntent posted without moving the clock.
        idle(0)
        assertFalse(service.isListening())
        assertEquals("语音唤醒已暂停", notificationText())
        resume.actionIntent.send()
        idle(0)
        assertTrue(service.isListening())

        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        // Thirty minutes plus 1 ms: the wake lock must have timed out by then.
        idle(30 * 60 * 1000L + 1)
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun wakePhraseInFinalResultWakesTheAppAndRestarts() {
        start(withRecognizer = true)
        val session = recognizer.lastRecognizerIntent
        assertEquals("zh-CN", session.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, session.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
        assertTrue(session.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))
        assertEquals(3, session.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))

        // One final result with the wake phrase must broadcast, open the activity, vibrate and
        // restart after 500 ms.
        assertRestartsAfter(500) { triggerOnResults(results("Hey CodeBuddy")) }
        assertEquals(app.packageName, wakes().single().`package`)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_WAKE_WORD, false))
        // Exact equality, so no flag other than these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP, started.flags)
        assertEquals(100L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun onlyTheFirstAlternativeWithAWakePhraseWakes() {
        start(withRecognizer = true)
        // A final result without the phrase still restarts after 500 ms but does not wake.
        assertRestartsAfter(500) { triggerOnResults(results("今天天气怎么样")) }
        // A partial result without the phrase neither wakes nor schedules anything.
        recognizer.triggerOnPartialResults(results("今天"))
        assertTrue(wakes().isEmpty())
        // A partial result with another accepted phrase wakes once and restarts after 3000 ms.
        assertRestartsAfter(3000) { triggerOnPartialResults(results("开始对话")) }
        assertEquals(1, wakes().size)
    }

    @Test
    fun recognizerErrorsRestartOrSwitchToVad() {
        start(withRecognizer = true)
        // End of speech and no-match restart after 500 ms; a busy recognizer waits 2000 ms.
        assertRestartsAfter(500) { triggerOnEndOfSpeech() }
        assertRestartsAfter(500) { triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        assertRestartsAfter(2000) { triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY) }
        // A network error switches to VAD mode, after which no recognition session starts even 5 s
        // later.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        assertEquals("语音唤醒(VAD模式)", notificationText())
        val session = recognizer.lastRecognizerIntent
        idle(5000)
        assertSame(session, recognizer.lastRecognizerIntent)
    }

    private fun feedAudio(level: Short): AtomicInteger {
        val frames = AtomicInteger()
        // Installed before start() so the service's audio reads get it; every read fills the whole
        // buffer with one level and is counted.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                audio.fill(level, offset, offset + size)
                frames.incrementAndGet()
                return size
            }
        })
        return frames
    }

    private fun waitFor(condition: () -> Boolean) {
        // Polls wall-clock time for up to 5 s and returns early once the condition holds; it never
        // fails by itself, so the assertions after it decide.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun loudAudioWakesWithoutARecognizer() {
        val frames = feedAudio(600)
        start(withRecognizer = false)
        waitFor { wakes().isNotEmpty() }
        assertEquals(1, wakes().size)
        // Exactly eight reads at level 600 have happened when the single wake is seen.
        assertEquals(8, frames.get())
    }

    @Test
    fun quietAudioDoesNotWake() {
        val frames = feedAudio(400)
        start(withRecognizer = false)
        // More than twenty reads, over twice the eight that woke the service at 600, still bring
        // no wake at 400.
        waitFor { frames.get() > 20 }
        assertTrue(frames.get() > 20)
        assertTrue(wakes().isEmpty())
    }

    @Test
    fun destroyStopsListeningAndReleasesEverything() {
        start(withRecognizer = true)
        // Kept before destroy, because the recognizer getter returns whichever shadow is newest.
        val speech = recognizer
        // End of speech schedules a restart, which destroy must cancel.
        recognizer.triggerOnEndOfSpeech()
        controller.destroy()
        assertFalse(service.isListening())
        assertTrue(speech.isDestroyed)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(WakeWordService.ACTION_STOP_WAKE_WORD)))
        // A zero next-task time means no task is left on the main looper, so the scheduled restart
        // was removed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
