/*
 * Runs a foreground service that keeps the microphone listening for a wake phrase. On a hit it
 * sends an in-package broadcast, brings MainActivity forward and vibrates briefly. The platform
 * SpeechRecognizer is the primary path: each recognition session ends in a callback that schedules
 * the next one on a main-thread handler, so listening continues as a chain of short sessions. If
 * the recognizer is unavailable at startup or reports a hard error, the service switches to a
 * volume detector that reads AudioRecord on its own thread. The isListening flag gates both paths,
 * and start and stop come either from bound clients or from the notification buttons through a
 * non-exported receiver.
 */
package com.valteza.voiceagent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.Locale

class WakeWordService : Service() {

    companion object {
        private const val TAG = "CBVoiceWakeWord"
        private const val CHANNEL_ID = "wake_word_channel"
        private const val NOTIFICATION_ID = 2001

        const val ACTION_WAKE_WORD_DETECTED = "com.valteza.voiceagent.WAKE_WORD_DETECTED"
        const val ACTION_START_WAKE_WORD = "com.valteza.voiceagent.START_WAKE_WORD"
        const val ACTION_STOP_WAKE_WORD = "com.valteza.voiceagent.STOP_WAKE_WORD"
    }

    private var speechRecognizer: SpeechRecognizer? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Shared by the restart task and the VAD loop; once it is false, a queued restart does nothing
     * and the VAD loop exits at its next check.
     */
    private var isListening = false
    /**
     * Once set, this is never cleared in this class, so every later startListening call goes
     * straight to the VAD path.
     */
    private var useVadFallback = false

    // 降级方案：简单的 VAD 音量检测
    private var vadThread: Thread? = null

    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Checked by the restart task and by startSpeechRecognition, so setting it false ends the
     * recognizer chain even when a restart is already queued.
     */
    private var isRecognizerAvailable = true  // 识别器是否可用

    // 重启处理器
    private var restartHandler: Handler? = null
    /**
     * Holds the one pending restart so that scheduleRestart and onDestroy can cancel it.
     */
    private var restartRunnable: Runnable? = null

    private val binder = LocalBinder()

    /**
     * Built on first use and then reused, so later updates change only the content text.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Gives a client bound in the same process direct access to startListening, stopListening and
     * isListening.
     */
    inner class LocalBinder : Binder() {
        fun getService(): WakeWordService = this@WakeWordService
    }

    /**
     * Order matters here: the foreground notification goes up first, the receiver and handler
     * exist before any restart can be scheduled, and the recognizer-or-VAD choice is fixed before
     * startListening reads it.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "唤醒服务创建")

        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification("语音唤醒就绪"))

        // 注册广播接收器
        val filter = IntentFilter().apply {
            addAction(ACTION_START_WAKE_WORD)
            addAction(ACTION_STOP_WAKE_WORD)
        }
        // The notification buttons reach this receiver through package-scoped intents, so it does
        // not need to be exported.
        registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED)

        // 获取唤醒锁（保持后台运行）
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CBVoice:WakeWordWakeLock")
        // The lock lapses on its own after the timeout; onDestroy releases it only if it is still
        // held.
        wakeLock?.acquire(30 * 60 * 1000L) // 30分钟超时

        // 初始化 Handler（用于语音识别的定时重启）
        restartHandler = Handler(Looper.getMainLooper())

        // 初始化语音识别（先检查是否可用）
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            // If creating the recognizer throws, initSpeechRecognizer sets useVadFallback itself,
            // and startListening then follows that flag.
            initSpeechRecognizer()
        } else {
            Log.w(TAG, "SpeechRecognizer 不可用，使用 VAD 降级方案")
            useVadFallback = true
        }

        startListening()
    }

    /**
     * Creates the recognizer and wires its callbacks. Every callback that ends a session either
     * schedules the next session or switches to VAD, and that is what keeps listening continuous.
     */
    private fun initSpeechRecognizer() {
        try {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
            speechRecognizer?.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {
                    Log.d(TAG, "SpeechRecognizer 就绪")
                }
                override fun onBeginningOfSpeech() {
                    Log.d(TAG, "检测到语音开始")
                }
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                // If onResults or onError also arrive for this session, their scheduleRestart call
                // replaces this one, because only one restart is kept pending.
                override fun onEndOfSpeech() {
                    Log.d(TAG, "语音结束")
                    // 重新开始监听
                    scheduleRestart()
                }
                // Sorts errors into three cases: no-match and speech timeout retry after 500 ms, a
                // busy recognizer retries after 2000 ms, and any other code, such as
                // ERROR_NETWORK, marks the recognizer unusable and starts VAD.
                override fun onError(error: Int) {
                    val errorMsg = when (error) {
                        SpeechRecognizer.ERROR_AUDIO -> "音频错误"
                        SpeechRecognizer.ERROR_CLIENT -> "客户端错误"
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "权限不足"
                        SpeechRecognizer.ERROR_NETWORK -> "网络错误"
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络超时"
                        SpeechRecognizer.ERROR_NO_MATCH -> "无匹配"
                        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "识别器繁忙"
                        SpeechRecognizer.ERROR_SERVER -> "服务器错误"
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "语音超时"
                        else -> "未知错误($error)"
                    }
                    Log.w(TAG, "SpeechRecognizer 错误: $errorMsg")
                    // NO_MATCH(7) 和 SPEECH_TIMEOUT(6) 是正常的，延迟重启
                    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        scheduleRestart()
                    } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        // 识别器繁忙，延长重启
                        scheduleRestart(2000)
                    } else {
                        // 其他错误，识别器不可用，降级到 VAD
                        Log.w(TAG, "SpeechRecognizer 不可用，降级到 VAD")
                        // Clearing this turns any restart that is already queued into a no-op, so
                        // the recognizer chain stops before VAD takes over.
                        isRecognizerAvailable = false
                        useVadFallback = true
                        startVadFallback()
                    }
                }
                // Only the top candidate is checked. It is lowercased so that Latin wake words
                // match regardless of case, and a restart is scheduled whether or not it matched.
                override fun onResults(results: Bundle?) {
                    val words = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (!words.isNullOrEmpty()) {
                        val text = words[0].lowercase(Locale.getDefault())
                        Log.i(TAG, "识别结果: $text")
                        if (containsWakeWord(text)) {
                            Log.i(TAG, "🔊 热词唤醒! 识别到: $text")
                            onWakeWordDetected()
                        }
                    }
                    scheduleRestart()
                }
                // A match in partial text fires at once instead of waiting for the final result.
                // The session is then cancelled so its final result cannot trigger a second
                // detection, and the next session starts after 3000 ms.
                override fun onPartialResults(partialResults: Bundle?) {
                    val words = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (!words.isNullOrEmpty()) {
                        val text = words[0].lowercase(Locale.getDefault())
                        if (containsWakeWord(text)) {
                            Log.i(TAG, "🔊 部分识别热词唤醒: $text")
                            onWakeWordDetected()
                            speechRecognizer?.cancel()
                            scheduleRestart(3000)
                        }
                    }
                }
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            isRecognizerAvailable = true
            Log.i(TAG, "SpeechRecognizer 初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "SpeechRecognizer 初始化失败", e)
            isRecognizerAvailable = false
            useVadFallback = true
        }
    }

    /**
     * Runs a plain substring test against each pattern, so a match anywhere in the text counts:
     * "hey codebuddy open" matches through "codebuddy". Callers pass lowercased text, and every
     * Latin pattern is lowercase.
     */
    private fun containsWakeWord(text: String): Boolean {
        // 支持更多热词变体
        val patterns = listOf(
            "codebuddy", "code buddy",
            "扣的巴迪", "code 巴迪", "开始对话", "开始语音",
            "语音对话", "嘿", "hi code", "hey code",
            "hello code", "你好扣的", "cb", "c b",
            "科德巴蒂", "code巴迪"
        )
        return patterns.any { text.contains(it) }
    }

    /**
     * Defaults to 500 ms. Removing the previous runnable first keeps at most one restart pending,
     * so overlapping callbacks collapse into a single session start. The task rechecks both flags
     * when it runs, because stopListening or a switch to VAD may have happened in the meantime.
     */
    private fun scheduleRestart(delayMs: Long = 500) {
        restartRunnable?.let { restartHandler?.removeCallbacks(it) }
        val task = Runnable {
            if (isListening && isRecognizerAvailable) {
                startSpeechRecognition()
            }
        }
        restartRunnable = task
        restartHandler?.postDelayed(task, delayMs)
    }

    /**
     * Requests free-form zh-CN recognition with partial results on and up to 3 candidates. The
     * silence extras, in milliseconds, shape when a session ends, and the listener callbacks then
     * schedule the next start. If starting throws, it retries after 3000 ms.
     */
    private fun startSpeechRecognition() {
        if (!isRecognizerAvailable || speechRecognizer == null) return
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1500)
                putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 500)
            }
            speechRecognizer?.startListening(intent)
        } catch (e: Exception) {
            Log.e(TAG, "启动语音识别失败", e)
            scheduleRestart(3000)
        }
    }

    private fun startVadFallback() {
        // Returning early while a VAD thread is alive means repeated errors or start calls do not
        // open a second recorder.
        if (vadThread?.isAlive == true) return

        val sampleRate = 16000
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        try {
            // The recorder's buffer is twice the minimum size, while each read asks for bufferSize
            // samples into a short array of that length.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2
            )

            // A recorder that failed to initialise is released here, and the method returns
            // without starting a thread, so no detector runs.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord 初始化失败")
                audioRecord?.release()
                audioRecord = null
                return
            }

            audioRecord?.startRecording()

            // Computes the RMS of each block read and keeps a count: each block above 500 adds
            // one, and each quieter block subtracts one, never going below zero. For example,
            // loud, loud, quiet leaves the count at 1. Reaching 8 triggers a detection, resets the
            // count and sleeps 3000 ms so that one utterance fires once.
            vadThread = Thread {
                val buffer = ShortArray(bufferSize)
                var consecutiveSpeech = 0

                // stopListening interrupts this thread, but an interrupt that lands during the
                // sleep is swallowed by the catch, so exiting then depends on isListening already
                // being false.
                while (isListening && !Thread.interrupted()) {
                    val read = audioRecord?.read(buffer, 0, bufferSize) ?: -1
                    if (read > 0) {
                        // 计算 RMS
                        var sum = 0.0
                        for (i in 0 until read) {
                            sum += buffer[i].toDouble() * buffer[i]
                        }
                        val rms = Math.sqrt(sum / read)

                        if (rms > 500.0) {
                            consecutiveSpeech++
                            // 连续 8 帧超过阈值视为持续语音
                            if (consecutiveSpeech >= 8) {
                                Log.i(TAG, "🔊 VAD 检测到持续语音! RMS=$rms")
                                onWakeWordDetected()
                                consecutiveSpeech = 0
                                try { Thread.sleep(3000) } catch (_: InterruptedException) {}
                            }
                        } else {
                            consecutiveSpeech = maxOf(0, consecutiveSpeech - 1)
                        }
                    }
                }
            }.apply {
                name = "VAD-Thread"
                // As a daemon thread it does not keep the process alive.
                isDaemon = true
                start()
            }

            updateNotification("语音唤醒(VAD模式)")
            Log.i(TAG, "VAD 降级方案已启动")
        } catch (e: Exception) {
            Log.e(TAG, "VAD 初始化失败", e)
        }
    }

    /**
     * Called on the main thread for recognizer hits and on the VAD thread for volume hits. Each
     * call broadcasts, starts MainActivity with the wake extra and vibrates for 100 ms.
     */
    private fun onWakeWordDetected() {
        // 发送广播通知 UI
        val broadcastIntent = Intent(ACTION_WAKE_WORD_DETECTED).apply {
            setPackage(packageName)
        }
        sendBroadcast(broadcastIntent)

        // 启动 MainActivity
        val activityIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP
            // reuses an instance already on top instead of stacking another.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(MainActivity.EXTRA_WAKE_WORD, true)
        }
        startActivity(activityIntent)

        // 短震动反馈
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Does nothing if already listening. It takes the recognizer path unless the fallback flag is
     * set; this notification update runs last, so its text is the one left showing.
     */
    fun startListening() {
        if (isListening) return
        isListening = true
        Log.d(TAG, "开始监听")

        if (isRecognizerAvailable && !useVadFallback) {
            startSpeechRecognition()
        } else if (useVadFallback) {
            startVadFallback()
        }

        updateNotification("正在听「嘿 CodeBuddy」...")
    }

    /**
     * Clears isListening first so that queued restarts and the VAD loop see it, then cancels the
     * recognizer, releases the recorder and interrupts the thread, ignoring any failures. The
     * recognizer object itself is kept for a later startListening and is destroyed only in
     * onDestroy.
     */
    fun stopListening() {
        if (!isListening) return
        isListening = false
        Log.d(TAG, "停止监听")

        try {
            speechRecognizer?.cancel()
            speechRecognizer?.stopListening()
        } catch (_: Exception) {}
        try {
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null
        } catch (_: Exception) {}

        vadThread?.interrupt()
        vadThread = null

        updateNotification("语音唤醒已暂停")
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "语音唤醒",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "后台语音唤醒服务运行中"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * The request codes 0, 1 and 2 keep the three PendingIntents distinct. Pause sends the stop
     * action and resume sends the start action, both handled by commandReceiver.
     */
    private fun buildNotification(text: String): Notification {
        if (notificationBuilder == null) {
            val contentIntent = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val stopIntent = PendingIntent.getBroadcast(
                this, 1,
                Intent(ACTION_STOP_WAKE_WORD).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val restartIntent = PendingIntent.getBroadcast(
                this, 2,
                Intent(ACTION_START_WAKE_WORD).setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("CB语音")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_media_pause, "暂停", stopIntent)
                .addAction(android.R.drawable.ic_media_play, "恢复", restartIntent)
        }
        return notificationBuilder!!
            .setContentText(text)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    /**
     * Handles the start and stop actions from the notification buttons and ignores any other
     * action.
     */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_START_WAKE_WORD -> startListening()
                ACTION_STOP_WAKE_WORD -> stopListening()
            }
        }
    }

    /**
     * stopListening runs first so the loops and restarts see isListening false. The pending
     * restart is then removed before the recognizer is destroyed, so no queued task can touch it.
     * A failed unregister is caught so that super.onDestroy still runs.
     */
    override fun onDestroy() {
        stopListening()
        restartRunnable?.let { restartHandler?.removeCallbacks(it) }
        speechRecognizer?.destroy()
        speechRecognizer = null
        wakeLock?.let { if (it.isHeld) it.release() }
        try { unregisterReceiver(commandReceiver) } catch (_: Exception) {}
        super.onDestroy()
        Log.d(TAG, "唤醒服务销毁")
    }

    fun isListening(): Boolean = isListening
}
