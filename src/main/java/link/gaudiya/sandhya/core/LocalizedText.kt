package link.gaudiya.sandhya.core

import org.json.JSONObject

/**
 * A text in both app languages; any language other than "ru" reads the English one.
 */
data class LocalizedText(val ru: String, val en: String) {
    fun text(language: String): String = if (language == "ru") ru else en

    fun toJson(): JSONObject = JSONObject().put("ru", ru).put("en", en)

    companion object {
        fun parse(json: JSONObject) = LocalizedText(json.getString("ru"), json.getString("en"))
    }
}
