/*
 * Tests the TTS plugin's JS-facing calls for init, speak, stop and deInit, using Robolectric's
 * shadow TextToSpeech. Before each test, the host starts and the default locale is marked
 * available. The engine's start-up is then finished by hand through engineInitialises, and each JS
 * callback is checked through assertResult for its code, status and message. After each test,
 * deInit runs and the main looper is drained, so the next test begins with no engine.
 */
package uts.sdk.modules.snplugin_tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import uts.sdk.modules.host.JsCallback
import uts.sdk.modules.host.TestHost

@RunWith(RobolectricTestRunner::class)
class TtsTest {
    @Before
    fun start() {
        TestHost.start()
        // Init needs the default language to be available; once ShadowTextToSpeech.reset() clears
        // this, init fails with "Default language is not supported".
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
    }

    @After
    fun release() {
        deInitTextToSpeechByJs(JsCallback().callback)
        // Drains the main looper so that shutdown work queued by deInit runs before the next test
        // starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the shadow of the most recently built engine, so after a reset or a new init it points
     * at the newest one.
     */
    private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /** The engine reports the end of its start-up. */
    private fun engineInitialises(status: Int) {
        // Idling first runs main-looper work queued by the call under test, so the listener
        // invoked belongs to the engine that call created.
        shadowOf(Looper.getMainLooper()).idle()
        engine().onInitListener.onInit(status)
    }

    private fun assertResult(callback: JsCallback, code: Int, status: String, msg: String) {
        // await must report a call before last() is read; otherwise the assertion fails here
        // instead of with a cast error.
        assertTrue(callback.await())
        val result = callback.last() as TTSResult
        assertEquals(code, result.code)
        assertEquals(status, result.status)
        assertEquals(msg, result.msg)
    }

    private fun initialised() {
        val init = JsCallback()
        initTTSByJs(init.callback)
        engineInitialises(TextToSpeech.SUCCESS)
        assertResult(init, 200, "succ", "TTS ready")
    }

    @Test
    fun initReportsReady() {
        initialised()
    }

    @Test
    fun speakReportsCompletionOfTheSpokenText() {
        initialised()
        val speak = JsCallback()
        speakByJs("你好，世界", speak.callback)
        assertResult(speak, 200, "succ", "Speech completed")
        assertEquals("你好，世界", engine().lastSpokenText)
    }

    @Test
    fun stopWhileSpeakingStopsThePendingSpeak() {
        initialised()
        val speak = JsCallback()
        speakByJs("a long text", speak.callback)
        val looper = shadowOf(Looper.getMainLooper())
        // Runs one task at a time and stops as soon as the text reaches the engine, so stop
        // arrives while the speak is still pending and not after it has been reported complete.
        while (engine().lastSpokenText == null) looper.runOneTask()

        val stop = JsCallback()
        stopByJs(stop.callback)
        assertResult(stop, 200, "succ", "Speech stopped")
        assertResult(speak, 500, "fail", "Speech stopped")
        // The speak callback fires exactly once, with the stop failure as its only result.
        assertEquals(1, speak.calls.size)
    }

    @Test
    fun deInitShutsTheEngineDown() {
        initialised()
        val deInit = JsCallback()
        deInitTextToSpeechByJs(deInit.callback)
        assertResult(deInit, 200, "succ", "TTS shut down")
        assertTrue(engine().isShutdown)

        val stop = JsCallback()
        stopByJs(stop.callback)
        // Once the engine is shut down, stop still reports success, with a not-running message.
        assertResult(stop, 200, "succ", "TTS is not running")
    }

    @Test
    fun emptyTextFailsAndSpeakBeforeInitInitialisesFirst() {
        val empty = JsCallback()
        // Whitespace-only text counts as empty and fails at once, before any engine exists.
        speakByJs("  ", empty.callback)
        assertResult(empty, 500, "fail", "Text must not be empty")

        val speak = JsCallback()
        // A speak before init starts the engine itself and completes only after the engine reports
        // success.
        speakByJs("first words", speak.callback)
        engineInitialises(TextToSpeech.SUCCESS)
        assertResult(speak, 200, "succ", "Speech completed")
    }

    @Test
    fun aFailedEngineOrAMissingLanguageFailsInitAndTheQueuedSpeak() {
        val init = JsCallback()
        val speak = JsCallback()
        initTTSByJs(init.callback)
        speakByJs("hello", speak.callback)
        // TextToSpeech.ERROR is -1, so both the init and the queued speak fail with that status in
        // the message.
        engineInitialises(TextToSpeech.ERROR)
        assertResult(init, 500, "fail", "TTS initialization failed: -1")
        assertResult(speak, 500, "fail", "TTS initialization failed: -1")

        // Clears the language availability added in start, so the next successful start-up fails
        // on the language check.
        ShadowTextToSpeech.reset()
        val noLanguage = JsCallback()
        initTTSByJs(noLanguage.callback)
        engineInitialises(TextToSpeech.SUCCESS)
        assertResult(noLanguage, 500, "fail", "Default language is not supported")
    }

    @Test
    fun deInitFailsWhatIsStillWaitingForTheEngine() {
        val init = JsCallback()
        initTTSByJs(init.callback)
        // The engine gets built but never reports start-up, so the init is still waiting when
        // deInit fails it.
        shadowOf(Looper.getMainLooper()).idle()
        deInitTextToSpeechByJs(JsCallback().callback)
        assertResult(init, 500, "fail", "TTS shut down")
    }
}
