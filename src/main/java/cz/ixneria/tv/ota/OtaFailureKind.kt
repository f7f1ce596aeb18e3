package cz.ixneria.tv.ota

/**
 * Every OtaException carries exactly one of these kinds.
 */
enum class OtaFailureKind { NETWORK, MANIFEST, SIGNATURE, APK, INSTALL, CANCELED }
