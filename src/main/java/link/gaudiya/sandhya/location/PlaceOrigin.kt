/*
 * Where a place candidate came from: a device fix or a search.
 */
package link.gaudiya.sandhya.location

enum class PlaceOrigin { GPS, SEARCH }
