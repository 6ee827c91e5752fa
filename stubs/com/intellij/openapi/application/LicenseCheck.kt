// Stand-in for the host platform's licence server: it always refuses; no key, setting or date changes that.
package com.intellij.openapi.application

object LicenseCheck {
  /** Whether the licence covers the feature: never, here. */
  @JvmStatic
  fun isLicensed(feature: String): Boolean = false
}
