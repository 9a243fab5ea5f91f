package pellevan.shared.util

fun String.isEmpty(): Boolean = length == 0

fun String?.trimOrNullIfBlank(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
