/*
 * Suspending action that passes its stored language code to model.chooseLanguage whenever it is
 * invoked.
 */
package link.gaudiya.sandhya

import kotlinx.coroutines.CoroutineScope

internal class SettingsLanguageAction(
    private val model: SandhyaModel,
    private val code: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.chooseLanguage(code)
    }
}
