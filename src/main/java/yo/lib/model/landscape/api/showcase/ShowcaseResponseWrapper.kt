/*
 * Pairs the raw showcase JSON text with its parsed server showcase info.
 */
package yo.lib.model.landscape.api.showcase

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo

data class ShowcaseResponseWrapper(
    val json: String,
    val serverShowcase: ServerShowcaseInfo)
