/*
 * A callable click handler that passes the file's path to onOpenFolder for folders and to
 * onOpenFile otherwise.
 */
package com.dortanex.android.ui

import com.dortanex.core.CloudFile

internal class CloudFileClickAction(
    private val file: CloudFile,
    private val onOpenFolder: (String) -> Unit,
    private val onOpenFile: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (file.isFolder) onOpenFolder(file.path) else onOpenFile(file.path)
    }
}
