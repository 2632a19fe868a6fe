/*
 * Holds a release tag plus the draft and prerelease flags used to filter it.
 */
package com.altarex.mod

internal data class PublishedRelease(val tag: String, val draft: Boolean, val prerelease: Boolean)
