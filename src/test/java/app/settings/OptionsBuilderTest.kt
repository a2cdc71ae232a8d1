/*
 * Tests OptionsBuilder through each of its constructors: the option lists of variant 6, the
 * dispatcher factory built from providers, rebuilding a persisted installation entry, and a
 * snapshot built from strings. Each test checks what build or get returns, including the
 * IllegalStateException messages that name the missing required properties.
 */
package app.settings

import config.Config
import cyou.joiplay.joiplay.options.GameOption
import cyou.joiplay.joiplay.options.Options
import com.google.firebase.installations.local.PersistedInstallation.RegistrationStatus
import defaults.Defaults
import installations.PersistedInstallationEntry
import java.util.concurrent.Executor
import javax.inject.Provider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import scheduling.Dispatcher
import scheduling.Scheduler
import snapshot.OptionsSnapshot

class OptionsBuilderTest {
    @Test
    fun variantSixBuildsEngineListsWhoseDefaultsAreAmongTheirChoices() {
        val builder = OptionsBuilder(6)
        // The six list properties are read together and flattened as GameOption lists, so variant
        // 6 must fill all of them.
        val lists = listOf(builder.creationTime, builder.registrationStatus, builder.authToken, builder.refreshToken, builder.identifier, builder.extra)
        @Suppress("UNCHECKED_CAST")
        val options = lists.flatMap { it as List<GameOption> }
        // The window size, font scale and fast-forward defaults are expected in that order as
        // 640x480, 0.7 and 1, each also found in OptionSetup's lists.
        assertEquals(listOf("640x480", "0.7", "1"), options.filter { it.id in setOf("forcedDim", "fontScale", "fastForwardSpeed") }.map { it.value })
        // Every single-choice option's value must be one of its options, and the assertion message
        // names the option that fails.
        options.filter { it.control == Options.ControlType.SingleChoiceDialog }.forEach { assertTrue(it.id, it.value in it.options!!) }
        val other = OptionsBuilder(5)
        // Variant 5 leaves these properties null.
        assertTrue(listOf(other.creationTime, other.registrationStatus, other.extra, other.version).all { it == null })
    }

    @Test
    fun providerFactoryBuildsANewDispatcherEachTime() {
        val scheduler = object : Scheduler {}
        val executor = Executor { it.run() }
        // The scheduler is passed through Config and the executor through a Provider; the other
        // providers give null.
        val builder = OptionsBuilder(Provider { null }, Provider { null }, Provider { null }, Config(scheduler), Provider { executor }, Provider { null })
        val dispatcher = builder.get() as Dispatcher
        assertSame(scheduler, dispatcher.scheduler)
        assertSame(executor, dispatcher.executor)
        // The logger is expected to be the shared value from Defaults.provider.
        assertSame(Defaults.provider.get(), dispatcher.logger)
        // get builds a new dispatcher on each call and caches none.
        assertTrue(dispatcher !== builder.get())
    }

    @Test
    fun entryBuildsBackAndNamesItsMissingValues() {
        val entry = PersistedInstallationEntry("fid", RegistrationStatus.UNREGISTERED, "auth", "refresh", 3600L, 17L, null)
        val builder = OptionsBuilder(entry)
        builder.setRegistrationStatus(RegistrationStatus.REGISTERED)
        // The status that was set replaces the entry's own in the built entry, and every other
        // field is copied unchanged.
        assertEquals(entry.copy(registrationStatus = RegistrationStatus.REGISTERED), builder.buildEntry())
        // A null status is refused at once with NullPointerException, not later at build time.
        assertThrows(NullPointerException::class.java) { builder.setRegistrationStatus(null) }
        val missing = OptionsBuilder(entry.copy(registrationStatus = null, expiresInSecs = null, tokenCreationEpochInSecs = null))
        val error = assertThrows(IllegalStateException::class.java) { missing.buildEntry() }
        // The message lists every missing required property on one line, separated by spaces, in
        // this order.
        assertEquals("Missing required properties: registrationStatus expiresInSecs tokenCreationEpochInSecs", error.message)
    }

    @Test
    fun stringValuesBuildASnapshotOnlyWithIdentifierAndVersion() {
        assertEquals(
            OptionsSnapshot("id", "2", "t", null, null, "x"),
            OptionsBuilder("id", "2", "t", null, null, null, "x").buildSnapshot(),
        )
        val error = assertThrows(IllegalStateException::class.java) { OptionsBuilder(null, null, "t", null, null, null, null).buildSnapshot() }
        // Only identifier and version are required, and both are named when absent.
        assertEquals("Missing required properties: identifier version", error.message)
    }
}
