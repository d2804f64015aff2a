/*
 * Holds the paused state of a ProjectFiles append call, so that on resumption the call is
 * re-entered with this object as its continuation.
 */
package com.dortanex.android;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

final class ProjectFilesAppendResume extends ContinuationImpl {
    /**
     * The spill fields keep values across a pause, and result stores the value the call resumed
     * with.
     */
    Object spill0;
    Object spill1;
    Object spill2;
    int label;
    Object result;
    final ProjectFiles projectFiles;

    @SuppressWarnings({"unchecked", "rawtypes"})
    ProjectFilesAppendResume(ProjectFiles projectFiles, Continuation<?> completion) {
        super((Continuation) completion);
        this.projectFiles = projectFiles;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Le bit de signe marque une reprise pour la machine à états.
        label |= 0x80000000;
        return projectFiles.append(null, null, this);
    }
}
