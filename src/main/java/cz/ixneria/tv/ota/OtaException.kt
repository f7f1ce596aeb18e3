/*
 * Wraps an OTA failure kind, using its user message as the exception message.
 */
package cz.ixneria.tv.ota

class OtaException(
    val kind: OtaFailureKind,
    cause: Throwable? = null,
) : Exception(kind.userMessage, cause)
