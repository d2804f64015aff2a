package com.dortanex.android

import android.net.Uri
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app's folders of models, left out of the full backup: they reinstall. */
private val MODEL_FOLDERS = setOf("llm", "models")

/** Writes the settings' export into [uri], the file the create-document picker made. */
internal fun DortanexRuntime.writeSettingsExport(uri: Uri) {
    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(settings.exportJson().toByteArray()) }
        ?: error("Écriture impossible.")
}

/** Writes into [uri] a .zip of the settings' export and the app's files (the conversation history among them), models left out. */
internal fun DortanexRuntime.writeFullExport(uri: Uri) {
    val files = context.filesDir
    val out = context.contentResolver.openOutputStream(uri, "wt") ?: error("Écriture impossible.")
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("settings.json"))
        zip.write(settings.exportJson().toByteArray())
        files.walkTopDown().onEnter { it == files || it.relativeTo(files).path !in MODEL_FOLDERS }.filter { it.isFile }.forEach { file ->
            zip.putNextEntry(ZipEntry("files/" + file.relativeTo(files).invariantSeparatorsPath))
            file.inputStream().use { it.copyTo(zip) }
        }
    }
}

/** Replaces the settings with the export in [uri], the file the open-document picker gave. */
internal fun DortanexRuntime.readSettingsImport(uri: Uri) {
    settings.importJson(context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } ?: error("Fichier illisible."))
}
