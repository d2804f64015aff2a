package com.dortanex.android.ui

import com.dortanex.core.CloudFile

internal class CloudFileItemKey(
    private val key: (CloudFile) -> Any,
    private val files: List<CloudFile>
) : Function1<Int, Any> {
    /**
     * index must be within files, and key must return non-null.
     */
    override fun invoke(index: Int): Any = key(files[index])
}
