/*
 * Searches two online book catalogues in parallel, BoekenBase over JSON-RPC and the Open Library
 * search API, for a title and author or an ISBN, then fetches fuller metadata and cover images for
 * a chosen result. search and searchByIsbn each build one blocking lookup per language plus one
 * Open Library lookup and pass them to searchCatalogues. searchCatalogues runs them on the IO
 * dispatcher and streams merged, filtered and ranked results to an optional callback as each
 * lookup finishes. It caches complete, fully successful result lists per query in a shared LRU
 * map. getMetadata picks its source from the result key, and all HTTP traffic goes through open or
 * callBoekenBase unless a loader function replaces it.
 */
package com.collections.mobile.data

import android.text.Html
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * preferredLanguageProvider is read again on every search, so a changed preference applies to the
 * next search. When jsonLoader or boekenBaseLoader is given, it replaces the matching HTTP request
 * entirely, and the timeouts and status checks are skipped.
 */
class BookLookupClient(
    private val preferredLanguageProvider: () -> String = { BookLookupLanguages.DEFAULT_CODE },
    private val jsonLoader: ((String) -> JSONObject)? = null,
    private val boekenBaseLoader: ((String, JSONObject) -> JSONObject)? = null,
) {
    // Cache key for one query. Title and author are trimmed and lowercased, and the language codes
    // are part of the key, so a change of preferred language never reuses results from the
    // previous language.
    private data class SearchKey(
        val languages: List<String>,
        val title: String,
        val author: String,
        val isbn: String = "",
    )

    // storedAt holds System.nanoTime(), which is monotonic, so changes to the wall clock do not
    // affect expiry.
    private data class CachedSearch(val results: List<BookSearchResult>, val storedAt: Long)

    // The third argument turns on access order, so every get moves an entry to the end. Even a
    // lookup changes the map structurally, which is why reads are also synchronized.
    private val searchCache = LinkedHashMap<SearchKey, CachedSearch>(16, 0.75f, true)

    suspend fun search(
        title: String,
        author: String,
        onResults: ((List<BookSearchResult>) -> Unit)? = null,
    ): List<BookSearchResult> {
        /**
         * With both fields blank there is nothing to query, so no request is sent and nothing is
         * cached.
         */
        if (title.isBlank() && author.isBlank()) return emptyList()
        /**
         * lookupLanguages always returns at least one entry, so languages.first() below is the
         * preferred language.
         */
        val languages = lookupLanguages()
        /**
         * The BoekenBase lookups come first and Open Library comes last, and this order fixes the
         * merge order in searchCatalogues.
         */
        val searches = languages.map { language ->
            {
                searchBoekenBase(
                    title = title,
                    author = author,
                    languageCode = language.code,
                    source = "BoekenBase · ${language.name}",
                )
            }
        } + { searchOpenLibrary(title, author, languages) }
        /**
         * finalize runs on the merged list after every finished lookup. It keeps loose
         * title/author matches, drops duplicates with the first occurrence winning, ranks by
         * matchScore and caps the list at 24.
         */
        return searchCatalogues(
            SearchKey(
                languages = languages.map { it.code },
                title = title.trim().lowercase(Locale.ROOT),
                author = author.trim().lowercase(Locale.ROOT),
            ),
            searches,
            onResults,
        ) { results ->
            results.asSequence()
                .filter { it.matchesRequestedBook(title, author) }
                .distinctBy { it.dedupeKey() }
                .sortedByDescending { it.matchScore(title, author, languages.first().name) }
                .take(24)
                .toList()
        }
    }

    suspend fun searchByIsbn(
        isbn: String,
        onResults: ((List<BookSearchResult>) -> Unit)? = null,
    ): List<BookSearchResult> {
        // Example: "1-2345-6789-x" becomes "123456789X" (10 characters) and is searched. Any other
        // length, such as 12 characters, returns an empty list without a request.
        val normalizedIsbn = isbn.uppercase(Locale.ROOT)
            .filter { it.isDigit() || it == 'X' }
            .takeIf { it.length in setOf(10, 13) }
            ?: return emptyList()
        val languages = lookupLanguages()
        val searches = languages.map { language ->
            {
                // BoekenBase has no separate ISBN tool here, so the ISBN is sent as the free-text
                // query with no author.
                searchBoekenBase(
                    title = normalizedIsbn,
                    author = "",
                    languageCode = language.code,
                    source = "BoekenBase · ${language.name}",
                )
            }
        } + { searchOpenLibraryByIsbn(normalizedIsbn, languages) }
        // Title and author are left empty so that ISBN keys never collide with text-search keys.
        return searchCatalogues(
            SearchKey(
                languages = languages.map { it.code },
                title = "",
                author = "",
                isbn = normalizedIsbn,
            ),
            searches,
            onResults,
        ) { results ->
            results.asSequence()
                .filter { it.isbn.normalizeIsbn() == normalizedIsbn }
                .distinctBy { it.dedupeKey() }
                .sortedByDescending {
                    (if (it.isbn.normalizeIsbn() == normalizedIsbn) 100 else 0) +
                        if (it.source.endsWith(languages.first().name, ignoreCase = true)) 10 else 0
                }
                .take(24)
                .toList()
        }
    }

    // Returns the cached list at once, or runs every search concurrently and returns the final
    // merged list. Throws IOException only when every search failed. onResults runs in the
    // caller's coroutine context, not on the IO threads.
    private suspend fun searchCatalogues(
        key: SearchKey,
        searches: List<() -> List<BookSearchResult>>,
        onResults: ((List<BookSearchResult>) -> Unit)?,
        finalize: (List<BookSearchResult>) -> List<BookSearchResult>,
    ): List<BookSearchResult> {
        // Cached results are reused for five minutes.
        synchronized(searchCache) {
            // 5L * 60_000_000_000L ns is 300 seconds. An expired entry is not removed here; it is
            // overwritten by the next successful store.
            searchCache[key]
                ?.takeIf { System.nanoTime() - it.storedAt < 5L * 60_000_000_000L }
                ?.results
        }?.let { results ->
            onResults?.invoke(results)
            // A cache hit invokes onResults exactly once with the cached list before returning.
            return results
        }

        return coroutineScope {
            // Capacity equals the number of searches, and each search sends exactly once, so send
            // never suspends.
            val finished = Channel<Pair<Int, Result<List<BookSearchResult>>>>(capacity = searches.size)
            // Results are stored by search index rather than by finish order, so each merge sees
            // the sources in a stable order.
            val pageResults = arrayOfNulls<Result<List<BookSearchResult>>>(searches.size)
            var lastPublished = emptyList<BookSearchResult>()

            searches.forEachIndexed { index, search ->
                launch(Dispatchers.IO) {
                    // Every exception, including cancellation, is wrapped rather than thrown, so
                    // one failing catalogue does not cancel its siblings.
                    val result = try {
                        Result.success(search())
                    } catch (error: Exception) {
                        Result.failure(error)
                    }
                    finished.send(index to result)
                }
            }

            repeat(searches.size) {
                val (index, result) = finished.receive()
                // A wrapped cancellation is rethrown, so it cancels the scope instead of being
                // counted as a catalogue failure.
                result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                pageResults[index] = result
                // The merge is redone from all finished slots each time. With three searches,
                // finalize runs three times and sees one, two and then three result pages.
                val merged = finalize(pageResults.flatMap { it?.getOrNull().orEmpty() })
                // Data-class equality suppresses callbacks when a newly finished search adds
                // nothing that changes the ranked list.
                if (merged != lastPublished) {
                    lastPublished = merged
                    onResults?.invoke(merged)
                }
            }
            finished.close()

            // Any mix of successes and failures returns the partial merge. The cause attached is
            // from index 0, the preferred-language BoekenBase search.
            if (pageResults.all { it?.isFailure == true }) {
                throw IOException(
                    "The online book catalogues could not be reached.",
                    pageResults.first()?.exceptionOrNull(),
                )
            }
            // Only complete, fully successful searches are cached; the oldest entries are evicted beyond 32.
            if (lastPublished.isNotEmpty() && pageResults.all { it?.isSuccess == true }) {
                synchronized(searchCache) {
                    searchCache[key] = CachedSearch(lastPublished, System.nanoTime())
                    // Because the map is in access order, the first key is the least recently used
                    // entry, so eviction drops stale queries first.
                    while (searchCache.size > 32) searchCache.remove(searchCache.keys.first())
                }
            }
            // This value is also the last list passed to onResults, unless every merge was empty.
            lastPublished
        }
    }

    private fun searchOpenLibrary(
        title: String,
        author: String,
        languages: List<BookLookupLanguage>,
    ): List<BookSearchResult> {
        // Example: title Het huis, author Jansen and languages fre and eng give title:"Het huis"
        // AND author:"Jansen" AND (language:fre OR language:eng).
        val parts = buildList {
            if (title.isNotBlank()) add("title:\"${title.trim().escapeTerm()}\"")
            if (author.isNotBlank()) add("author:\"${author.trim().escapeTerm()}\"")
            add(languages.openLibraryQuery())
        }
        return searchOpenLibraryQuery(parts.joinToString(" AND "))
    }

    private fun searchOpenLibraryByIsbn(isbn: String, languages: List<BookLookupLanguage>): List<BookSearchResult> {
        // Each result's ISBN is overwritten with the requested one. Without this, Open Library's
        // first listed ISBN could differ and the searchByIsbn filter would drop the hit.
        return searchOpenLibraryQuery(
            "isbn:$isbn AND ${languages.openLibraryQuery()}",
        ).map { it.copy(isbn = isbn) }
    }

    private fun searchOpenLibraryQuery(query: String): List<BookSearchResult> {
        val params = buildList {
            // The whole query is encoded once as a single parameter. Quotes, colons and spaces in
            // the terms stay inside it.
            add("q=${query.encode()}")
            add("lang=nl")
            add("fields=key,title,author_name,first_publish_year,cover_i,edition_count,publisher,isbn,number_of_pages_median,subject,language")
            add("limit=12")
        }
        // fastSearch selects the shorter timeouts. A response without docs gives no results rather
        // than an error.
        val docs = readJson("https://openlibrary.org/search.json?${params.joinToString("&")}", fastSearch = true).optJSONArray("docs") ?: JSONArray()
        val results = mutableListOf<BookSearchResult>()
        for (i in 0 until docs.length()) {
            val item = docs.optJSONObject(i) ?: continue
            val key = item.optString("key")
            val title = item.optString("title")
            // Entries without a key cannot be fetched later by getMetadata, and entries without a
            // title cannot be matched, so both are skipped.
            if (key.isBlank() || title.isBlank()) continue
            results += BookSearchResult(
                key = key,
                source = "Open Library",
                sourceUrl = "https://openlibrary.org$key",
                title = title,
                author = item.optJSONArray("author_name").strings(8).joinToString(", "),
                year = item.optInt("first_publish_year"),
                coverId = item.optInt("cover_i"),
                editionCount = item.optInt("edition_count"),
                publisher = item.optJSONArray("publisher").strings(3).joinToString(", "),
                isbn = item.optJSONArray("isbn").strings(1).firstOrNull().orEmpty(),
                pages = item.optInt("number_of_pages_median"),
                subjects = item.optJSONArray("subject").strings(12).joinToString(" / "),
                language = item.optJSONArray("language").languages(),
            )
        }
        return results
    }

    private fun searchBoekenBase(
        title: String,
        author: String,
        languageCode: String,
        source: String,
    ): List<BookSearchResult> {
        // Title and author are sent as one space-joined free-text query, and blank parts are left
        // out.
        val query = listOf(title.trim(), author.trim()).filter { it.isNotBlank() }.joinToString(" ")
        val payload = callBoekenBase(
            toolName = "search_books",
            arguments = JSONObject()
                .put("q", query)
                .put("taal", languageCode)
                .put("limit", 12),
            fastSearch = true,
        )
        val books = payload.optJSONArray("resultaten") ?: JSONArray()
        return buildList {
            for (index in 0 until books.length()) {
                val item = books.optJSONObject(index) ?: continue
                val isbn = item.optString("isbn13")
                val title = item.optString("titel")
                // The ISBN is required because it forms the key that getMetadata parses back out.
                if (isbn.isBlank() || title.isBlank()) continue
                add(
                    BookSearchResult(
                        key = "boekenbase:$isbn",
                        source = source,
                        sourceUrl = item.optString("web_url"),
                        title = title,
                        author = item.optString("auteur"),
                        year = item.optString("verschenen").publishedYear(),
                        coverId = 0,
                        editionCount = 1,
                        publisher = "",
                        isbn = isbn,
                        pages = 0,
                        subjects = item.optString("nur"),
                        language = firstNotBlank(
                            item.optString("language_name"),
                            item.optString("language").displayLanguage(),
                            item.optString("taal").displayLanguage(),
                            languageCode.displayLanguage(),
                        ),
                        coverUrl = item.optJSONObject("cover_urls")?.optString("original").orEmpty()
                            .ifBlank { item.optString("cover_url") },
                    ),
                )
            }
        }
    }

    // Performs blocking network I/O on the calling thread. Fields missing from the detail response
    // fall back to the values of the selected search result, while Open Library details only
    // replace the title, description, subjects and cover.
    fun getMetadata(selected: BookSearchResult): BookMetadata {
        if (selected.key.startsWith("boekenbase:", ignoreCase = true)) {
            val isbn13 = selected.key.substringAfter("boekenbase:")
            val book = callBoekenBase("get_book", JSONObject().put("isbn13", isbn13))
            return BookMetadata(
                key = selected.key,
                source = selected.source,
                sourceUrl = book.optString("web_url").ifBlank { selected.sourceUrl },
                title = book.optString("title").ifBlank { selected.title },
                author = book.boekenBaseAuthors().ifBlank { selected.author },
                year = book.optString("pub_date").publishedYear().takeIf { it > 0 } ?: selected.year,
                description = book.boekenBaseDescription().ifBlank { selected.description },
                subjects = listOf(
                    book.optString("nur_main_name"),
                    book.optJSONArray("keywords").strings(12).joinToString(" / "),
                ).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { selected.subjects },
                publisher = book.optString("imprint_name").ifBlank { book.optString("publisher_name") }
                    .ifBlank { selected.publisher },
                isbn = book.optString("isbn13").ifBlank { selected.isbn },
                pages = book.optInt("page_count").takeIf { it > 0 } ?: selected.pages,
                language = firstNotBlank(
                    book.optString("language_name"),
                    book.optString("language").displayLanguage(),
                    book.optString("language_code").displayLanguage(),
                    book.optString("taal").displayLanguage(),
                    selected.language,
                ),
                imageUrl = book.boekenBaseCoverUrl(isbn13, selected.coverUrl),
            )
        }

        // The key is joined to the host, with a slash added in front if it has none.
        val payload = readJson("https://openlibrary.org${selected.key.ensurePrefix("/")}.json")
        val covers = payload.optJSONArray("covers") ?: JSONArray()
        // Takes the first positive cover ID. Zero or negative entries are skipped, and without one
        // the ID from the search result is used.
        val coverId = (0 until covers.length()).map { covers.optInt(it) }.firstOrNull { it > 0 } ?: selected.coverId
        return BookMetadata(
            key = selected.key,
            source = selected.source,
            sourceUrl = selected.sourceUrl,
            title = payload.optString("title").ifBlank { selected.title },
            author = selected.author,
            year = selected.year,
            description = payload.description(),
            subjects = payload.optJSONArray("subjects").strings(20).joinToString(" / ").ifBlank { selected.subjects },
            publisher = selected.publisher,
            isbn = selected.isbn,
            pages = selected.pages,
            language = selected.language,
            imageUrl = if (coverId > 0) "https://covers.openlibrary.org/b/id/$coverId-L.jpg?default=false" else "",
        )
    }

    @Throws(IOException::class)
    fun downloadImage(url: String): ByteArray {
        // open has already checked for a 2xx status. The connection is closed after the body is
        // read or when reading fails.
        val connection = open(url, accept = "image/*,*/*")
        try {
            return connection.inputStream.use { input -> input.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    // Throws IOException for network or status failures and JSONException when the body is not a
    // JSON object.
    private fun readJson(url: String, fastSearch: Boolean = false): JSONObject {
        jsonLoader?.let { return it(url) }
        val connection = open(url, accept = "application/json", fastSearch = fastSearch)
        try {
            val text = connection.inputStream.bufferedReader().use { reader -> reader.readText() }
            return JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun callBoekenBase(toolName: String, arguments: JSONObject, fastSearch: Boolean = false): JSONObject {
        boekenBaseLoader?.let { return it(toolName, arguments) }
        // A fixed JSON-RPC 2.0 tools/call envelope. The id is always 1 because each connection
        // carries exactly one request.
        val request = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", 1)
            .put("method", "tools/call")
            .put(
                "params",
                JSONObject()
                    .put("name", toolName)
                    .put("arguments", arguments),
            )
        val connection = (URL(BOEKENBASE_MCP_URL).openConnection() as HttpURLConnection).apply {
            // Search calls use 5 s to connect and 10 s to read, and detail calls use 15 s and 30
            // s.
            connectTimeout = if (fastSearch) 5_000 else 15_000
            readTimeout = if (fastSearch) 10_000 else 30_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json, text/event-stream")
        }
        try {
            connection.outputStream.use { output ->
                output.write(request.toString().toByteArray(StandardCharsets.UTF_8))
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            if (code !in 200..299) {
                connection.errorStream?.close()
                throw IOException("BoekenBase request failed with HTTP $code.")
            }
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            // A missing result object, as in a JSON-RPC error reply, is reported as IOException.
            val result = JSONObject(response).optJSONObject("result")
                ?: throw IOException("BoekenBase returned an invalid response.")
            if (result.optBoolean("isError")) {
                throw IOException("BoekenBase could not complete the book lookup.")
            }
            // The book data is JSON carried in the first non-blank text content item.
            val content = result.optJSONArray("content") ?: JSONArray()
            // The tool output is itself a JSON string, so it is parsed a second time to get the
            // book object.
            return (0 until content.length())
                .mapNotNull { content.optJSONObject(it)?.takeIf { item -> item.optString("type") == "text" }?.optString("text") }
                .firstOrNull { it.isNotBlank() }
                ?.let(::JSONObject)
                ?: throw IOException("BoekenBase did not return book data.")
        } finally {
            connection.disconnect()
        }
    }

    // Returns a connection with a 2xx status, and the caller must disconnect it. On any failure,
    // including a non-2xx status, the connection is disconnected here before rethrowing.
    @Throws(IOException::class)
    private fun open(url: String, accept: String, fastSearch: Boolean = false): HttpURLConnection {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = if (fastSearch) 5_000 else 15_000
            // Non-search requests get 15 s to connect and 25 s to read.
            readTimeout = if (fastSearch) 10_000 else 25_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT)
            setRequestProperty("Accept", accept)
        }
        return try {
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Book lookup request failed with HTTP $code.")
            connection
        } catch (error: Exception) {
            connection.disconnect()
            throw error
        }
    }

    // Open Library returns description either as plain text or as an object with a value field,
    // and any other type gives an empty string.
    private fun JSONObject.description(): String = when (val raw = opt("description")) {
        is String -> raw
        is JSONObject -> raw.optString("value")
        else -> ""
    }

    // Trims values and drops blanks, then removes case-insensitive duplicates keeping the first,
    // and only then caps, so maximum counts distinct values. A null array gives an empty list.
    private fun JSONArray?.strings(maximum: Int): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                val value = optString(i).trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinctBy { it.lowercase(Locale.ROOT) }.take(maximum)
    }

    // Each language code is mapped to a display name, and codes without a name are dropped.
    private fun JSONArray?.languages(): String = strings(8)
        .map { it.displayLanguage() }
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(", ")

    private fun String.displayLanguage(): String = lookupLanguageName(this)

    private fun firstNotBlank(vararg values: String): String = values.firstOrNull { it.isNotBlank() }.orEmpty()

    private fun String.ensurePrefix(prefix: String): String = if (startsWith('/')) this else prefix + this

    // URLEncoder form-encodes spaces as "+". A literal plus is already %2B by then, so the replace
    // only turns spaces into %20.
    private fun String.encode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")

    // Backslashes are escaped first, so the backslashes added before quotes are not doubled again.
    private fun String.escapeTerm(): String = replace("\\", "\\\\").replace("\"", "\\\"")

    // With an ISBN present, the key uses only its letters and digits, so "90-123" and "90123"
    // collapse. An ISBN-10 and an ISBN-13 still give different keys.
    private fun BookSearchResult.dedupeKey(): String {
        val compactIsbn = isbn.filter(Char::isLetterOrDigit)
        return if (compactIsbn.isNotBlank()) {
            "isbn:${compactIsbn.lowercase(Locale.ROOT)}"
        } else {
            "book:${title.normalize()}|${author.normalize()}|$year"
        }
    }

    private fun String.normalize(): String = filter(Char::isLetterOrDigit).lowercase(Locale.ROOT)

    private fun String.normalizeIsbn(): String = uppercase(Locale.ROOT).filter { it.isDigit() || it == 'X' }

    // Titles match if either normalized form contains the other. The author must be non-blank in
    // the result whenever an author was requested.
    private fun BookSearchResult.matchesRequestedBook(title: String, author: String): Boolean {
        val requestedTitle = title.normalize()
        val resultTitle = this.title.normalize()
        val titleMatches = requestedTitle.isBlank() || resultTitle == requestedTitle ||
            resultTitle.contains(requestedTitle) || requestedTitle.contains(resultTitle)

        val requestedAuthor = author.normalize()
        val resultAuthor = this.author.normalize()
        val authorMatches = requestedAuthor.isBlank() || (
            resultAuthor.isNotBlank() &&
                (resultAuthor.contains(requestedAuthor) || requestedAuthor.contains(resultAuthor))
            )
        return titleMatches && authorMatches
    }

    // Example: request Het huis by Jansen, result Het huis aan zee by Jansen from the preferred
    // language. "hethuisaanzee" starts with "hethuis" for 55, the author adds 45 and the source
    // adds 10, giving 110.
    private fun BookSearchResult.matchScore(title: String, author: String, preferredLanguage: String): Int {
        var score = if (source.endsWith(preferredLanguage, ignoreCase = true)) 10 else 0
        val requestedTitle = title.normalize()
        val resultTitle = this.title.normalize()
        if (requestedTitle.isNotBlank()) {
            score += when {
                resultTitle == requestedTitle -> 100
                resultTitle.startsWith(requestedTitle) -> 55
                resultTitle.contains(requestedTitle) -> 25
                else -> 0
            }
        }
        val requestedAuthor = author.normalize()
        if (requestedAuthor.isNotBlank() && this.author.normalize().contains(requestedAuthor)) score += 45
        return score
    }

    // Reads only the first four characters, so any value starting with a four-digit year works,
    // and text such as "n.d." gives 0.
    private fun String.publishedYear(): Int = take(4).toIntOrNull() ?: 0

    // The preferred language comes first, then eng. If both resolve to the same code, only one
    // entry remains.
    private fun lookupLanguages(): List<BookLookupLanguage> = listOf(
        BookLookupLanguages.resolve(preferredLanguageProvider()),
        BookLookupLanguages.resolve("eng"),
    ).distinctBy { it.code }

    // One language gives a bare language:code clause. Several are ORed inside parentheses so they
    // bind correctly when joined with AND.
    private fun List<BookLookupLanguage>.openLibraryQuery(): String = if (size == 1) {
        "language:${first().code}"
    } else {
        joinToString(" OR ", prefix = "(", postfix = ")") { "language:${it.code}" }
    }

    private fun JSONObject.boekenBaseAuthors(): String {
        val contributors = optJSONArray("contributors") ?: return ""
        // Contributors that are not objects are skipped, and names are deduplicated exactly,
        // keeping the first order.
        val authors = (0 until contributors.length())
            .mapNotNull { index -> contributors.optJSONObject(index)?.let { it.optString("role") to it.optString("name") } }
            .filter { (_, name) -> name.isNotBlank() }
        // Prefer contributors with role A01, falling back to every named contributor.
        return authors.filter { (role, _) -> role == "A01" }
            .ifEmpty { authors }
            .map { (_, name) -> name }
            .distinct()
            .joinToString(", ")
    }

    private fun JSONObject.boekenBaseDescription(): String {
        val texts = optJSONArray("texts") ?: return ""
        val objects = (0 until texts.length()).mapNotNull(texts::optJSONObject)
        // Prefers the text with text_type "05" and otherwise uses the first text. The value is
        // HTML and is converted to plain text below.
        val html = objects.firstOrNull { it.optString("text_type") == "05" }?.optString("text").orEmpty()
            .ifBlank { objects.firstOrNull()?.optString("text").orEmpty() }
        if (html.isBlank()) return ""
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    private fun JSONObject.boekenBaseCoverUrl(isbn13: String, fallback: String): String {
        val assets = optJSONArray("assets") ?: JSONArray()
        val objects = (0 until assets.length()).mapNotNull(assets::optJSONObject)
        // Asset kind is compared without regard to case, and the first matching asset wins.
        val assetUrl = objects.firstOrNull { it.optString("kind").equals("vrk", ignoreCase = true) }
            ?.optString("url")
            .orEmpty()
        // Order: catalogue asset URL, then the search result's cover URL, then a URL built from
        // the ISBN. A blank ISBN gives an empty string.
        return assetUrl.ifBlank { fallback }.ifBlank {
            isbn13.takeIf(String::isNotBlank)?.let { "https://storage.googleapis.com/oncore_books_bucket/covers/$it.jpg" }.orEmpty()
        }
    }

    private companion object {
        /**
         * Sent as User-Agent on every request, both from open and from callBoekenBase.
         */
        const val USER_AGENT = "Collections/1.0 (Android book lookup)"
        const val BOEKENBASE_MCP_URL = "https://boekenbase.nl/mcp"
    }
}
