package com.dortanex.android.ui

import com.dortanex.core.CloudFile

internal class CloudFileItemContentType(
    private val contentType: (CloudFile) -> Any?,
    private val files: List<CloudFile>
) : Function1<Int, Any?> {
    /**
     * index must be within files; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(files[index])
}
