/*
 * Returns the highest tag that is not a draft or prerelease, has no prerelease suffix and is newer
 * than installed, or null if no tag qualifies.
 */
package com.altarex.mod

internal object ReleaseSelection {
    fun newestTag(releases: Sequence<PublishedRelease>, installed: String): String? {
        var newest = installed
        var selected: String? = null
        releases.forEach { release ->
            if (!release.draft && !release.prerelease && ReleaseVersion.isStable(release.tag) && ReleaseVersion.isNewer(release.tag, newest)) {
                // Each accepted tag becomes the new bar, so later tags must beat it.
                newest = release.tag
                selected = release.tag
            }
        }
        return selected
    }
}
