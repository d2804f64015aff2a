/*
 * Holds the paused state of a ProjectFiles list call, so that on resumption list is re-entered
 * with this object as its continuation.
 */
package com.dortanex.android;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class ProjectFilesListResume extends ContinuationImpl {
    /**
     * spill0 keeps a value across the pause, and result stores the value the call resumed with.
     */
    Object spill0;
    int label;
    Object result;
    final ProjectFiles projectFiles;

    @SuppressWarnings({"unchecked", "rawtypes"})
    ProjectFilesListResume(ProjectFiles projectFiles, Continuation<?> completion) {
        super((Continuation) completion);
        this.projectFiles = projectFiles;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Le bit de signe marque une reprise pour la machine à états.
        label |= 0x80000000;
        return projectFiles.list(this);
    }
}
