package cz.ixneria.tv.ota

/**
 * These values are compiled in, so changing the endpoint, key or digest needs a new build.
 */
object OtaUpdateConfig {
    // Manifest URL, Ed25519 public key (Base64) and expected SHA-256 digest.
    val value =
        OtaConfiguration(
            "https://tv-updates.example/manifest.json",
            "MCowBQYDK2VwAyEAiD4M07h0BeIB6Gt6mgYQ+0JVH8lYrNhMeazBP7zy1uQ=",
            "EC6D673DF5B161847AECFBE23F53FFD6AB1727C13AFCA48300493C33B9B46F2C",
        )
}
