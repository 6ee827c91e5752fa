// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package org.jetbrains.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks text shown to a person. */
@Retention(RetentionPolicy.CLASS)
public @interface Nls {
}
