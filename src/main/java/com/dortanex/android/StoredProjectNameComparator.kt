/*
 * Orders stored projects by name, ignoring case via Locale.ROOT, so "beta" sorts before "Gamma".
 */
package com.dortanex.android

import com.dortanex.core.StoredProject
import java.util.Locale

class StoredProjectNameComparator : Comparator<StoredProject> {
    override fun compare(a: StoredProject, b: StoredProject): Int = compareValues(
        a.name.lowercase(Locale.ROOT),
        b.name.lowercase(Locale.ROOT),
    )
}
