// Stand-in for the host platform (the IDE that hosts the SSH layer): a plain working replacement, called members only.
package com.intellij.openapi.project

/** An open project; the SSH layer only passes it on. */
interface Project
