/*
 * Checks that Y_2.R, read through toInstant, yields the expected instant at midnight UTC for the
 * given arguments.
 */
package com.intellij.R.e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import org.junit.jupiter.api.Test;

class Y_2Test {

  @Test
  void givesTheDateAtMidnightInTheHiddenZone() {
    assertEquals(Instant.parse("2024-01-31T00:00:00Z"), Y_2.R(2024, 0, 31, 0L).toInstant());
  }
}
