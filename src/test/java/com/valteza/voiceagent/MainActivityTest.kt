/*
 * Runs MainActivity under Robolectric the way a launcher would, with a WakeWordService instance
 * built up front and registered as the binder that bindService hands back. Each test calls open()
 * to set the activity up to resumed, then reads the WebView through its shadow: the loaded URL,
 * its settings, the bridge object exposed as "AndroidWakeWord" and the last script evaluated. A
 * wake can arrive by broadcast, by a new intent carrying EXTRA_WAKE_WORD, or at cold start, and
 * every path must end with wakeScript evaluated in the page. The per-test service controller is
 * destroyed in tearDown.
 */
package com.valteza.voiceagent

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built when the test instance is constructed, so its binder already exists when open()
     * registers it; JUnit makes a new instance per test, so no service state leaks between tests.
     */
    private val service: ServiceController<WakeWordService> =
        Robolectric.buildService(WakeWordService::class.java).create()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters are recomputed on every access and only work after open() has set controller.
     */
    private val activity get() = controller.get()
    private val webView get() = shadowOf(activity).contentView as WebView
    private val page get() = shadowOf(webView)
    /**
     * Compared for exact equality against lastEvaluatedJavascript, so it must match the activity's
     * wake script character for character.
     */
    private val wakeScript = "window.__onWakeWordDetected__()"

    @After
    fun tearDown() {
        service.destroy()
    }

    // As on a phone, bindService reaches the service that BIND_AUTO_CREATE creates.
    private fun open(wake: Boolean = false) {
        // Without this mapping the activity's bind would get no binder, and the bridge could not
        // reach the service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WakeWordService::class.java), service.get().onBind(null)
        )
        // The launcher intent comes from the manifest; the `!!` fails the test at once if no
        // launcher activity is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra(MainActivity.EXTRA_WAKE_WORD, wake)
        // setup() drives create, start and resume, so binding, receiver registration and the
        // permission request have all happened when it returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    /**
     * The cast fails if anything other than the activity's bridge class is registered under that
     * name.
     */
    private fun bridge() = page.getJavascriptInterface("AndroidWakeWord") as MainActivity.AndroidWakeWordBridge

    @Test
    fun opensTheFullScreenPwaAndAsksForPermissions() {
        // With the rationale flag set for RECORD_AUDIO, the activity must show the explanation
        // toast and still request both permissions.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        open()
        // Infix `and` binds tighter than `!=`, so this tests the FLAG_FULLSCREEN bit.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        // Passes when there is no action bar at all, since null `!= true` holds, or when it is
        // hidden.
        assertTrue(activity.supportActionBar?.isShowing != true)
        assertEquals("https://voice.example/", page.lastLoadedUrl)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || mediaPlaybackRequiresUserGesture || supportZoom() || builtInZoomControls)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(WakeWordService.ACTION_WAKE_WORD_DETECTED)))
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        assertEquals("语音唤醒需要录音权限", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deniedPermissionShowsAToast() {
        open()
        val request = shadowOf(activity).lastRequestedPermission
        // Both granted: no toast. Then only RECORD_AUDIO is denied, with POST_NOTIFICATIONS still
        // granted, which is enough for the denial toast.
        val granted = IntArray(2) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        assertEquals(0, ShadowToast.shownToastCount())
        granted[0] = PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        assertEquals("录音权限被拒绝，语音唤醒不可用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun finishedPageGetsTheBridgeScript() {
        open()
        // The page's finish callback must inject a script that defines all three globals.
        page.webViewClient.onPageFinished(webView, "https://voice.example/")
        val script = page.lastEvaluatedJavascript
        listOf("window.__ANDROID_APP__", "window.__onWakeWordDetected__", "window.__triggerVoiceInput")
            .forEach { assertTrue(it, script.contains(it)) }
    }

    @Test
    fun bindsTheServiceWhileResumed() {
        open()
        // single() fails if the activity bound zero or more than one connection.
        val connection = shadowOf(app).boundServiceConnections.single()
        assertTrue(bridge().isWakeWordActive())
        // Pausing must unbind the very connection made on resume.
        controller.pause()
        assertEquals(listOf(connection), shadowOf(app).unboundServiceConnections)
    }

    @Test
    fun pageCallsReachTheService() {
        open()
        val bridge = bridge()
        // Stop and start go through to the real service, and the bridge's answer follows the
        // service's listening state.
        bridge.stopWakeWord()
        assertFalse(service.get().isListening() || bridge.isWakeWordActive())
        bridge.startWakeWord()
        assertTrue(service.get().isListening() && bridge.isWakeWordActive())
        // A wake reported by the page side produces the same wakeScript as a broadcast or an
        // intent.
        bridge.onWakeWordDetected()
        assertEquals(wakeScript, page.lastEvaluatedJavascript)
        assertEquals("android", bridge.getPlatform())
        assertTrue(bridge.isWakeWordSupported())
    }

    @Test
    fun wakeBroadcastAndWakeIntentTriggerThePage() {
        open()
        // setPackage makes the broadcast explicit to this app; idling the main looper delivers it
        // to the activity's receiver.
        app.sendBroadcast(Intent(WakeWordService.ACTION_WAKE_WORD_DETECTED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(wakeScript, page.lastEvaluatedJavascript)
        page.webViewClient.onPageFinished(webView, "https://voice.example/") // another script comes last
        // With the page already loaded, a wake intent is handled at once rather than held.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_WAKE_WORD, true))
        assertEquals(wakeScript, page.lastEvaluatedJavascript)
    }

    // The page's wake handler exists only once the bridge script has run, so a wake waits for it.
    @Test
    fun wakeAtColdStartOrWhileThePageLoadsRunsWhenItFinishes() {
        // The cold-start wake is held until onPageFinished, and it runs after the bridge script,
        // so it is the last script evaluated.
        open(wake = true)
        page.webViewClient.onPageFinished(webView, "https://voice.example/")
        assertEquals(wakeScript, page.lastEvaluatedJavascript)
        // A new page start makes the page not ready again, so the following wake intent is held
        // until that load finishes.
        page.webViewClient.onPageStarted(webView, "https://voice.example/", null)
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_WAKE_WORD, true))
        page.webViewClient.onPageFinished(webView, "https://voice.example/")
        assertEquals(wakeScript, page.lastEvaluatedJavascript)
    }

    @Test
    fun deepLinksLoadOnlyOnThePwaOrigin() {
        open()
        // The port differs from the PWA origin, so the link is ignored and the last loaded URL is
        // still the start page.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://voice.example:8443/chat")))
        assertEquals("https://voice.example/", page.lastLoadedUrl)
        // The host differs only in letter case, so it counts as the PWA origin and the URL is
        // loaded exactly as given.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://VOICE.example/chat?id=7")))
        assertEquals("https://VOICE.example/chat?id=7", page.lastLoadedUrl)
    }

    @Test
    fun backGoesBackInThePageElseMovesTheTaskBack() {
        open()
        page.setCanGoBack(true)
        activity.onBackPressed()
        // goBack is counted once; the later back press must not add to it.
        assertEquals(1, page.goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        page.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun destroyUnregistersAndDestroysTheWebView() {
        open()
        // Kept before destroy, since the webView getter goes through the activity.
        val view = webView
        // The full teardown must unregister the wake receiver and destroy the WebView.
        controller.pause().stop().destroy()
        assertFalse(shadowOf(app).hasReceiverForIntent(Intent(WakeWordService.ACTION_WAKE_WORD_DETECTED)))
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}
