/*
 * Parses tags that have an optional leading v, dotted numeric parts and an optional dash suffix of
 * dotted identifiers, and compares two tags. isNewer compares the numeric parts first and then the
 * prerelease identifiers. A tag that fails to parse is never newer.
 */
package com.altarex.mod

import java.math.BigInteger

internal object ReleaseVersion {
    private val pattern = Regex("v?(\\d+(?:\\.\\d+)*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?")

    /**
     * An unmatched optional suffix group yields an empty value, so only tags without a suffix
     * count as stable, and unparseable tags give false.
     */
    fun isStable(tag: String): Boolean = pattern.matchEntire(tag.trim())?.groupValues?.get(2) == ""

    fun isNewer(candidate: String, installed: String): Boolean {
        val next = pattern.matchEntire(candidate.trim()) ?: return false
        val current = pattern.matchEntire(installed.trim()) ?: return false
        // Missing parts count as zero, so 1.2 equals 1.2.0. BigInteger keeps long digit runs from
        // overflowing.
        val nextParts = next.groupValues[1].split('.').map(String::toBigInteger)
        val currentParts = current.groupValues[1].split('.').map(String::toBigInteger)
        for (i in 0 until maxOf(nextParts.size, currentParts.size)) {
            val cmp = (nextParts.getOrElse(i) { BigInteger.ZERO }).compareTo(currentParts.getOrElse(i) { BigInteger.ZERO })
            if (cmp != 0) return cmp > 0
        }
        val nextPre = next.groupValues[2]; val currentPre = current.groupValues[2]
        // With equal numbers, no suffix outranks any suffix, so 1.0.0 is newer than 1.0.0-rc.1.
        if (nextPre == currentPre) return false
        if (nextPre.isEmpty()) return true
        if (currentPre.isEmpty()) return false
        val nextIds = nextPre.split('.'); val currentIds = currentPre.split('.')
        for (i in 0 until minOf(nextIds.size, currentIds.size)) {
            val left = nextIds[i]; val right = currentIds[i]
            // All-digit identifiers compare numerically, so beta.11 beats beta.2.
            val numericLeft = left.takeIf { it.all(Char::isDigit) }?.toBigInteger()
            val numericRight = right.takeIf { it.all(Char::isDigit) }?.toBigInteger()
            // Numeric identifiers rank below alphanumeric ones
            val cmp = when {
                numericLeft != null && numericRight != null -> numericLeft.compareTo(numericRight)
                numericLeft != null -> -1; numericRight != null -> 1; else -> left.compareTo(right)
            }
            if (cmp != 0) return cmp > 0
        }
        // If every shared identifier ties, the longer list wins, so 1.0.0-alpha.1 beats
        // 1.0.0-alpha.
        return nextIds.size > currentIds.size
    }
}
