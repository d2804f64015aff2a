package com.dortanex.core

/** Les outils de fichiers du projet. */
object ProjectFileTools {

    /**
     * Each call builds fresh tool instances sharing the same store.
     */
    fun all(files: ProjectFileStore): List<LlmTool> = listOf(
        ListProjectFilesTool(files),
        ReadProjectFileTool(files),
        WriteProjectFileTool(files),
        DeleteProjectFileTool(files),
    )
}
