/*
 * Builds per-engine game option lists and assembles options snapshots, installation entries and
 * dispatchers, all through one holder class with seven untyped fields. Which constructor runs
 * decides what those fields hold. The variant constructor fills them with option lists, the
 * six-provider constructor with providers that get() resolves into a Dispatcher, and the other two
 * with the values that buildEntry() and buildSnapshot() cast back. A builder should only be used
 * with the method that matches its constructor, because each method casts the fields to the types
 * its own constructor stored.
 */
package app.settings

import android.content.Context
import cache.Cache
import clock.Clock
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.firebase.installations.local.PersistedInstallation
import config.Config
import cyou.joiplay.joiplay.options.GameOption
import cyou.joiplay.joiplay.options.Options
import cyou.joiplay.joiplay.utilities.OptionChoices
import cyou.joiplay.wyplzs.R
import defaults.Defaults
import extras.ExtraData
import installations.PersistedInstallationEntry
import java.util.concurrent.Executor
import javax.inject.Provider
import logging.Logger
import scheduling.Dispatcher
import scheduling.Scheduler
import setup.OptionSetup
import snapshot.OptionsSnapshot
import store.Store
import util.Preconditions

/**
 * Shared holder whose fields take a different meaning depending on the constructor used:
 * per-engine option lists, a snapshot or installation entry builder, or a dispatcher factory.
 */
class OptionsBuilder : Factory<Any> {
    /**
     * Holds the Ren'Py option list after variant 6, the clock provider after the six-provider
     * constructor, tokenCreationEpochInSecs after the entry constructor, or a String after the
     * snapshot constructor. buildEntry reads it as Long? and buildSnapshot reads it as String?.
     */
    @JvmField
    var creationTime: Any? = null

    /**
     * Holds the "rpg" option list after variant 6, the store provider, or the registration status.
     * buildEntry requires it to be non-null, and setRegistrationStatus is the typed way to assign
     * it.
     */
    @JvmField
    var registrationStatus: Any? = null

    /**
     * Holds the "html" option list after variant 6, the scheduler Config after the six-provider
     * constructor, or an auth token string.
     */
    @JvmField
    var authToken: Any? = null

    /**
     * Holds the second "rpg" option list after variant 6, the executor provider, or a refresh
     * token string.
     */
    @JvmField
    var refreshToken: Any? = null

    /**
     * Holds the one-item copyText list after variant 6, the cache provider, or the identifier.
     * buildSnapshot requires it to be non-null.
     */
    @JvmField
    var identifier: Any? = null

    /**
     * Holds the "ruffle" option list after variant 6, the shared logger provider, or extra data.
     * Both builders read it back as String?.
     */
    @JvmField
    var extra: Any? = null

    /**
     * Holds the context provider after the six-provider constructor, expiresInSecs after the entry
     * constructor, or a version string. buildSnapshot requires it to be non-null, and buildEntry
     * requires it as a Long?.
     */
    @JvmField
    var version: Any? = null

    /**
     * With any variant other than 6, all seven fields stay null, so every build method would then
     * fail its required-property checks or its casts.
     */
    constructor(variant: Int) {
        // Only variant 6 fills in the option lists for each engine.
        if (variant == 6) {
            // Ren'Py options: the shared "cheats" switch in group "app", followed by eight Boolean
            // switches in group "renpy", nine entries in all.
            creationTime = listOf(
                GameOption(
                    id = "cheats",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "app",
                    label = R.string.enablecheats,
                    description = R.string.enablecheats_msg
                ),
                GameOption(
                    id = "renpy_hw_video",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.hwvideo,
                    description = R.string.hwvideo_msg
                ),
                GameOption(
                    id = "renpy_autosave",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.autosave,
                    description = R.string.autosave_msg
                ),
                GameOption(
                    id = "renpy_phonesmallvariant",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.phonesmallvariant,
                    description = R.string.phonesmallvariant_msg
                ),
                GameOption(
                    id = "renpy_vsync",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.vsync,
                    description = R.string.vsync_msg
                ),
                GameOption(
                    id = "renpy_less_memory",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.use_less_memory,
                    description = R.string.use_less_memory_msg
                ),
                GameOption(
                    id = "renpy_less_updates",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.less_updates,
                    description = R.string.less_updates_msg
                ),
                GameOption(
                    id = "renpy_dont_use_gl2",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.disable_model_based_rendering,
                    description = R.string.disable_model_based_rendering_msg
                ),
                GameOption(
                    id = "renpy_recompile",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "renpy",
                    label = R.string.recompile_scripts,
                    description = R.string.recompile_scripts_msg
                )
            )
            // RPG options: "cheats" followed by seventeen "rpg" entries. The String-typed entries
            // keep their defaults as text, for example fontScale "0.7" and fastForwardSpeed "1".
            // customFont starts as an empty string and is chosen through a file picker, so it has
            // no options list.
            registrationStatus = listOf(
                GameOption(
                    id = "cheats",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "app",
                    label = R.string.enablecheats,
                    description = R.string.enablecheats_msg
                ),
                GameOption(
                    id = "forcedDim",
                    value = "640x480",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "rpg",
                    label = R.string.windowsize_title,
                    description = R.string.windowsize_message,
                    options = run {
                        // Each run block calls OptionSetup.ensureInitialized() just before reading
                        // its OptionChoices list, so the setup call always precedes that read.
                        // These calls also run once per variant-6 construction.
                        OptionSetup.ensureInitialized()
                        OptionChoices.windowSizes
                    }
                ),
                GameOption(
                    id = "fontScale",
                    value = "0.7",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "rpg",
                    label = R.string.fontscale_title,
                    description = R.string.fontscale_message,
                    options = run {
                        OptionSetup.ensureInitialized()
                        OptionChoices.fontScales
                    }
                ),
                GameOption(
                    id = "fastForwardSpeed",
                    value = "1",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "rpg",
                    label = R.string.speedup,
                    description = R.string.speedup_msg,
                    options = run {
                        OptionSetup.ensureInitialized()
                        OptionChoices.fastForwardSpeeds
                    }
                ),
                GameOption(
                    id = "customFont",
                    value = "",
                    type = Options.OptionType.String,
                    control = Options.ControlType.FileSelection,
                    group = "rpg",
                    label = R.string.custom_font,
                    description = R.string.custom_font_msg
                ),
                GameOption(
                    id = "verticalScreenAlign",
                    value = "top-center",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "rpg",
                    label = R.string.vertical_screen_align_title,
                    description = R.string.vertical_screen_align_message,
                    options = listOf(
                        "top",
                        "top-center",
                        "center"
                    )
                ),
                GameOption(
                    id = "enablePostloadScripts",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.enable_postload_scripts,
                    description = R.string.enable_postload_scripts_msg
                ),
                GameOption(
                    id = "pathCache",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.pathcache,
                    description = R.string.pathcache_msg
                ),
                GameOption(
                    id = "prebuiltPathCache",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.prebuilt_pathcache,
                    description = R.string.prebuilt_pathcache_msg
                ),
                GameOption(
                    id = "fastPathEnum",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.fast_path_enum,
                    description = R.string.fast_path_enum_msg
                ),
                GameOption(
                    id = "smoothScaling",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.smoothscaling,
                    description = R.string.smoothscaling_msg
                ),
                GameOption(
                    id = "vsync",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.vsync,
                    description = R.string.vsync_msg
                ),
                GameOption(
                    id = "frameSkip",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.frameskip,
                    description = R.string.frameskip_msg
                ),
                GameOption(
                    id = "solidFonts",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.solidfonts,
                    description = R.string.solidfonts_msg
                ),
                GameOption(
                    id = "debug",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.debug_logs,
                    description = R.string.debug_logs_msg
                ),
                GameOption(
                    id = "copyText",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.copy_text_to_clipboard,
                    description = R.string.copy_text_to_clipboard_msg
                ),
                GameOption(
                    id = "useRuby18",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.useruby18,
                    description = R.string.useruby18_msg
                ),
                GameOption(
                    id = "useCJKFont",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.use_cjk_font,
                    description = R.string.use_cjk_font_msg
                )
            )
            // HTML options: "cheats" and "debug" come first, and "debug" keeps group "rpg" here
            // just as it does in the RPG list. Five switches in group "html" follow.
            authToken = listOf(
                GameOption(
                    id = "cheats",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "app",
                    label = R.string.enablecheats,
                    description = R.string.enablecheats_msg
                ),
                GameOption(
                    id = "debug",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.debug_logs,
                    description = R.string.debug_logs_msg
                ),
                GameOption(
                    id = "uselocalsaves",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "html",
                    label = R.string.nwjsapi,
                    description = R.string.nwjsapi_msg
                ),
                GameOption(
                    id = "webgl",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "html",
                    label = R.string.webgl,
                    description = R.string.webgl_msg
                ),
                GameOption(
                    id = "useServer",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "html",
                    label = R.string.useserver,
                    description = R.string.useserver_msg
                ),
                GameOption(
                    id = "desktopMode",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "html",
                    label = R.string.desktop_mode,
                    description = R.string.desktop_mode_msg
                ),
                GameOption(
                    id = "allowExternalModules",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "html",
                    label = R.string.allow_external_modules,
                    description = R.string.allow_external_modules_msg
                )
            )
            // Five "rpg" switches with no "cheats" entry. copyText appears here again with the
            // same id, group and default as in the RPG list.
            refreshToken = listOf(
                GameOption(
                    id = "copyText",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.copy_text_to_clipboard,
                    description = R.string.copy_text_to_clipboard_msg
                ),
                GameOption(
                    id = "updateCoreScript",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.update_corescript,
                    description = R.string.update_corescript_msg
                ),
                GameOption(
                    id = "useWebGL2",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.use_webgl2,
                    description = R.string.use_webgl2_msg
                ),
                GameOption(
                    id = "downscaleBitmaps",
                    value = true,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.downscale_bitmaps,
                    description = R.string.downscale_bitmaps_msg
                ),
                GameOption(
                    id = "usePIXI6",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.use_pixi6,
                    description = R.string.use_pixi6_msg
                )
            )
            // A list holding only the copyText switch, which has the same definition used in the
            // other "rpg" lists.
            identifier = listOf(
                GameOption(
                    id = "copyText",
                    value = false,
                    type = Options.OptionType.Boolean,
                    control = Options.ControlType.Switch,
                    group = "rpg",
                    label = R.string.copy_text_to_clipboard,
                    description = R.string.copy_text_to_clipboard_msg
                )
            )
            // Ruffle options: five String single-choice entries in group "ruffle". Each default
            // appears in its own options list, for example "opengl" in [vulkan, opengl] and
            // "showall" among the four scale modes.
            extra = listOf(
                GameOption(
                    id = "backend",
                    value = "opengl",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "ruffle",
                    label = R.string.ruffle_renderer,
                    description = R.string.ruffle_renderer_msg,
                    options = listOf(
                        "vulkan",
                        "opengl"
                    )
                ),
                GameOption(
                    id = "quality",
                    value = "high",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "ruffle",
                    label = R.string.ruffle_quality,
                    description = R.string.ruffle_quality_msg,
                    options = listOf(
                        "low", "medium", "high",
                        "best", "8x8", "8x8linear", "16x16",
                        "16x16linear"
                    )
                ),
                GameOption(
                    id = "scaleMode",
                    value = "showall",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "ruffle",
                    label = R.string.ruffle_scale_mode,
                    description = R.string.ruffle_scale_mode_msg,
                    options = listOf(
                        "exactfit", "noborder",
                        "noscale", "showall"
                    )
                ),
                GameOption(
                    id = "letterbox",
                    value = "on",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "ruffle",
                    label = R.string.ruffle_letterbox,
                    description = R.string.ruffle_letterbox_msg,
                    options = listOf(
                        "on",
                        "off"
                    )
                ),
                GameOption(
                    id = "loadBehavior",
                    value = "streaming",
                    type = Options.OptionType.String,
                    control = Options.ControlType.SingleChoiceDialog,
                    group = "ruffle",
                    label = R.string.ruffle_load_behavior,
                    description = R.string.ruffle_load_behavior_msg,
                    options = listOf(
                        "streaming", "delayed",
                        "blocking"
                    )
                )
            )
        }
    }

    /**
     * Factory form. Every argument is stored unresolved, and nothing is read from a provider until
     * get() runs, so providers can be wired before their objects exist.
     */
    constructor(
        contextProvider: Provider<*>?,
        clockProvider: Provider<*>?,
        storeProvider: Provider<*>?,
        schedulerConfig: Config?,
        executorProvider: Provider<*>?,
        cacheProvider: Provider<*>?
    ) {
        // The logger provider comes from Defaults rather than from a parameter, so every builder
        // made this way shares that same provider in extra.
        val loggerProvider = Defaults.provider
        // get() reads the providers back from these exact fields: version gives context,
        // creationTime the clock, registrationStatus the store, authToken the scheduler,
        // refreshToken the executor, identifier the cache and extra the logger. This mapping and
        // get() must change together.
        version = contextProvider
        creationTime = clockProvider
        registrationStatus = storeProvider
        authToken = schedulerConfig
        refreshToken = executorProvider
        identifier = cacheProvider
        extra = loggerProvider
    }

    /**
     * Copies a persisted entry field by field so that buildEntry can rebuild it. A caller can
     * change single values in between, for example through setRegistrationStatus.
     */
    constructor(entry: PersistedInstallationEntry) {
        identifier = entry.identifier
        registrationStatus = entry.registrationStatus
        authToken = entry.authToken
        refreshToken = entry.refreshToken
        // expiresInSecs goes into version and tokenCreationEpochInSecs into creationTime.
        // buildEntry reports these fields under those entry names when they are missing.
        version = entry.expiresInSecs
        creationTime = entry.tokenCreationEpochInSecs
        extra = entry.extra
    }

    /**
     * Snapshot form. Every value is stored as given, including nulls, and buildSnapshot only fails
     * later if identifier or version is null.
     */
    constructor(
        identifier: String?,
        version: String?,
        creationTime: String?,
        registrationStatus: String?,
        authToken: String?,
        refreshToken: String?,
        extraData: ExtraData?
    ) {
        this.identifier = identifier
        this.version = version
        this.creationTime = creationTime
        this.registrationStatus = registrationStatus
        this.authToken = authToken
        this.refreshToken = refreshToken
        extra = extraData
    }

    /**
     * Checks the required values first, then casts each field and passes six of them to
     * OptionsSnapshot in the order identifier, version, creationTime, authToken, refreshToken,
     * extra.
     */
    fun buildSnapshot(): OptionsSnapshot {
        // Builds the names of all missing properties before throwing, so one exception reports
        // every gap. With both identifier and version null, the message is "Missing required
        // properties: identifier version", where each name adds its own leading space.
        var missingProperties = if (identifier as String? == null) " identifier" else ""
        if (version as String? == null) {
            missingProperties = missingProperties + " version"
        }
        // An empty string means nothing was missing. Otherwise the build stops before any value is
        // cast or passed on.
        if (missingProperties.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:$missingProperties")
        }
        // These nullable casts accept null but throw ClassCastException when a field holds another
        // type, for example a List left by the variant-6 constructor.
        val identifierValue = identifier as String?
        val versionValue = version as String?
        val creationTimeValue = creationTime as String?
        Preconditions.verify(registrationStatus)
        val authTokenValue = authToken as String?
        val refreshTokenValue = refreshToken as String?
        val extraValue = extra as String?
        return OptionsSnapshot(
            identifierValue,
            versionValue,
            creationTimeValue,
            authTokenValue,
            refreshTokenValue,
            extraValue
        )
    }

    /**
     * Checks three required fields, then passes all seven fields positionally in the order
     * identifier, registrationStatus, authToken, refreshToken, version, creationTime, extra.
     * identifier, authToken, refreshToken and extra may stay null.
     */
    fun buildEntry(): PersistedInstallationEntry {
        // The missing-name list uses entry names rather than field names. For example, with only
        // registrationStatus set, the message is "Missing required properties: expiresInSecs
        // tokenCreationEpochInSecs".
        var missingProperties =
            if (registrationStatus as PersistedInstallation.RegistrationStatus? == null) " registrationStatus" else ""
        if (version as Long? == null) {
            missingProperties = missingProperties + " expiresInSecs"
        }
        if (creationTime as Long? == null) {
            missingProperties = missingProperties + " tokenCreationEpochInSecs"
        }
        // The casts used in these checks already throw ClassCastException if a field holds a
        // non-matching type, such as a String version left by the snapshot constructor, before
        // this message is ever built.
        if (missingProperties.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:$missingProperties")
        }
        // version fills the expiresInSecs position and creationTime the tokenCreationEpochInSecs
        // position, matching the way the entry constructor stored them.
        return PersistedInstallationEntry(
            identifier as String?,
            registrationStatus as PersistedInstallation.RegistrationStatus?,
            authToken as String?,
            refreshToken as String?,
            version as Long?,
            creationTime as Long?,
            extra as String?
        )
    }

    /**
     * Gives a typed, null-rejecting way to set the one field that buildEntry cannot do without. A
     * null argument throws NullPointerException("Null registrationStatus") and leaves the field
     * unchanged.
     */
    fun setRegistrationStatus(status: PersistedInstallation.RegistrationStatus?) {
        if (status == null) {
            throw NullPointerException("Null registrationStatus")
        }
        registrationStatus = status
    }

    /**
     * Resolves the seven stored providers, calling each one once per get() in the order context,
     * clock, store, scheduler, executor, cache, logger, and passes the results to a new
     * Dispatcher.
     */
    override fun get(): Any {
        // Each field is cast to a non-null Provider<*>, so a builder made by any other constructor
        // throws here, because its fields are null or hold values of another type. Each provider's
        // result is then cast to a nullable type, so null results are passed through to
        // Dispatcher.
        val context = (version as Provider<*>).get() as Context?
        val clock = (creationTime as Provider<*>).get() as Clock?
        val store = (registrationStatus as Provider<*>).get() as Store?
        val scheduler = (authToken as Provider<*>).get() as Scheduler?
        val executor = (refreshToken as Provider<*>).get() as Executor?
        val cache = (identifier as Provider<*>).get() as Cache?
        val logger = (extra as Provider<*>).get() as Logger?
        return Dispatcher(context, clock, store, scheduler, executor, cache, logger)
    }
}
