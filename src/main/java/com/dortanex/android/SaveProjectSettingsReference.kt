/*
 * Function value bound to a DortanexRuntime that hands a ProjectLlmSettings object to
 * saveProjectSettings without suspending.
 */
package com.dortanex.android

import com.dortanex.android.settings.ProjectLlmSettings
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity of 1 and the descriptor must both name the same single settings parameter.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SaveProjectSettingsReference(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    DortanexRuntime::class.java,
    "saveProjectSettings",
    "saveProjectSettings(Lcom/dortanex/android/settings/ProjectLlmSettings;)V",
    0,
), (ProjectLlmSettings) -> Unit {
    override fun invoke(projectSettings: ProjectLlmSettings) = (receiver as DortanexRuntime).saveProjectSettings(projectSettings)
}
