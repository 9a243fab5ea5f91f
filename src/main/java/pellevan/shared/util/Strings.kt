/*
 * Trims a nullable string and returns null when nothing is left.
 */
package pellevan.shared.util

fun String?.trimOrNullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
