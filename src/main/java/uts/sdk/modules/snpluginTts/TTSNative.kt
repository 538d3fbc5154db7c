/*
 * Wraps the Android TextToSpeech engine as one shared instance that creates the engine lazily and
 * reports every result as a (success, message) pair. Each public entry point posts its work to the
 * main looper, so the engine reference, the ready and initializing flags and the list of waiting
 * initializers are only touched on the main thread. A speak call first waits for initialization,
 * then maps a fresh utterance id to its callback. That callback is answered once: by the progress
 * listener, by stop or by shutdown, whichever removes the map entry first.
 */
package uts.sdk.modules.snpluginTts

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import io.dcloud.uts.UTSAndroid
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object TTSNative {
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Utterance id to pending speak callback; a concurrent map because the progress listener
     * removes entries from the engine's thread while stop and shutdown remove them on the main
     * thread.
     */
    private val utteranceCallbacks = ConcurrentHashMap<String, (Boolean, String) -> Unit>()
    /**
     * Callers waiting on an initialization that is still pending; a plain list is enough because
     * only main-thread code touches it.
     */
    private val initCallbacks = mutableListOf<(Boolean, String) -> Unit>()
    private var textToSpeech: TextToSpeech? = null
    private var isReady = false
    /**
     * Set while the engine's init listener has not yet run, so that a second caller queues instead
     * of creating a second engine.
     */
    private var isInitializing = false

    @JvmStatic
    fun init(callback: (Boolean, String) -> Unit) {
        // Returns at once; the callback runs later on the main thread.
        mainHandler.post {
            ensureInitialized(callback)
        }
    }

    @JvmStatic
    fun speak(text: String, callback: (Boolean, String) -> Unit) {
        mainHandler.post {
            // Checked before initializing, so blank text such as "   " fails without creating the
            // engine.
            if (text.isBlank()) {
                callback(false, "Text must not be empty")
                return@post
            }
            ensureInitialized { success, message ->
                if (!success) {
                    callback(false, message)
                    return@ensureInitialized
                }
                speakReady(text, callback)
            }
        }
    }

    @JvmStatic
    fun stop(callback: (Boolean, String) -> Unit) {
        mainHandler.post {
            val engine = textToSpeech
            // Stopping an engine that never became ready counts as success, since there is nothing
            // to stop.
            if (engine == null || !isReady) {
                callback(true, "TTS is not running")
                return@post
            }
            if (engine.stop() == TextToSpeech.SUCCESS) {
                // The map entries are removed here, so an onStop the engine may send afterwards
                // for the same utterances finds no callback and delivers nothing twice.
                completeAllUtterances(false, "Speech stopped")
                callback(true, "Speech stopped")
            } else {
                callback(false, "Failed to stop speech")
            }
        }
    }

    @JvmStatic
    fun shutdown(callback: (Boolean, String) -> Unit) {
        mainHandler.post {
            // Every outstanding speak and init callback is failed after the engine is released, so
            // no caller is left waiting.
            textToSpeech?.stop()
            textToSpeech?.shutdown()
            textToSpeech = null
            isReady = false
            isInitializing = false
            completeAllUtterances(false, "TTS shut down")
            completeInitialization(false, "TTS shut down")
            callback(true, "TTS shut down")
        }
    }

    /**
     * On the ready path the callback is called synchronously; otherwise it is queued and answered
     * by completeInitialization.
     */
    private fun ensureInitialized(callback: (Boolean, String) -> Unit) {
        if (isReady && textToSpeech != null) {
            callback(true, "TTS ready")
            return
        }
        initCallbacks.add(callback)
        if (isInitializing) {
            return
        }
        val activity = UTSAndroid.getUniActivity()
        val context = activity?.applicationContext
        // Fails every queued waiter, including this caller, because no engine can be created
        // without a context.
        if (context == null) {
            completeInitialization(false, "Android activity is unavailable")
            return
        }
        isInitializing = true
        try {
            // The constructor returns before the engine is ready; its status arrives later in the
            // listener, which re-posts to the main thread so the shared state is only changed
            // there.
            textToSpeech = TextToSpeech(context) { status ->
                mainHandler.post {
                    val engine = textToSpeech
                    // The engine is also null here when shutdown ran before the init listener
                    // fired.
                    if (status != TextToSpeech.SUCCESS || engine == null) {
                        engine?.shutdown()
                        textToSpeech = null
                        isReady = false
                        isInitializing = false
                        completeInitialization(false, "TTS initialization failed: $status")
                        return@post
                    }
                    engine.setOnUtteranceProgressListener(createProgressListener())
                    // Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED reject the default locale;
                    // other results, such as a country or variant mismatch, are accepted.
                    val languageStatus = engine.setLanguage(Locale.getDefault())
                    if (languageStatus == TextToSpeech.LANG_MISSING_DATA || languageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                        engine.shutdown()
                        textToSpeech = null
                        isReady = false
                        isInitializing = false
                        completeInitialization(false, "Default language is not supported")
                        return@post
                    }
                    isReady = true
                    isInitializing = false
                    completeInitialization(true, "TTS ready")
                }
            }
        } catch (error: Throwable) {
            textToSpeech = null
            isReady = false
            isInitializing = false
            completeInitialization(false, error.message ?: "TTS initialization failed")
        }
    }

    private fun speakReady(text: String, callback: (Boolean, String) -> Unit) {
        val engine = textToSpeech
        if (engine == null || !isReady) {
            callback(false, "TTS is not ready")
            return
        }
        // A new random id per call keeps callbacks of different speak calls from colliding in the
        // map.
        val utteranceId = UUID.randomUUID().toString()
        // Registered before speak so that an early onDone from the engine thread already finds the
        // callback.
        utteranceCallbacks[utteranceId] = callback
        // QUEUE_FLUSH drops whatever is playing or queued; the listener may report the dropped
        // utterance through onStop, which fails its callback with "Speech stopped".
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) != TextToSpeech.SUCCESS) {
            utteranceCallbacks.remove(utteranceId)
            callback(false, "Failed to start speech")
        }
    }

    private fun createProgressListener(): UtteranceProgressListener {
        return object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
            }

            override fun onDone(utteranceId: String) {
                completeUtterance(utteranceId, true, "Speech completed")
            }

            override fun onStop(utteranceId: String, interrupted: Boolean) {
                completeUtterance(utteranceId, false, "Speech stopped")
            }

            /**
             * Still overridden because this single-argument onError is abstract in
             * UtteranceProgressListener.
             */
            @Deprecated("Deprecated in Android")
            override fun onError(utteranceId: String) {
                completeUtterance(utteranceId, false, "Speech failed")
            }

            override fun onError(utteranceId: String, errorCode: Int) {
                completeUtterance(utteranceId, false, "Speech failed: $errorCode")
            }
        }
    }

    private fun completeUtterance(utteranceId: String, success: Boolean, message: String) {
        // remove() returns null when stop or shutdown already took this entry, which keeps
        // delivery to at most one.
        val callback = utteranceCallbacks.remove(utteranceId) ?: return
        mainHandler.post {
            callback(success, message)
        }
    }

    private fun completeAllUtterances(success: Boolean, message: String) {
        // Each entry is taken with remove(), as completeUtterance does, so an utterance that the
        // engine thread completes meanwhile is posted by only one of the two.
        val callbacks = utteranceCallbacks.keys.mapNotNull { utteranceCallbacks.remove(it) }
        callbacks.forEach { callback ->
            mainHandler.post {
                callback(success, message)
            }
        }
    }

    private fun completeInitialization(success: Boolean, message: String) {
        // The list is copied and cleared before any waiter runs, so a waiter that starts
        // initialization again begins a fresh round.
        val callbacks = initCallbacks.toList()
        initCallbacks.clear()
        callbacks.forEach { callback ->
            mainHandler.post {
                callback(success, message)
            }
        }
    }
}
