/*
 * Passes the whole preferences object to the store's save.
 */
package link.gaudiya.sandhya

internal fun SandhyaModel.saveLanguage(next: AppPreferences) = store.save(next)
