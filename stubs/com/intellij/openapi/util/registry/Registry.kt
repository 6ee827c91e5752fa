// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.util.registry

import java.util.Properties

/** Settings by key: defaults from registry.properties, a system property of the same name overrides. */
object Registry {
  private val defaults = Properties().apply {
    Registry::class.java.getResourceAsStream("/registry.properties")?.use { load(it) }
  }

  /**
   * Unknown keys throw IllegalArgumentException here, while the platform throws
   * MissingResourceException.
   */
  private fun value(key: String): String =
    System.getProperty(key) ?: defaults.getProperty(key) ?: throw IllegalArgumentException("Unknown registry key: $key")

  @JvmStatic
  fun `is`(key: String): Boolean = value(key).trim().toBoolean()

  @JvmStatic
  fun intValue(key: String): Int = value(key).trim().toInt()
}
