/*
 * Orders stored projects by lowercased name, so "alpha" sorts before "Beta".
 */
package com.dortanex.android

import com.dortanex.core.StoredProject

class ProjectNameComparator<T> : Comparator<StoredProject> {
    override fun compare(a: StoredProject, b: StoredProject): Int =
        a.name.lowercase().compareTo(b.name.lowercase())
}
