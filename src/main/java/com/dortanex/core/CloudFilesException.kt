/*
 * An exception that carries only a message text, with no cause.
 */
package com.dortanex.core

class CloudFilesException(message: String) : Exception(message)
