/*
 * Persists a ReminderQueue as one JSON document through AtomicFile, so a reader sees either the
 * previous complete file or the new one. read validates everything it loads and never throws: a
 * missing file yields a default queue, and any other problem yields a queue in phase failed. write
 * emits the same keys with schemaVersion 1, which read requires.
 */
package link.gaudiya.sandhya.reminders

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

class QueueStore(file: File) {
    private val file = AtomicFile(file)

    fun read(): ReminderQueue {
        val root = try {
            file.openRead().bufferedReader().use {
                JSONObject(it.readText())
            }
        } catch (_: FileNotFoundException) {
            // No file yet means a fresh default queue rather than a failure.
            return ReminderQueue()
        } catch (_: Exception) {
            return ReminderQueue(phase = "failed")
        }
        return try {
            // Each require below throws IllegalArgumentException, which is caught at the end and
            // mapped to a failed queue, as are JSON errors and an unknown AlarmMode name.
            require(root.getInt("schemaVersion") == 1)
            val entriesJson = root.getJSONArray("entries")
            require(entriesJson.length() <= 61)
            val entries = List(entriesJson.length()) { index ->
                ReminderEntry.parse(entriesJson.getJSONObject(index))
            }
            // Duplicate ids reject the whole file.
            require(entries.map { it.id }.distinct().size == entries.size)
            val deliveredJson = root.getJSONObject("delivered")
            require(deliveredJson.length() <= 512)
            val phase = root.getString("phase")
            require(phase in listOf("off", "installing", "active", "failed"))
            val queue = ReminderQueue(
                token = root.getString("token"),
                fingerprint = root.getString("fingerprint"),
                phase = phase,
                mode = AlarmMode.valueOf(root.getString("mode")),
                createdAt = root.getLong("createdAt"),
                until = if (root.isNull("until")) {
                    null
                } else {
                    root.getLong("until")
                },
                entries = entries,
                delivered = deliveredJson.keys().asSequence().associateWith {
                    deliveredJson.getLong(it)
                }
            )
            queue
        } catch (_: FileNotFoundException) {
            ReminderQueue()
        } catch (_: Exception) {
            ReminderQueue(phase = "failed")
        }
    }

    fun write(queue: ReminderQueue) {
        val payload = JSONObject()
            .put("schemaVersion", 1)
            .put("token", queue.token)
            .put("fingerprint", queue.fingerprint)
            .put("phase", queue.phase)
            .put("mode", queue.mode.name)
            .put("createdAt", queue.createdAt)
            .put("until", queue.until ?: JSONObject.NULL)
            .put(
                "entries",
                JSONArray(queue.entries.map { it.json() })
            )
            .put("delivered", JSONObject(queue.delivered))
        val out = file.startWrite()
        try {
            out.write(payload.toString().toByteArray())
            file.finishWrite(out)
        } catch (error: Throwable) {
            // failWrite discards the partial output so the previous file stays intact, then the
            // error is rethrown to the caller.
            file.failWrite(out)
            throw error
        }
    }
}
