package com.dortanex.android.ui

import com.dortanex.core.CloudFile

internal object CloudFileNullContentType : (CloudFile) -> Any? {
    /**
     * Returns null for every item, so it never tells files apart.
     */
    override fun invoke(item: CloudFile): Any? = null
}
