/*
 * Declares an IllegalStateException subtype that carries only the message its caller passes in, so
 * catching IllegalStateException also catches it.
 */
package com.dortanex.core

class SttNotReadyException(message: String) : IllegalStateException(message)
