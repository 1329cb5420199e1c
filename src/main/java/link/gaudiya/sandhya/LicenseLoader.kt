package link.gaudiya.sandhya

import android.content.Context

/** Loads bundled license texts from the app assets. */
internal fun loadLicenseTexts(context: Context): List<Pair<String, String>> =
    listOf(
        "ThirdPartyNotices.txt",
        "Swift-LICENSE.txt",
        "ICU-LICENSE.txt",
        "NDK-NOTICE.txt",
    ).map { name ->
        name to context.assets.open(name).bufferedReader().use { it.readText() }
    }
