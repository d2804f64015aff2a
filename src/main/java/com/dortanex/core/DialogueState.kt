/*
 * Enumerates the phases a voice dialogue can be in.
 */
package com.dortanex.core

enum class DialogueState { IDLE, LISTENING, TRANSCRIBING, THINKING, SPEAKING, INTERRUPTED, ERROR, CANCELLED }
