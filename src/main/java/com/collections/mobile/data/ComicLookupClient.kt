/*
 * Looks up comic issues in the Grand Comics Database (comics.org) web API and turns its JSON into
 * app models. search() builds spelling variants of a title, pages through the issue search results
 * and fetches a cover for each hit. getMetadata() expands one hit into full issue details.
 * findMissingIssues() resolves a series and compares its published numbers with the owned ones.
 * Every JSON request goes through readJson, which shares one per-URL body cache and the
 * session-cookie rules in openConnection. downloadImage fetches cover bytes without using that
 * cache.
 */
package com.collections.mobile.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * When jsonLoader is given, it replaces both the network and the cache for every JSON read.
 * credentialsProvider is called again for each connection, so a changed session cookie applies to
 * the next request.
 */
class ComicLookupClient(
    private val jsonLoader: ((String) -> JSONObject)? = null,
    private val credentialsProvider: () -> GcdSettings = { GcdSettings() },
) {
    // Holds raw response text keyed by full URL, and each hit is parsed again, so callers never
    // share a JSONObject. Nothing expires until clearCache() runs.
    private val jsonCache = ConcurrentHashMap<String, String>()

    fun clearCache() {
        jsonCache.clear()
    }

    // Returns an empty list for a blank title or issue. Otherwise each title variant gets up to 5
    // result pages, and a page is only requested while fewer than 24 matches are held.
    fun search(seriesTitle: String, issueNumber: String): List<ComicSearchResult> {
        if (seriesTitle.isBlank() || issueNumber.isBlank()) return emptyList()
        val requestedIssue = normalizeIssue(issueNumber)
        val results = mutableListOf<ComicSearchResult>()
        // Title variants are tried in order; the first one that yields matches wins
        for (title in buildSearchTitles(seriesTitle)) {
            // The issue number is trimmed and URL-encoded as a path segment, but matching below
            // uses its normalized form.
            var next = "https://www.comics.org/api/series/name/${encode(title)}/issue/${encode(issueNumber.trim())}/"
            repeat(5) {
                if (next.isNotBlank() && results.size < 24) {
                    val payload = readJson(next)
                    val data = payload.optJSONArray("results") ?: JSONArray()
                    for (index in 0 until data.length()) {
                        val item = data.optJSONObject(index) ?: continue
                        val seriesName = item.optString("series_name")
                        val descriptor = item.optString("descriptor")
                        // The greedy prefix skips up to the last '#', so "Batman #12" gives "12"
                        // and "5.1 [Variant]" gives "5.1". A descriptor starting with a non-digit
                        // and no '#' gives "".
                        val number = Regex("""^(?:.*#)?\s*(\d[\w.]*)""")
                            .find(descriptor)
                            ?.groupValues?.getOrNull(1)
                            .orEmpty()
                        // A hit must match the requested series name or one of its bracketed
                        // alternatives, and also the normalized issue number, so "#12" and "12"
                        // are equal.
                        if (matchesSeriesName(seriesName, seriesTitle) && normalizeIssue(number) == requestedIssue) {
                            results += ComicSearchResult(
                                apiUrl = item.optString("api_url"),
                                seriesTitle = primarySeriesTitle(seriesName),
                                issueNumber = number,
                                descriptor = descriptor,
                                publicationDate = item.optString("publication_date"),
                                year = readYear(item.optString("publication_date")),
                            )
                        }
                    }
                    // A null or absent "next" ends paging, and the blank URL makes the remaining
                    // repeat passes do nothing.
                    next = if (payload.isNull("next")) "" else payload.optString("next")
                }
            }
            if (results.isNotEmpty()) break
        }
        // A whole page is added before the size check, so the list can pass 24. It is deduplicated
        // by apiUrl, keeping the first, and then cut to 24. Each kept result costs one more
        // request for its cover, and a failed cover request only leaves imageUrl blank.
        return results
            .distinctBy { it.apiUrl }
            .take(24)
            .map { result ->
                result.copy(
                    imageUrl = runCatching {
                        normalizeImageUrl(readJson(result.apiUrl).optString("cover"))
                    }.getOrDefault(""),
                )
            }
    }

    // Reads the issue record behind selected.apiUrl and fills blank fields from the selected
    // search result. Credits, genre and synopsis come only from stories typed "comic story", or
    // from all stories when none has that type.
    fun getMetadata(selected: ComicSearchResult): ComicMetadata {
        val payload = readJson(selected.apiUrl)
        val stories = payload.optJSONArray("story_set") ?: JSONArray()
        val storyObjects = buildList {
            for (index in 0 until stories.length()) stories.optJSONObject(index)?.let(::add)
        }
        val sequentialStories = storyObjects.filter {
            it.optString("type").equals("comic story", ignoreCase = true)
        }.ifEmpty { storyObjects }
        val publicationDate = payload.optString("publication_date").ifBlank { selected.publicationDate }
        val keyDate = payload.optString("key_date")
        // Any failure while loading series or publisher data falls back to empty series fields
        // instead of failing the whole lookup.
        val seriesMetadata = runCatching { resolveSeriesMetadata(payload.optString("series")) }.getOrDefault(SeriesMetadata())
        return ComicMetadata(
            seriesTitle = primarySeriesTitle(payload.optString("series_name").ifBlank { selected.seriesTitle }),
            issueNumber = payload.optString("number").ifBlank { selected.issueNumber },
            publisher = payload.optString("indicia_publisher").takeUnless { it.equals("null", ignoreCase = true) }
                .orEmpty()
                .ifBlank { seriesMetadata.publisher },
            writer = joinCredits(sequentialStories.map { it.optString("script") }),
            artist = joinCredits(sequentialStories.flatMap { listOf(it.optString("pencils"), it.optString("inks")) }),
            publicationDate = publicationDate.ifBlank { keyDate },
            value = lowestAmount(payload.optString("price")),
            year = readYear(keyDate).takeIf { it > 0 }
                ?: readYear(publicationDate).takeIf { it > 0 }
                ?: selected.year.takeIf { it > 0 }
                ?: 0,
            description = sequentialStories
                .map { it.optString("synopsis") }
                .firstOrNull { it.isNotBlank() }
                .orEmpty(),
            dimensions = seriesMetadata.dimensions,
            genre = joinCredits(sequentialStories.map { it.optString("genre") }),
            language = seriesMetadata.language,
            pages = jsonText(payload, "page_count"),
            isbn = jsonText(payload, "isbn"),
            imageUrl = normalizeImageUrl(payload.optString("cover")),
            gcdIssueId = Regex("""/issue/(\d+)/?""").find(selected.apiUrl)?.groupValues?.getOrNull(1).orEmpty(),
        )
    }

    // Returns null when the title is blank, no owned number is in 1..10000, the series cannot be
    // resolved, the series lists no issues, or the highest published number is below the highest
    // owned one.
    fun findMissingIssues(seriesTitle: String, ownedIssues: List<OwnedComicIssue>): ComicMissingIssueResult? {
        val knownIssues = ownedIssues.filter { it.number in 1..10_000 }.distinctBy { it.number }
        if (seriesTitle.isBlank() || knownIssues.isEmpty()) return null
        // Prefer an issue already linked to GCD, then the highest number
        val anchorIssue = knownIssues
            .sortedWith(
                compareByDescending<OwnedComicIssue> { it.gcdIssueId.isNotBlank() }
                    .thenByDescending { it.number },
            )
            .first()
        // This is the first linked id in list order, so it can belong to a different issue than
        // the anchor.
        val knownGcdIssueId = knownIssues.firstOrNull { it.gcdIssueId.isNotBlank() }?.gcdIssueId.orEmpty()
        val seriesUrl = resolveSeriesUrl(
            seriesTitle = seriesTitle,
            issueNumber = anchorIssue.number.toString(),
            issueYear = anchorIssue.year,
            knownGcdIssueId = knownGcdIssueId,
        ).takeIf { it.isNotBlank() } ?: return null

        val publishedIssues = loadPublishedIssues(seriesUrl)
        val latestPublishedIssue = publishedIssues.maxOfOrNull { it.number } ?: return null
        val latestOwnedIssue = knownIssues.maxOf { it.number }
        // A published maximum below the owned maximum suggests the wrong series was resolved, so
        // no gaps are reported.
        if (latestPublishedIssue < latestOwnedIssue) return null

        val ownedNumbers = knownIssues.map { it.number }.toHashSet()
        val yearsByIssue = publishedIssues.groupBy { it.number }.mapValues { (_, issues) ->
            issues.firstNotNullOfOrNull { it.year }
        }
        // Every number from 1 up to the published maximum that is not owned counts as missing. For
        // example, owned {1, 3} with 5 published gives 2, 4 and 5, each with its first known year.
        val missingIssues = (1..latestPublishedIssue)
            .filterNot { it in ownedNumbers }
            .map { number -> MissingComicIssueReference(number = number, year = yearsByIssue[number]) }
        return ComicMissingIssueResult(
            highestPublishedIssue = latestPublishedIssue,
            issues = missingIssues,
        )
    }

    // The Referer is chosen from the caller's original URL, and the User-Agent set here replaces
    // the one from openConnection. HTTP errors surface as IOException, and the connection is
    // closed on both paths.
    fun downloadImage(url: String): ByteArray {
        val imageUrl = normalizeImageUrl(url)
        val connection = openConnection(imageUrl, "image/*,*/*").apply {
            setRequestProperty(
                "Referer",
                if (url.contains("lastdodo.com", ignoreCase = true)) {
                    "https://www.lastdodo.com/"
                } else {
                    "https://www.comics.org/"
                },
            )
            setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Collections/1.0")
        }
        try {
            checkResponse(connection, "GCD cover")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    // Only a body that passed checkResponse is stored, so failed requests are retried on the next
    // call.
    private fun readJson(url: String): JSONObject {
        jsonLoader?.let { return it(url) }
        // Response bodies are cached per URL until clearCache()
        jsonCache[url]?.let { return JSONObject(it) }
        val connection = openConnection(url, "application/json")
        val text = try {
            checkResponse(connection, "")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
        jsonCache[url] = text
        return JSONObject(text)
    }

    // A linked GCD issue id wins outright when that issue names a series. Otherwise it searches
    // the way search() does, but gathers series URLs, up to 100 candidates, and returns "" unless
    // exactly one series remains.
    private fun resolveSeriesUrl(
        seriesTitle: String,
        issueNumber: String,
        issueYear: Int?,
        knownGcdIssueId: String,
    ): String {
        // Only the first run of digits is used, so an id carrying other characters still resolves.
        Regex("""\d+""").find(knownGcdIssueId)?.value?.let { issueId ->
            readJson("https://www.comics.org/api/issue/$issueId/")
                .optString("series")
                .takeIf { it.isNotBlank() }
                ?.let { return it }
        }

        val requestedIssue = normalizeIssue(issueNumber)
        val matches = mutableListOf<SeriesIssueCandidate>()
        for (title in buildSearchTitles(seriesTitle)) {
            var next = "https://www.comics.org/api/series/name/${encode(title)}/issue/${encode(issueNumber.trim())}/"
            repeat(5) {
                if (next.isNotBlank() && matches.size < 100) {
                    val payload = readJson(next)
                    val data = payload.optJSONArray("results") ?: JSONArray()
                    for (index in 0 until data.length()) {
                        val item = data.optJSONObject(index) ?: continue
                        val descriptor = item.optString("descriptor")
                        val foundIssue = Regex("""^(?:.*#)?\s*(\d[\w.]*)""").find(descriptor)?.groupValues?.getOrNull(1).orEmpty()
                        val seriesUrl = item.optString("series")
                        if (seriesUrl.isNotBlank() && normalizeIssue(foundIssue) == requestedIssue) {
                            matches += SeriesIssueCandidate(
                                seriesUrl = seriesUrl,
                                seriesName = item.optString("series_name"),
                                publicationYear = readYear(item.optString("publication_date")),
                            )
                        }
                    }
                    next = if (payload.isNull("next")) "" else payload.optString("next")
                }
            }
            if (matches.isNotEmpty()) break
        }

        // Only an unambiguous series is accepted, optionally narrowed by the issue year
        val exactTitleMatches = matches.filter { matchesSeriesName(it.seriesName, seriesTitle) }
        // Name matches are preferred, but when none exist every hit with the right issue number
        // stays in play.
        val candidates = exactTitleMatches.ifEmpty { matches }
        candidates.map { it.seriesUrl }.distinct().singleOrNull()?.let { return it }
        // For example, if two series both have issue 1 but only one published it in the owned
        // issue's year, that series is chosen. A year of 0 or null skips this step.
        issueYear?.takeIf { it > 0 }?.let { year ->
            val yearMatches = candidates.filter { it.publicationYear == year }
            yearMatches.map { it.seriesUrl }.distinct().singleOrNull()?.let { return it }
        }
        return ""
    }

    // Reads up to 20 pages of the series overview. A 404 there, found through checkResponse's
    // "HTTP 404" message text, falls through to the series' issue_descriptors list. Any other
    // IOException propagates.
    private fun loadPublishedIssues(seriesUrl: String): List<PublishedComicIssue> {
        var next = "${seriesUrl.trimEnd('/')}/overview/"
        val overviewIssues = try {
            val discovered = mutableListOf<PublishedComicIssue>()
            repeat(20) {
                // return@repeat only ends this pass; later passes also return early once paging
                // has finished.
                if (next.isBlank()) return@repeat
                val payload = readJson(next)
                val data = payload.optJSONArray("results") ?: JSONArray()
                for (index in 0 until data.length()) {
                    val item = data.optJSONObject(index) ?: continue
                    // The "number" field is used when present, with a descriptor parse as
                    // fallback. Non-integer numbers such as "5.1" are skipped.
                    val number = strictPositiveIssue(
                        item.optString("number").ifBlank {
                            Regex("""^(?:.*#)?\s*(\d[\w.]*)""")
                                .find(item.optString("descriptor"))
                                ?.groupValues?.getOrNull(1)
                                .orEmpty()
                        },
                    ) ?: continue
                    val year = readYear(item.optString("key_date")).takeIf { it > 0 }
                        ?: readYear(item.optString("publication_date")).takeIf { it > 0 }
                    discovered += PublishedComicIssue(number, year)
                }
                next = if (payload.isNull("next")) "" else payload.optString("next")
            }
            discovered
        } catch (error: IOException) {
            if (error.message?.contains("HTTP 404") != true) throw error
            emptyList()
        }
        // The first entry per number is kept, along with its year.
        if (overviewIssues.isNotEmpty()) return overviewIssues.distinctBy { it.number }

        // Without an overview, fall back to the series' issue descriptors
        val payload = readJson(seriesUrl)
        // Descriptor entries carry no dates, so these issues have null years.
        val descriptors = payload.optJSONArray("issue_descriptors") ?: JSONArray()
        return buildList {
            for (index in 0 until descriptors.length()) {
                strictPositiveIssue(descriptors.optString(index))?.let { number ->
                    add(PublishedComicIssue(number = number, year = null))
                }
            }
        }.distinctBy { it.number }
    }

    // Uses a 15 s connect and 30 s read timeout and follows redirects. The session cookie is only
    // sent to comics.org paths under /api/, and only when one is set.
    private fun openConnection(urlText: String, accept: String): HttpURLConnection {
        return (URL(urlText).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Collections/1.0 (Android comic lookup)")
            setRequestProperty("Accept", accept)
            val credentials = credentialsProvider()
            val requestUrl = URL(urlText)
            if (requestUrl.host.equals("www.comics.org", ignoreCase = true) &&
                requestUrl.path.startsWith("/api/") &&
                credentials.sessionCookie.isNotBlank()
            ) {
                setRequestProperty("Cookie", credentials.sessionCookie)
            }
        }
    }

    private fun checkResponse(connection: HttpURLConnection, operation: String) {
        // Reading responseCode is what sends the request. Callers must call this before touching
        // the input stream.
        val statusCode = connection.responseCode
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw IOException("Your GCD session has expired. Reconnect the GCD account in Settings.")
        }
        if (statusCode == HTTP_TOO_MANY_REQUESTS) {
            // Retry-After is read as seconds and rounded up to whole minutes, at least 1: 90 gives
            // 2 and 30 gives 1. A date-form header falls back to the generic message.
            val retryMinutes = connection.getHeaderField("Retry-After")
                ?.toLongOrNull()
                ?.let { seconds -> maxOf(1L, (seconds + 59) / 60) }
            val retryMessage = retryMinutes?.let { "Try again in about $it minutes." } ?: "Please try again later."
            throw IOException("GCD is temporarily limiting searches. $retryMessage")
        }
        if (statusCode !in 200..299) {
            throw IOException("$operation request failed with HTTP $statusCode.")
        }
    }

    private data class SeriesMetadata(
        val publisher: String = "",
        val dimensions: String = "",
        val language: String = "",
    )

    private data class PublishedComicIssue(
        val number: Int,
        val year: Int?,
    )

    private data class SeriesIssueCandidate(
        val seriesUrl: String,
        val seriesName: String,
        val publicationYear: Int,
    )

    private fun resolveSeriesMetadata(seriesUrl: String): SeriesMetadata {
        if (seriesUrl.isBlank()) return SeriesMetadata()
        val payload = readJson(seriesUrl)
        val publisherUrl = payload.optString("publisher")
        return SeriesMetadata(
            publisher = publisherUrl.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?.let { url ->
                    runCatching { readJson(url).optString("name") }.getOrDefault("")
                }
                .orEmpty(),
            dimensions = payload.optString("dimensions").cleanJsonValue(),
            language = displayLanguage(payload.optString("language").cleanJsonValue()),
        )
    }

    // Removes a trailing "(1963 series)" or "(1990-1998 series)" tag, ignoring case.
    private fun stripSeriesSuffix(value: String): String =
        value.replace(Regex("""\s*\(\d{4}(?:-\d{4})? series\)\s*$""", RegexOption.IGNORE_CASE), "").trim()

    private fun primarySeriesTitle(value: String): String =
        stripSeriesSuffix(value).substringBefore('[').trim()

    // Keeps only letters and digits in lower case, so "Spider-Man" and "spider man" compare equal.
    private fun normalizeSeries(value: String): String =
        stripSeriesSuffix(value).filter { it.isLetterOrDigit() }.lowercase()

    // The catalog name matches on its main title or on any bracketed alternative, so "Foo [Bar]
    // (1990 series)" matches a request for "Bar".
    private fun matchesSeriesName(catalogName: String, requestedName: String): Boolean {
        val requested = normalizeSeries(requestedName)
        val catalogTitle = stripSeriesSuffix(catalogName)
        val candidates = mutableListOf(catalogTitle.substringBefore('['))
        Regex("""\[([^\]]*)]""").findAll(catalogTitle).forEach { candidates += it.groupValues[1] }
        return candidates.any { normalizeSeries(it) == requested }
    }

    // The order matters because callers stop at the first title that returns matches. The first
    // entry is the title with its Spider-Man spelling aligned to a recognized language word, then
    // the title as typed, then the variants. Duplicates are dropped ignoring case.
    private fun buildSearchTitles(title: String): List<String> {
        val results = mutableListOf<String>()
        val seed = when {
            title.contains("spectaculaire", ignoreCase = true) ->
                title.replace(Regex("""spider[\s-]*man""", RegexOption.IGNORE_CASE), "Spider-Man")
            title.contains("spektakulaire", ignoreCase = true) ->
                title.replace(Regex("""spider[\s-]*man""", RegexOption.IGNORE_CASE), "Spiderman")
            else -> title
        }
        fun add(value: String) {
            val clean = value.trim()
            if (clean.isNotBlank() && results.none { it.equals(clean, ignoreCase = true) }) results += clean
        }
        add(seed)
        add(title)
        // A second pass combines substitutions, for example both a Spider-Man spelling and a
        // language spelling on one title.
        repeat(2) {
            results.toList().forEach { current ->
                add(current.replace(Regex("""spider[\s-]*man""", RegexOption.IGNORE_CASE), "Spider-Man"))
                add(current.replace(Regex("""spider[\s-]*man""", RegexOption.IGNORE_CASE), "Spiderman"))
                add(current.replace(Regex("""spektakulaire""", RegexOption.IGNORE_CASE), "spectaculaire"))
                add(current.replace(Regex("""spectaculaire""", RegexOption.IGNORE_CASE), "spektakulaire"))
            }
        }
        return results
    }

    // Forces https and rewrites the two older image hosts to files2.comics.org.
    private fun normalizeImageUrl(value: String): String =
        value
            .replace(Regex("""^http://""", RegexOption.IGNORE_CASE), "https://")
            .replace("https://files1.comics.org", "https://files2.comics.org", ignoreCase = true)
            .replace("https://images.comics.org", "https://files2.comics.org", ignoreCase = true)

    // Returns "" for a missing key, JSON null or the text "null". Whole numbers lose the ".0" that
    // Double formatting adds, so 48.0 becomes "48".
    private fun jsonText(value: JSONObject, name: String): String {
        val raw = value.opt(name) ?: return ""
        if (raw == JSONObject.NULL) return ""
        return raw.toString().cleanJsonValue().let { text ->
            if (raw is Number) text.removeSuffix(".0") else text
        }
    }

    private fun String.cleanJsonValue(): String =
        trim().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

    private fun displayLanguage(code: String): String =
        lookupLanguageName(code)

    // Unwraps brackets, then takes each amount followed by a three-letter code and returns the
    // cheapest as written. "1.50 USD; 2,00 EUR" gives "1.50 USD". Currencies are not converted
    // before comparing.
    private fun lowestAmount(vararg values: String): String =
        values.asSequence()
            .map { Regex("""\[([^\]]*)]""").replace(it, "\$1") }
            .flatMap { text ->
                Regex("""(\d+(?:[.,]\d+)?)\s*[a-z]{3}\b""", RegexOption.IGNORE_CASE)
                    .findAll(text)
            }
            .mapNotNull { match ->
                match.groupValues[1].replace(',', '.').toDoubleOrNull()?.let { it to match.value.trim() }
            }
            .minByOrNull { it.first }
            ?.second
            .orEmpty()

    // Keeps letters, digits and dots in lower case, so "#12 " and "12" both give "12", and "5.1"
    // stays "5.1".
    private fun normalizeIssue(value: String): String =
        value.trim().filter { it.isLetterOrDigit() || it == '.' }.lowercase()

    // Accepts only plain integers in 1..10000, so "Annual" or "5.1" give null.
    private fun strictPositiveIssue(value: String): Int? =
        value.trim().toIntOrNull().takeIf { it in 1..10_000 }

    // Takes the first standalone four-digit group and returns 0 when there is none.
    private fun readYear(value: String): Int =
        Regex("""\b\d{4}\b""").find(value)?.value?.toIntOrNull() ?: 0

    // Splits on ';', drops parentheticals that mention credited or signed, removes "?" and "None",
    // and de-duplicates ignoring case, keeping the first spelling.
    private fun joinCredits(values: List<String>): String =
        values.flatMap { it.split(';') }
            .map { it.replace(Regex("""\s*\([^)]*(?:credited|signed)[^)]*\)""", RegexOption.IGNORE_CASE), "").trim() }
            .filter { it.isNotBlank() && it != "?" && !it.equals("None", ignoreCase = true) }
            .distinctBy { it.lowercase() }
            .joinToString(", ")

    // URLEncoder writes spaces as '+', which is form encoding, so they become %20 for use in path
    // segments.
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    private companion object {
        // HttpURLConnection defines no constant for 429.
        const val HTTP_TOO_MANY_REQUESTS = 429
    }
}
