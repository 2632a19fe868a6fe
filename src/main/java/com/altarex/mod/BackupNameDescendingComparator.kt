/*
 * Sorts files by name in descending order by comparing b's name against a's.
 */
package com.altarex.mod

import java.io.File

internal class BackupNameDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.name, a.name)
}
