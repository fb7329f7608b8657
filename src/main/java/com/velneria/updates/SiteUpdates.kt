/*
 * Finds the newest APK link for one product, edition and channel in an update page's HTML, then
 * checks a downloaded package's identity against the installed app. latest scans every href,
 * resolves /apps/ links to the update host, drops links that fail trustedUrl, and keeps only file
 * names matching the chosen pattern. It then picks the highest version with compare. validate
 * throws IllegalArgumentException with a user-facing message at the first mismatch, and compare,
 * shared by both paths, rejects versions that are not purely numeric.
 */
package com.velneria.updates

import java.net.URI

object SiteUpdates {
    /**
     * Dot-separated decimal parts only, such as 1.2.10, with no prefix or suffix like v or -beta.
     */
    private val version = Regex("""\d+(?:\.\d+)*""")

    /**
     * Parts compare as numbers, not text, so 1.10 is newer than 1.9 because 10 > 9.
     */
    fun compare(a: String, b: String): Int {
        require(version.matches(a) && version.matches(b)) { "Unsupported app version." }
        val pa = a.split('.').map { it.toInt() }
        val pb = b.split('.').map { it.toInt() }
        // Missing parts count as 0, so 1.2 is older than 1.2.1 and equal to 1.2.0.
        return (0 until maxOf(pa.size, pb.size)).map { pa.getOrElse(it) { 0 }.compareTo(pb.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }

    fun latest(html: String, product: String, edition: String, channel: String): UpdateLink? {
        // Larger input fails with IllegalArgumentException.
        require(html.length <= 2_097_152)
        // Any other product, edition and channel combination makes latest return null.
        val pattern = when {
            product == "CollectHive" && edition in setOf("full", "trial") && channel == "release" ->
                Regex("""CollectHive-(${version.pattern})-$edition\.apk""", RegexOption.IGNORE_CASE)
            product == "Speech" && edition == "prototype" && channel == "prototype" ->
                Regex("""speech-(${version.pattern})-prototype\.apk""", RegexOption.IGNORE_CASE)
            else -> return null
        }
        return Regex("""href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE).findAll(html)
            .mapNotNull { match ->
                var href = match.groupValues[1]
                // Site-relative links are resolved against the update host.
                if (href.startsWith("/apps/")) href = "https://www.updates-site.example$href"
                if (!trustedUrl(href)) return@mapNotNull null
                val path = URI(href).path!!
                if (!path.startsWith("/apps/")) return@mapNotNull null
                // The whole name after /apps/ must match, so links in subfolders or with extra
                // text are skipped.
                val found = pattern.matchEntire(path.removePrefix("/apps/")) ?: return@mapNotNull null
                UpdateLink(found.groupValues[1], href)
            }.maxWithOrNull { a, b -> compare(a.version, b.version) }
    }

    /**
     * A URI that cannot be parsed yields false.
     */
    fun trustedUrl(raw: String): Boolean = runCatching {
        val uri = URI(raw)
        uri.scheme == "https" && uri.host in setOf("www.updates-site.example", "updates-site.example") &&
            uri.port in listOf(-1, 443) && uri.userInfo == null && uri.fragment == null && uri.query == null
    }.getOrDefault(false)

    fun validate(installed: UpdateIdentity, candidate: UpdateIdentity, advertised: String, edition: String, channel: String) {
        require(candidate.packageName == installed.packageName) { "The download is for another app." }
        // Must equal the advertised version and be newer both by version string and by version
        // code.
        require(candidate.version == advertised && compare(candidate.version, installed.version) > 0 && candidate.code > installed.code) { "This package is not a newer compatible update." }
        // An empty installed set fails, so two unsigned identities never count as matching.
        require(installed.certificates.isNotEmpty() && candidate.certificates == installed.certificates) {
            "The update signing identity does not match. Keep the installed app and contact support."
        }
        require(candidate.edition == edition && candidate.channel == channel) { "The download is for another edition or channel." }
    }
}
