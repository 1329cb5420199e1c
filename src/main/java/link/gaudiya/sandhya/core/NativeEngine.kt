/*
 * Bridges the app to a native library through JSON messages: each action gets schemaVersion 1 and
 * its name, is sent as UTF-8 bytes, and the reply is parsed and must report ok. Before telling the
 * native side where the event catalog is, initialize checks the bundled catalog against the
 * manifest's SHA-256 and installs it under filesDir.
 */
package link.gaudiya.sandhya.core

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

object NativeEngine {
    /**
     * The library loads once, on first use of the object, so a missing library fails there.
     */
    init { System.loadLibrary("SandhyaCore") }

    private external fun nativeRequest(input: ByteArray): ByteArray?

    internal fun request(input: JSONObject): JSONObject {
        val response = nativeRequest(input.toString().toByteArray(Charsets.UTF_8))
            ?: error("Native bridge could not allocate a response")
        val json = JSONObject(String(response, Charsets.UTF_8))
        // Only the schema version is checked here, so callers of request also receive replies
        // whose ok flag is false.
        check(json.getInt("schemaVersion") == 1) { "Unsupported native response" }
        return json
    }

    private fun call(action: String, body: JSONObject.() -> Unit = {}): JSONObject {
        val payload = JSONObject().put("schemaVersion", 1).put("action", action)
        payload.body()
        val response = request(payload)
        // The native error text becomes the exception message, or "native_error" when the reply
        // has none.
        if (!response.getBoolean("ok")) error(response.optString("error", "native_error"))
        return response
    }

    @Synchronized
    fun initialize(context: Context): JSONObject {
        val manifest = context.assets.open("native-content.json").bufferedReader()
            .use { JSONObject(it.readText()) }
        val checksum = manifest.getString("catalogSHA256")
        // Only 64 lowercase hex characters pass, so the checksum can also serve as the file name.
        require(checksum.matches(Regex("[0-9a-f]{64}")))
        val source = context.assets.open("gaurabda-events.json").use { it.readBytes() }
        // Each byte becomes two lowercase hex digits (0x0a gives "0a"), matching the manifest's
        // format.
        val actual = MessageDigest.getInstance("SHA-256").digest(source)
            .joinToString("") { "%02x".format(it) }
        check(actual == checksum) { "Catalog checksum mismatch" }
        File(context.filesDir, "calendar").apply { mkdirs() }.also { dir ->
            val target = File(dir, "$checksum.json")
            // Write through a temporary file so the installed catalog is never left half-written.
            if (!target.exists() || !target.readBytes().contentEquals(source)) {
                // The temporary file is created in the target directory, so the rename stays
                // within one directory.
                val temporary = File.createTempFile("catalog-", ".tmp", dir)
                try {
                    temporary.outputStream().use {
                        it.write(source)
                        // Syncing forces the bytes to disk before the rename makes them visible
                        // under the final name.
                        it.fd.sync()
                    }
                    check(temporary.renameTo(target)) { "Cannot install calendar catalog" }
                } finally {
                    // After a successful rename there is nothing left to delete; after a failure
                    // this removes the leftover.
                    temporary.delete()
                }
            }
            // This return leaves initialize itself, handing back the native reply.
            return call("initialize") { put("catalogPath", target.absolutePath) }
        }
    }

    fun presets(): List<JSONObject> {
        val places = call("presets").getJSONArray("places")
        // No places gives an empty list.
        return List(places.length()) { places.getJSONObject(it) }
    }

    fun calculate(date: String, place: JSONObject) = call("calculate") {
        put("date", date)
        put("place", place)
    }

    fun reminders(now: Double, preferences: JSONObject) = call("reminders") {
        put("now", now)
        put("preferences", preferences)
    }
}
