/*
 * Holds one app release and converts it to and from a JSON manifest. json writes the same keys
 * that parse reads. parse throws instead of returning a partial value: require failures raise
 * IllegalArgumentException, and missing or mistyped keys raise JSONException.
 */
package link.gaudiya.sandhya.updates

import java.net.URI
import org.json.JSONObject

data class AppRelease(
    val code: Long,
    val name: String,
    val url: String,
    val bytes: Long,
    val sha256: String,
    val minSdk: Int,
    val notesRu: String,
    val notesEn: String,
) {
    /**
     * Any language other than exactly "ru" gets the English notes.
     */
    fun notes(language: String): String = if (language == "ru") notesRu else notesEn

    fun json(): JSONObject =
        JSONObject()
            .put("schemaVersion", 1)
            .put("applicationId", "link.gaudiya.sandhya")
            .put("versionCode", code)
            .put("versionName", name)
            .put("apkUrl", url)
            .put("bytes", bytes)
            .put("sha256", sha256)
            .put("minSdk", minSdk)
            .put("notes", JSONObject().put("ru", notesRu).put("en", notesEn))

    companion object {
        fun parse(text: String): AppRelease {
            // The size cap counts UTF-8 bytes rather than characters and is checked before any
            // parsing.
            require(text.toByteArray(Charsets.UTF_8).size <= 32_768)
            val json = JSONObject(text)
            require(json.getInt("schemaVersion") == 1)
            require(json.getString("applicationId") == "link.gaudiya.sandhya")
            val code = json.getLong("versionCode")
            val name = json.getString("versionName")
            val url = json.getString("apkUrl")
            // A malformed URL throws URISyntaxException here.
            val uri = URI(url)
            // Only a plain HTTPS link to the expected release file is accepted.
            require(uri.scheme == "https" && uri.host == "apk-host.example" &&
                uri.rawUserInfo == null && uri.port == -1 && uri.rawQuery == null &&
                uri.rawFragment == null && uri.path == "/Sandhya-$name.apk")
            val length = json.getLong("bytes")
            val sha = json.getString("sha256")
            val minimum = json.getInt("minSdk")
            // versionCode must be a positive Int-sized value, the name must have three dotted
            // numbers such as 2.10.0, the hash must be 64 lowercase hex digits, and the size must
            // be between 1 and MAX_APK_BYTES.
            require(code in 1..2147483647L && name.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) &&
                length in 1L..MAX_APK_BYTES && sha.matches(Regex("[0-9a-f]{64}")) && minimum in 26..100)
            val notes = json.getJSONObject("notes")
            val ru = notes.getString("ru")
            val en = notes.getString("en")
            // These lengths count UTF-16 chars, not bytes.
            require(ru.length <= 4_000 && en.length <= 4_000)
            return AppRelease(code, name, url, length, sha, minimum, ru, en)
        }
    }
}
