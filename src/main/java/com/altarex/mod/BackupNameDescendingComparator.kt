package com.altarex.mod

import java.io.File

private class BackupNameDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(b.name, a.name)
}
