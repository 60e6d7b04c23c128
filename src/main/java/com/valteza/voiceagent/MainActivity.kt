/*
 * Hosts the PWA in a full-screen WebView and connects it to a bound WakeWordService. Wake events
 * arrive three ways: a broadcast from the service, an intent carrying EXTRA_WAKE_WORD, or a JS
 * call through the AndroidWakeWord bridge. Each ends in calling window.__onWakeWordDetected__ in
 * the page. That function exists only after onPageFinished injects it, so isPageLoaded and
 * pendingWakeWordTrigger hold intent-based triggers until injection has run. The service binding
 * follows onResume and onPause, while the receiver and the WebView are released in onDestroy.
 */
package com.valteza.voiceagent

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * 主 Activity — 承载 PWA 的 WebView
 *
 * 功能：
 * - WebView 加载 PWA 页面
 * - 管理权限（录音等）
 * - 提供 Android 原生能力：后台语音唤醒服务
 * - 通过 JavaScript 接口与 H5 页面交互
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Set only in onServiceConnected and cleared on disconnect. Bridge methods use ?., so calls
     * made before the connection arrives or after unbinding do nothing.
     */
    private var wakeWordService: WakeWordService? = null
    /**
     * Holds bindService's return value, so it can be true before onServiceConnected runs. onPause
     * and onDestroy read it to decide whether unbindService is needed.
     */
    private var isWakeWordBound = false
    /**
     * Set on a cold wake launch, or when a wake intent arrives mid-load. onPageFinished consumes
     * and clears it, so one pending request fires once.
     */
    private var pendingWakeWordTrigger = false
    /**
     * Reset in onPageStarted and set at the end of onPageFinished, so it is false during every
     * navigation, deep-link loads included.
     */
    private var isPageLoaded = false

    // 唤醒词广播接收器
    private val wakeWordReceiver = object : BroadcastReceiver() {
        // Any action other than the wake-detected one is ignored. The receiver stays registered
        // until onDestroy, so it also runs while the activity is paused.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == WakeWordService.ACTION_WAKE_WORD_DETECTED) {
                Log.i(TAG, "收到唤醒广播")
                // 通过 JS 通知 H5 页面
                webView.evaluateJavascript(
                    "window.__onWakeWordDetected__()",
                    null
                )
            }
        }
    }

    // 服务连接
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast succeeds only when the binder is a WakeWordService.LocalBinder. Any other
            // binder throws ClassCastException.
            val binder = service as WakeWordService.LocalBinder
            wakeWordService = binder.getService()
            isWakeWordBound = true
            Log.d(TAG, "WakeWordService 已绑定")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            wakeWordService = null
            isWakeWordBound = false
            Log.d(TAG, "WakeWordService 断开")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()

        // 创建 WebView
        webView = WebView(this).apply {
            settings.apply {
                // Needed both for the PWA itself and for the injected bridge script and the
                // addJavascriptInterface object.
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                // Lets the page start audio without a tap, since a wake-word trigger has no user
                // gesture behind it.
                mediaPlaybackRequiresUserGesture = false
                // With file access off and mixed content never allowed, the HTTPS page cannot load
                // plain-HTTP subresources or local files.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportZoom(false)
                builtInZoomControls = false
                cacheMode = WebSettings.LOAD_DEFAULT
            }
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Marks the page not ready while navigating, so onNewIntent queues wake
                    // triggers instead of calling a function that is not yet defined.
                    isPageLoaded = false
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Injection runs after every finished load because navigation discards window
                    // globals. The injected __onWakeWordDetected__ calls __triggerVoiceInput,
                    // clicks the first element matching the mic selectors and dispatches a
                    // wakeword event, so one wake can start several of these paths.
                    Log.d(TAG, "页面加载完成: $url")
                    // 注入 Android 特有的 JavaScript 接口
                    view?.evaluateJavascript(
                        """
                        (function() {
                            // 标记为 Android APP 环境
                            window.__ANDROID_APP__ = true;
                            window.__WAKE_WORD_ACTIVE__ = false;

                            // 监听热词唤醒事件
                            window.__onWakeWordDetected__ = function() {
                                console.log('[APP] 热词唤醒!');
                                window.__WAKE_WORD_ACTIVE__ = true;

                                // 如果页面已有 startRecording / toggleVoice，自动触发
                                if (typeof window.__triggerVoiceInput === 'function') {
                                    window.__triggerVoiceInput();
                                }

                                // 尝试找到页面上的麦克风按钮并模拟点击
                                var micBtn = document.querySelector('[aria-label*="麦克风"], [aria-label*="mic"], .mic-btn, #mic-btn, button[title*="语音"]');
                                if (micBtn) { micBtn.click(); }

                                // 也尝试触发自定义事件
                                window.dispatchEvent(new CustomEvent('wakeword', { detail: { source: 'android' } }));
                            };

                            // 暴露给 Android 调用的触发函数
                            window.__triggerVoiceInput = function() {
                                // 尝试多种方式触发 PWA 的录音
                                var evt = new Event('wakeword-trigger', { bubbles: true });
                                document.dispatchEvent(evt);

                                // 如果 useVoiceSession hook 暴露了 startRecording
                                if (window.__startRecording) {
                                    window.__startRecording();
                                }
                            };

                            console.log('[APP] Android 桥接已注入');
                        })();
                        """.trimIndent(),
                        null
                    )

                    // 页面加载完成后，检查是否有待处理的唤醒
                    isPageLoaded = true
                    // isPageLoaded is already true here, so this queued trigger and any later
                    // onNewIntent trigger both find the injected function.
                    if (pendingWakeWordTrigger) {
                        pendingWakeWordTrigger = false
                        triggerWakeWordInWebView()
                    }
                }
            }
            webChromeClient = WebChromeClient()

            // 注册 JavaScript 桥接
            addJavascriptInterface(AndroidWakeWordBridge(), "AndroidWakeWord")

            // 加载页面
            loadUrl(PWA_URL)
        }

        // On the next line, the savedInstanceState == null check keeps a recreated activity from
        // replaying the wake flag of its original launch intent.
        setContentView(webView)

        // 冷启动时带唤醒标记：等页面加载完成后触发
        pendingWakeWordTrigger = savedInstanceState == null && intent.getBooleanExtra(EXTRA_WAKE_WORD, false)

        // 注册广播接收器
        val filter = IntentFilter(WakeWordService.ACTION_WAKE_WORD_DETECTED)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        registerReceiver(wakeWordReceiver, filter, Context.RECEIVER_NOT_EXPORTED)

        // 请求录音与通知权限
        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            // The rationale toast appears only when the system reports that recording was denied
            // before. The request below is made on every create either way.
            Toast.makeText(this, "语音唤醒需要录音权限", Toast.LENGTH_LONG).show()
        }

        // Both permissions are asked for together. The outcome is checked in
        // onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        requestPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            PERMISSION_REQUEST_CODE
        )
    }

    override fun onResume() {
        super.onResume()
        // 绑定服务
        Intent(this, WakeWordService::class.java).also { intent ->
            isWakeWordBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onPause() {
        super.onPause()
        // 解绑服务
        if (isWakeWordBound) {
            unbindService(serviceConnection)
            isWakeWordBound = false
        }
    }

    override fun onBackPressed() {
        // Back walks the WebView history first. At the root, the task moves to the background
        // instead of finishing, which keeps the page and its state alive.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            moveTaskToBack(true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 处理唤醒触发的 Intent
        if (intent.getBooleanExtra(EXTRA_WAKE_WORD, false)) {
            // 页面仍在加载时，等加载完成后再触发
            if (isPageLoaded) {
                // Fires immediately only when injection has completed. Otherwise the trigger is
                // deferred to onPageFinished.
                triggerWakeWordInWebView()
            } else {
                pendingWakeWordTrigger = true
            }
        }
        // 处理深层链接
        intent.data?.let { uri ->
            if (isPwaUri(uri)) {
                // Only links on the PWA origin are loaded. A link with the same host but an http
                // scheme, for example, is logged and dropped.
                webView.loadUrl(uri.toString())
            } else {
                Log.w(TAG, "忽略非 PWA 链接: $uri")
            }
        }
    }

    /**
     * Scheme and host are compared case-insensitively and port exactly, ignoring path and query. A
     * URI with an explicit :443 has port 443, while a base without a port gives -1, so that URI is
     * rejected.
     */
    private fun isPwaUri(uri: Uri): Boolean {
        val base = Uri.parse(PWA_URL)
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.port == base.port
    }

    override fun onDestroy() {
        try {
            // Any exception from unregistering is swallowed, so teardown still reaches the unbind
            // and destroy steps.
            unregisterReceiver(wakeWordReceiver)
        } catch (_: Exception) { }
        if (isWakeWordBound) {
            unbindService(serviceConnection)
            isWakeWordBound = false
        }
        // Destroyed before super.onDestroy. No WebView call may follow this line.
        webView.destroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as with an interrupted request, makes all() true, so no toast
            // is shown.
            val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (!allGranted) {
                Toast.makeText(this, "录音权限被拒绝，语音唤醒不可用", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 通过 WebView 触发浏览器端语音输入
     */
    private fun triggerWakeWordInWebView() {
        // The called function exists only after onPageFinished has injected it. The intent-driven
        // paths wait on isPageLoaded for this reason.
        webView.evaluateJavascript(
            "window.__onWakeWordDetected__()",
            null
        )
    }

    /**
     * JavaScript 桥接类 — H5 页面通过 window.AndroidWakeWord.xxx() 调用
     */
    inner class AndroidWakeWordBridge {

        @JavascriptInterface
        fun isWakeWordActive(): Boolean {
            // Reads the service directly on the JS thread and returns false while unbound.
            return wakeWordService?.isListening() ?: false
        }

        @JavascriptInterface
        fun startWakeWord() {
            runOnUiThread {
                // A no-op when the service is not bound yet.
                wakeWordService?.startListening()
            }
        }

        @JavascriptInterface
        fun stopWakeWord() {
            runOnUiThread {
                wakeWordService?.stopListening()
            }
        }

        /**
         * Lets the page re-enter the native wake flow. It posts to the UI thread because
         * evaluateJavascript must run there.
         */
        @JavascriptInterface
        fun onWakeWordDetected() {
            runOnUiThread {
                Log.i(TAG, "JS 回调：热词唤醒")
                triggerWakeWordInWebView()
            }
        }

        @JavascriptInterface
        fun getPlatform(): String {
            return "android"
        }

        @JavascriptInterface
        fun isWakeWordSupported(): Boolean {
            // Always true, whether or not the recording permission was granted.
            return true
        }
    }

    companion object {
        private const val TAG = "CBVoice"
        private const val PWA_URL = "https://voice.example/"
        private const val PERMISSION_REQUEST_CODE = 1001
        /**
         * Read in onCreate and onNewIntent. A true value marks the intent as a wake trigger.
         */
        const val EXTRA_WAKE_WORD = "wake_word_trigger"
    }
}
