/*
 * Forwards the chosen Personality to the runtime's selectPersonality through a one-argument
 * callback.
 */
package com.dortanex.android

import com.dortanex.core.Personality

internal class SelectPersonalityRef(private val receiver: DortanexRuntime) : Function1<Personality, Unit> { override fun invoke(persona: Personality) { receiver.selectPersonality(persona) } }
