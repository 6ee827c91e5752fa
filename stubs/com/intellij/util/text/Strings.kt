// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.util.text

/** Null for null or empty text. */
fun String?.nullize(): String? = if (isNullOrEmpty()) null else this
