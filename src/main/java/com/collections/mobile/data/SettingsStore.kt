/*
 * Persists server, lookup, storage, appearance and Kodi settings in one app-private
 * SharedPreferences file and rebuilds typed settings objects from it. Each area has a load and
 * save pair that use the same keys from the companion object. Loads fall back to defaults when a
 * key is absent and, for enum values, when the stored name matches no constant. Saves go through
 * the androidx edit extension, so all puts in one block are applied together. Kodi players are
 * stored as a single JSON string, with a fallback to separate per-field keys when no usable list
 * is stored.
 */
package com.collections.mobile.data

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

class SettingsStore(context: Context) {
    /**
     * Every method in the class reads or writes this one preferences instance.
     */
    private val preferences =
        context.getSharedPreferences("collection_service", Context.MODE_PRIVATE)

    /**
     * The elvis only satisfies the nullable return type of getString; an absent key already yields
     * the default.
     */
    fun load(): ServerSettings =
        ServerSettings(
            hostname = preferences.getString(KEY_HOSTNAME, DEFAULT_HOSTNAME) ?: DEFAULT_HOSTNAME,
            port = preferences.getInt(KEY_PORT, DEFAULT_PORT),
        )

    fun save(settings: ServerSettings) {
        preferences.edit {
            putString(KEY_HOSTNAME, settings.hostname)
            putInt(KEY_PORT, settings.port)
        }
    }

    /**
     * Enum constants are stored by name; valueOf throws on an unknown name, and runCatching turns
     * that into GCD. For example, a stored "XYZ" loads as GCD.
     */
    fun loadGcdSettings(): GcdSettings =
        GcdSettings(
            sessionCookie = preferences.getString(KEY_GCD_SESSION_COOKIE, "").orEmpty(),
            provider = runCatching {
                ComicLookupProvider.valueOf(
                    preferences.getString(KEY_COMIC_LOOKUP_PROVIDER, ComicLookupProvider.GCD.name)
                        ?: ComicLookupProvider.GCD.name
                )
            }.getOrDefault(ComicLookupProvider.GCD),
        )

    fun saveGcdSettings(settings: GcdSettings) {
        preferences.edit {
            putString(KEY_GCD_SESSION_COOKIE, settings.sessionCookie)
            putString(KEY_COMIC_LOOKUP_PROVIDER, settings.provider.name)

            // Drop the legacy stored GCD credentials; only the session cookie is kept.
            remove(KEY_GCD_USERNAME)
            remove(KEY_GCD_PASSWORD)
        }
    }

    /**
     * Uses the same fallback as the comic provider, so a missing or unrecognised name gives
     * REMOTE.
     */
    fun loadStorageMode(): StorageMode =
        runCatching {
            StorageMode.valueOf(
                preferences.getString(KEY_STORAGE_MODE, StorageMode.REMOTE.name)
                    ?: StorageMode.REMOTE.name
            )
        }.getOrDefault(StorageMode.REMOTE)

    fun saveStorageMode(mode: StorageMode) {
        preferences.edit { putString(KEY_STORAGE_MODE, mode.name) }
    }


    /**
     * The stored code, or DEFAULT_CODE when absent, goes through BookLookupLanguages.resolve, and
     * the result is the code that resolve returns.
     */
    fun loadBookLanguage(): String =
        BookLookupLanguages.resolve(preferences.getString(KEY_BOOK_LOOKUP_LANGUAGE, BookLookupLanguages.DEFAULT_CODE)).code

    /**
     * These keys are literals rather than companion constants and must match the ones in
     * saveMovieLookupSettings. orEmpty turns a null into "", which valueOf rejects, so the
     * provider falls back to IMDB.
     */
    fun loadMovieLookupSettings(): MovieLookupSettings =
        MovieLookupSettings(
            provider = runCatching {
                MovieLookupProvider.valueOf(preferences.getString("movie_lookup_provider", MovieLookupProvider.IMDB.name).orEmpty())
            }.getOrDefault(MovieLookupProvider.IMDB),
            apiKey = preferences.getString("tvdb_api_key", "").orEmpty(),
            subscriberPin = preferences.getString("tvdb_subscriber_pin", "").orEmpty(),
        ).withDefaultApiKey("YOUR_TVDB_API_KEY")

    /**
     * The key and pin are trimmed before storing, so surrounding whitespace never reaches
     * preferences.
     */
    fun saveMovieLookupSettings(settings: MovieLookupSettings) {
        preferences.edit {
            putString("movie_lookup_provider", settings.provider.name)
            putString("tvdb_api_key", settings.apiKey.trim())
            putString("tvdb_subscriber_pin", settings.subscriberPin.trim())
        }
    }

    /**
     * Resolving on save as well as on load means the stored value is already a code that resolve
     * returns.
     */
    fun saveBookLanguage(code: String) {
        preferences.edit { putString(KEY_BOOK_LOOKUP_LANGUAGE, BookLookupLanguages.resolve(code).code) }
    }

    /**
     * Each size is clamped on load as well as on save, so any stored value still lands in range.
     * For example, a stored body size of 30 loads as 24, and 8 loads as 10.
     */
    fun loadAppearance(): AppearanceSettings =
        AppearanceSettings(
            font = runCatching {
                AndroidFontChoice.valueOf(
                    preferences.getString(KEY_APPEARANCE_FONT, AndroidFontChoice.SYSTEM_SANS.name)
                        ?: AndroidFontChoice.SYSTEM_SANS.name
                )
            }.getOrDefault(AndroidFontChoice.SYSTEM_SANS),
            bodySize = preferences.getInt(
                KEY_APPEARANCE_BODY_SIZE,
                14,
            ).coerceIn(10, 24),
            titleSize = preferences.getInt(
                KEY_APPEARANCE_TITLE_SIZE,
                28,
            ).coerceIn(20, 44),
            headerSize = preferences.getInt(
                KEY_APPEARANCE_HEADER_SIZE,
                18,
            ).coerceIn(14, 32),
            menuSize = preferences.getInt(
                KEY_APPEARANCE_MENU_SIZE,
                16,
            ).coerceIn(11, 24),
            listViewMode = runCatching {
                CollectionListViewMode.valueOf(
                    preferences.getString(KEY_LIST_VIEW_MODE, CollectionListViewMode.NORMAL.name)
                        ?: CollectionListViewMode.NORMAL.name
                )
            }.getOrDefault(CollectionListViewMode.NORMAL),
        )

    /**
     * These clamping ranges must stay identical to the ones in loadAppearance. For example, a
     * titleSize of 50 is stored as 44.
     */
    fun saveAppearance(settings: AppearanceSettings) {
        preferences.edit {
            putString(KEY_APPEARANCE_FONT, settings.font.name)
            putInt(KEY_APPEARANCE_BODY_SIZE, settings.bodySize.coerceIn(10, 24))
            putInt(KEY_APPEARANCE_TITLE_SIZE, settings.titleSize.coerceIn(20, 44))
            putInt(KEY_APPEARANCE_HEADER_SIZE, settings.headerSize.coerceIn(14, 32))
            putInt(KEY_APPEARANCE_MENU_SIZE, settings.menuSize.coerceIn(11, 24))
            putString(KEY_LIST_VIEW_MODE, settings.listViewMode.name)
        }
    }

    /**
     * Database settings always come from their own keys. Players come from the JSON list when it
     * parses to at least one entry.
     */
    fun loadKodiSettings(): KodiSettings {
        val database = KodiDatabaseSettings(
            hostname = preferences.getString(KEY_KODI_DB_HOSTNAME, DEFAULT_KODI_DB_HOSTNAME) ?: DEFAULT_KODI_DB_HOSTNAME,
            username = preferences.getString(KEY_KODI_DB_USERNAME, DEFAULT_KODI_DB_USERNAME) ?: DEFAULT_KODI_DB_USERNAME,
            password = preferences.getString(KEY_KODI_DB_PASSWORD, DEFAULT_KODI_DB_PASSWORD) ?: DEFAULT_KODI_DB_PASSWORD,
        )
        val storedPlayers = preferences.getString(KEY_KODI_PLAYERS, null)?.parsePlayers().orEmpty()
        // An absent key, an empty array or malformed JSON all give an empty list, so control falls
        // through to the single-player branch.
        if (storedPlayers.isNotEmpty()) return KodiSettings(database = database, players = storedPlayers)
        // No player list stored: build a single player from the legacy keys.
        val legacyPlayer = KodiRemotePlayer(
            id = "living-room",
            name = "Living room",
            hostname = preferences.getString(KEY_LEGACY_KODI_HOSTNAME, DEFAULT_KODI_HOSTNAME) ?: DEFAULT_KODI_HOSTNAME,
            port = preferences.getInt(KEY_LEGACY_KODI_PORT, DEFAULT_KODI_PORT),
            username = preferences.getString(KEY_LEGACY_KODI_USERNAME, DEFAULT_KODI_USERNAME) ?: DEFAULT_KODI_USERNAME,
            password = preferences.getString(KEY_LEGACY_KODI_PASSWORD, DEFAULT_KODI_PASSWORD) ?: DEFAULT_KODI_PASSWORD,
        )
        // The next saveKodiSettings writes this player into the JSON list, so later loads take the
        // earlier branch.
        return KodiSettings(database = database, players = listOf(legacyPlayer))
    }

    /**
     * Each player becomes a JSON object with six fields, and the whole array is stored as one
     * string under KEY_KODI_PLAYERS. The per-field player keys are neither written nor removed
     * here.
     */
    fun saveKodiSettings(settings: KodiSettings) {
        val playersJson = JSONArray().apply {
            settings.players.forEach { player ->
                put(JSONObject().apply {
                    put("id", player.id)
                    put("name", player.name)
                    put("hostname", player.hostname)
                    put("port", player.port)
                    put("username", player.username)
                    put("password", player.password)
                })
            }
        }
        // The database fields and the player list are written in one edit.
        preferences.edit {
            putString(KEY_KODI_DB_HOSTNAME, settings.database.hostname)
            putString(KEY_KODI_DB_USERNAME, settings.database.username)
            putString(KEY_KODI_DB_PASSWORD, settings.database.password)
            putString(KEY_KODI_PLAYERS, playersJson.toString())
        }
    }

    // Malformed stored JSON yields an empty list.
    private fun String.parsePlayers(): List<KodiRemotePlayer> =
        runCatching {
            // getJSONObject and getString throw when an element is not an object or lacks id, name
            // or hostname. This discards the whole list, not just that entry. Port falls back to
            // DEFAULT_KODI_PORT, and username and password fall back to "" through optString. For
            // example, one entry without "name" empties the list, and the load returns the single
            // fallback player.
            val array = JSONArray(this)
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.getJSONObject(index)
                    add(KodiRemotePlayer(
                        id = value.getString("id"),
                        name = value.getString("name"),
                        hostname = value.getString("hostname"),
                        port = value.optInt("port", DEFAULT_KODI_PORT),
                        username = value.optString("username"),
                        password = value.optString("password"),
                    ))
                }
            }
        }.getOrDefault(emptyList())

    /**
     * These values are the stored preference keys, so changing one leaves data saved under the old
     * key unread.
     */
    private companion object {
        private const val KEY_HOSTNAME = "hostname"
        private const val KEY_PORT = "port"
        private const val KEY_GCD_SESSION_COOKIE = "gcd_session_cookie"
        private const val KEY_COMIC_LOOKUP_PROVIDER = "comic_lookup_provider"
        private const val KEY_GCD_USERNAME = "gcd_username"
        private const val KEY_GCD_PASSWORD = "gcd_password"
        private const val KEY_STORAGE_MODE = "storage_mode"
        private const val KEY_BOOK_LOOKUP_LANGUAGE = "book_lookup_language"
        private const val KEY_APPEARANCE_FONT = "appearance_font"
        private const val KEY_APPEARANCE_BODY_SIZE = "appearance_body_size"
        private const val KEY_APPEARANCE_TITLE_SIZE = "appearance_title_size"
        private const val KEY_APPEARANCE_HEADER_SIZE = "appearance_header_size"
        private const val KEY_APPEARANCE_MENU_SIZE = "appearance_menu_size"
        private const val KEY_LIST_VIEW_MODE = "list_view_mode"
        private const val KEY_KODI_DB_HOSTNAME = "kodi_db_hostname"
        private const val KEY_KODI_DB_USERNAME = "kodi_db_username"
        private const val KEY_KODI_DB_PASSWORD = "kodi_db_password"
        private const val KEY_KODI_PLAYERS = "kodi_players"
        private const val KEY_LEGACY_KODI_HOSTNAME = "kodi_hostname"
        private const val KEY_LEGACY_KODI_PORT = "kodi_port"
        private const val KEY_LEGACY_KODI_USERNAME = "kodi_username"
        private const val KEY_LEGACY_KODI_PASSWORD = "kodi_password"
        private const val DEFAULT_HOSTNAME = "192.168.0.19"
        private const val DEFAULT_PORT = 5080
        private const val DEFAULT_KODI_DB_HOSTNAME = "192.168.0.50"
        private const val DEFAULT_KODI_DB_USERNAME = "root"
        private const val DEFAULT_KODI_DB_PASSWORD = "KODI_DB_PASSWORD"
        private const val DEFAULT_KODI_HOSTNAME = "192.168.0.28"
        private const val DEFAULT_KODI_PORT = 8080
        private const val DEFAULT_KODI_USERNAME = "kodi"
        private const val DEFAULT_KODI_PASSWORD = "kodi"
    }
}
