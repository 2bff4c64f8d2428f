/*
 * The Alexa library's jobs 6-8 of issue 6, run through the classes as the program joins them: the
 * AudioPlayer state validator, file logging from AlexaSetup.setupLogging, and the layout bindings
 * with the data-binding mapper.
 */
package alexa.services

import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import de.torvatec.connected.lib.alexa_in_car.DataBinderMapperImpl
import de.torvatec.connected.lib.alexa_in_car.databinding.ExoListDividerBinding
import de.torvatec.connected.lib.alexa_in_car.databinding.ExoPlaybackControlViewBinding
import de.torvatec.connected.lib.alexa_in_car.databinding.ExoPlayerControlViewBinding
import de.torvatec.connected.lib.alexa_in_car.databinding.ExoPlayerViewBinding
import de.torvatec.connected.lib.alexa_in_car.databinding.ExoSimplePlayerViewBinding
import de.torvatec.connected.lib.alexa_in_car.databinding.ExoTrackSelectionDialogBinding
import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.alexa_in_car.events.AudioPlayerEvent
import de.torvatec.connected.lib.alexa_in_car.events.AudioPlayerEvent.*
import de.torvatec.connected.lib.alexa_in_car.events.validation.AudioPlayerStateValidator
import de.torvatec.connected.lib.alexa_in_car.events.validation.IAudioPlayerStateValidator
import de.torvatec.connected.lib.alexa_in_car.events.validation.IAudioPlayerStateValidator.ValidationError
import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.logging.LogConfigurator
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.setup.AlexaSetup
import de.torvatec.connected.lib.util.ITimeProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Drives AudioPlayerStateValidator with directives and events on a clock the test owns, and
 * collects every error it reports. The file then checks the file logging set up by
 * AlexaSetup.setupLogging, the generated layout bindings and DataBinderMapperImpl. The validator's
 * time comes only from now, which event() advances before each event, so timing rules are tested
 * without waiting. Each validator test asserts the whole error list, so an extra or a missing
 * report fails it.
 */
@RunWith(RobolectricTestRunner::class)
class BindingsAndValidationTest {
    private val context = RuntimeEnvironment.getApplication()

    // 6. State validation

    private var now = 1_000_000L
    /**
     * Filled by the validator's callback in report order.
     */
    private val errors = mutableListOf<ValidationError>()
    /**
     * The time provider reads the test's now, so the validator sees only the fake clock.
     */
    private val validator = AudioPlayerStateValidator(object : ITimeProvider {
        override fun currentTimeMillis() = now
    }).apply {
        validatorCallback = object : IAudioPlayerStateValidator.ValidatorCallback {
            override fun onValidationError(validationError: ValidationError, errorMessage: String) {
                errors += validationError
            }
        }
    }

    /**
     * Builds a PLAY directive whose item id is "id-<token>"; offset, previous token, delay and
     * interval go into the AudioItem in that order, and metadata with the media length is added
     * only when a length is given.
     */
    private fun play(token: String, behavior: DirectiveBehavior, previous: String? = null, offset: Long = 0, delay: Long? = null,
                     interval: Long? = null, length: Long? = null) =
        validator.onDirective(AvsAudioPlayerDirective(DirectiveName.PLAY, behavior,
            audioItem = AudioItem("id-$token", "url", token, offset, previous, delay, interval),
            audioMetadata = length?.let { AudioMetadata("id-$token", mediaLengthInMillis = it) }))

    /**
     * Advances the fake clock first and passes the new time with the event, so after is the time
     * since the previous event.
     */
    private fun event(event: AudioPlayerEvent, token: String?, offset: Long?, after: Long = 0) {
        now += after
        validator.onEvent(AudioPlayerEventRequest(event, token, offset = offset), now)
    }

    @Test
    fun validatorStaysSilentOnACorrectSequence() {
        // A delay of 10 s and an interval of 30 s call for reports at offsets 10,000, 30,000,
        // 60,000 and 90,000 within the 95,000 ms track.
        play("a", DirectiveBehavior.REPLACE_ALL, delay = 10_000, interval = 30_000, length = 95_000)
        event(PLAYBACK_STARTED, "a", 0, after = 500)
        event(PROGRESS_REPORT_DELAY_ELAPSED, "a", 10_000, after = 10_000)
        event(PROGRESS_REPORT_INTERVAL_ELAPSED, "a", 30_000, after = 20_000)
        // Clock and offset agree up to here, 40,000 ms after the start.
        event(PLAYBACK_STUTTER_STARTED, "a", 40_000, after = 10_000)
        // The offset stays at 40,000 through the 2 s stutter, so from now on it trails the clock
        // by 2,000 ms: the next report comes 62,000 ms after the start at offset 60,000.
        event(PLAYBACK_STUTTER_FINISHED, "a", 40_000, after = 2_000)
        event(PROGRESS_REPORT_INTERVAL_ELAPSED, "a", 60_000, after = 20_000)
        event(PLAYBACK_NEARLY_FINISHED, "a", 80_000, after = 20_000)
        play("b", DirectiveBehavior.ENQUEUE, previous = "") // an empty previous token counts as none
        event(PROGRESS_REPORT_INTERVAL_ELAPSED, "a", 90_000, after = 10_000)
        // Finishes at the media length of 95,000.
        event(PLAYBACK_FINISHED, "a", 95_000, after = 5_000)
        event(PLAYBACK_STARTED, "b", 0)
        event(PLAYBACK_PAUSED, "b", 5_000, after = 5_000)
        // The offset stays at 5,000 across the 60 s pause.
        event(PLAYBACK_RESUMED, "b", 5_000, after = 60_000)
        // The clear directive comes before the stop, so the stop and the queue-cleared event with
        // no token or offset are expected.
        validator.onDirective(AvsAudioPlayerDirective(DirectiveName.CLEAR_QUEUE, DirectiveBehavior.CLEAR_ALL))
        event(PLAYBACK_STOPPED, "b", 6_000, after = 1_000)
        event(PLAYBACK_QUEUE_CLEARED, null, null)
        assertEquals(emptyList<ValidationError>(), errors)
    }

    @Test
    fun validatorReportsEachDeviation() {
        // Clears the collected errors, runs one step and requires exactly the listed errors in
        // that order.
        fun expect(vararg reported: ValidationError, step: () -> Unit) {
            errors.clear()
            step()
            assertEquals(reported.toList(), errors)
        }
        // Directives: a PLAY without an item; an expected PlaybackStarted that never came.
        expect(ValidationError.BAD_DIRECTIVE_RECEIVED) {
            // The PLAY carries no audioItem.
            validator.onDirective(AvsAudioPlayerDirective(DirectiveName.PLAY, DirectiveBehavior.ENQUEUE))
        }
        expect(ValidationError.EVENT_MISSING) {
            // Starts a at 7,000 ms; then 20,001 ms pass with no PlaybackStarted before the STOP
            // arrives.
            play("a", DirectiveBehavior.REPLACE_ALL, offset = 7_000)
            now += 20_001
            validator.onDirective(AvsAudioPlayerDirective(DirectiveName.STOP))
        }
        // Events: started off the directive's offset; resumed off the paused offset; another token; going back;
        // a stop no directive asked for; a pause while stopped; an ENQUEUE after the wrong token.
        expect(ValidationError.WRONG_EVENT_OFFSET) { event(PLAYBACK_STARTED, "a", 0) }
        expect(ValidationError.WRONG_EVENT_OFFSET) {
            // 7,000 plus 2,000 ms of play gives 9,000, so the pause passes; only the resume, which
            // should repeat 9,000, is reported.
            event(PLAYBACK_PAUSED, "a", 9_000, after = 2_000)
            event(PLAYBACK_RESUMED, "a", 9_500, after = 1_000)
        }
        expect(ValidationError.WRONG_EVENT_TOKEN) {
            // An ENQUEUE leaves a as the playing item.
            play("b", DirectiveBehavior.ENQUEUE)
            event(PROGRESS_REPORT_INTERVAL_ELAPSED, "b", 10_000, after = 500)
        }
        // The report for b goes back from 10,000 to 5,000.
        expect(ValidationError.WRONG_EVENT_OFFSET) { event(PROGRESS_REPORT_INTERVAL_ELAPSED, "b", 5_000, after = 500) }
        // No STOP or clear directive came first, unlike the correct sequence.
        expect(ValidationError.UNEXPECTED_EVENT) { event(PLAYBACK_STOPPED, "b", 5_000, after = 500) }
        expect(ValidationError.UNEXPECTED_EVENT) { event(PLAYBACK_PAUSED, "b", 5_000) }
        // Unlike the empty previous token in the correct sequence, "x" is reported.
        expect(ValidationError.PREVIOUS_TOKEN_MISMATCH) { play("c", DirectiveBehavior.ENQUEUE, previous = "x") }
        // At the end of a track: the report at 10 s is missing, NearlyFinished came twice, the first too early.
        expect(ValidationError.EVENT_MISSING, ValidationError.UNEXPECTED_EVENT, ValidationError.WRONG_EVENT_OFFSET) {
            play("e", DirectiveBehavior.REPLACE_ALL, interval = 10_000, length = 30_000)
            // REPLACE_ALL makes this stop of b expected, so it adds no error.
            event(PLAYBACK_STOPPED, "b", 5_000)
            event(PLAYBACK_STARTED, "e", 0)
            // The expected order puts the WRONG_EVENT_OFFSET for this early event after the other
            // two errors, although this event comes first.
            event(PLAYBACK_NEARLY_FINISHED, "e", 4_000, after = 4_000)
            // Offset 20,000 arrives without the report due at 10,000.
            event(PROGRESS_REPORT_INTERVAL_ELAPSED, "e", 20_000, after = 16_000)
            event(PLAYBACK_NEARLY_FINISHED, "e", 26_000, after = 6_000)
            event(PLAYBACK_FINISHED, "e", 30_000, after = 4_000)
        }
        // A report interval that is not positive is reported with its PLAY, and the track still ends.
        expect(ValidationError.BAD_DIRECTIVE_RECEIVED) {
            // The zero interval is reported once; the events that follow raise nothing.
            play("f", DirectiveBehavior.REPLACE_ALL, interval = 0, length = 5_000)
            event(PLAYBACK_STARTED, "f", 0)
            event(PLAYBACK_NEARLY_FINISHED, "f", 1_000, after = 1_000)
            event(PLAYBACK_FINISHED, "f", 5_000, after = 4_000)
        }
    }

    // 7. File logging

    @Test
    fun setupLoggingWritesTheAlexaLoggerToItsFileOnceUntilReset() {
        // The file that the logging setup writes to, under external storage and the package name.
        val log = File(Environment.getExternalStorageDirectory(), "connected_app/${context.packageName}/AlexaInCar/log.txt")
        try {
            AlexaSetup.setupLogging(context)
            // A second setup before any reset must not duplicate lines.
            AlexaSetup.setupLogging(context)
            Loggers.getAlexaLogger().info("first line")
            // A logger other than the library's must not reach the file.
            org.slf4j.LoggerFactory.getLogger("Other").info("not for this file")
            LogConfigurator.resetLogger()
            // Written after the reset, so it must not appear in the file.
            Loggers.getAlexaLogger().info("after the reset")
            AlexaSetup.setupLogging(context)
            // A debug line written after setting up again, so debug level must reach the file.
            Loggers.getAlexaLogger().debug("second line")
            val lines = log.readLines()
            // Only the first and last library lines are in the file.
            assertEquals(2, lines.size)
            // The level is padded to five characters inside brackets, followed by the thread name
            // in brackets.
            assertTrue(lines[0], lines[0].endsWith("[INFO ][${Thread.currentThread().name}]: first line"))
            assertTrue(lines[1], lines[1].endsWith("]: second line"))
        } finally {
            // Resets even on failure, so file logging does not carry into other tests.
            LogConfigurator.resetLogger()
        }
    }

    // 8. Layout bindings

    @Test
    fun bindingsInflateTheirLayoutsAndFindTheirViews() {
        val inflater = LayoutInflater.from(context)
        // Direct children of a view group, in layout order.
        fun children(group: View) = (group as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
        val parent = FrameLayout(context)
        // With attach true, the binding's root becomes the parent's only child.
        assertEquals(listOf(ExoListDividerBinding.inflate(inflater, parent, true).root), children(parent))
        val control = ExoPlaybackControlViewBinding.inflate(inflater)
        // The control view's root holds exactly these eleven views, in this order.
        assertEquals(control.run {
            listOf(exoPrev, exoRew, exoShuffle, exoRepeatToggle, exoPlay, exoPause, exoFfwd, exoNext, exoPosition, exoProgress, exoDuration)
        }, children(control.root))
        val frame = FrameLayout(context)
        // Both bindings report the parent passed in as their root, so their views are placed
        // directly into frame.
        assertEquals(listOf(frame, frame),
            listOf(ExoPlayerControlViewBinding.inflate(inflater, frame).root, ExoPlayerViewBinding.inflate(inflater, frame).root))
        val simple = ExoSimplePlayerViewBinding.inflate(inflater, FrameLayout(context))
        assertEquals(simple.run { listOf(exoContentFrame, exoControllerPlaceholder, exoOverlay) }, children(simple.root))
        // The content frame holds its own five children.
        assertEquals(simple.run { listOf(exoShutter, exoArtwork, exoSubtitles, exoBuffering, exoErrorMessage) }, children(simple.exoContentFrame))
        val dialog = ExoTrackSelectionDialogBinding.inflate(inflater)
        assertEquals(listOf(dialog.exoTrackSelectionView), children(dialog.root))

        val missing = "Missing required view with ID: ${context.packageName}:id/"
        // Runs a bind and returns the message of the NullPointerException it throws, or null if it
        // binds.
        fun bindingError(bind: () -> Any) = try { bind(); null } catch (e: NullPointerException) { e.message }
        // An empty layout reports exo_duration, though exo_prev comes first in the layout, so bind
        // names the first id in its own lookup order.
        assertEquals(missing + "exo_duration", bindingError { ExoPlaybackControlViewBinding.bind(LinearLayout(context)) })
        (simple.root as ViewGroup).removeView(simple.exoOverlay)
        // Removing one view from an otherwise complete layout makes bind name that view.
        assertEquals(missing + "exo_overlay", bindingError { ExoSimplePlayerViewBinding.bind(simple.root) })
        assertEquals(missing + "exo_track_selection_view", bindingError { ExoTrackSelectionDialogBinding.bind(ScrollView(context)) })
    }

    @Test
    fun dataBinderMapperAnswersFromItsTables() {
        val mapper = DataBinderMapperImpl()
        // Both the known layout tag and null give 0.
        assertEquals(listOf(0, 0), listOf(mapper.getLayoutId("layout/exo_list_divider_0"), mapper.getLayoutId(null)))
        // BR id 0 is named "_all"; id 1 has no name.
        assertEquals(listOf("_all", null), listOf(mapper.convertBrIdToString(0), mapper.convertBrIdToString(1)))
        // A plain View without a binding tag gets no binder.
        assertNull(mapper.getDataBinder(null, View(context), de.torvatec.connected.lib.alexa_in_car.R.layout.exo_list_divider))
        assertNull(mapper.getDataBinder(null, arrayOf<View>(), 0))
        // The only dependency is the mapper of the base adapters library.
        assertEquals(listOf(androidx.databinding.library.baseAdapters.DataBinderMapperImpl::class.java),
            mapper.collectDependencies().map { it.javaClass })
    }
}
