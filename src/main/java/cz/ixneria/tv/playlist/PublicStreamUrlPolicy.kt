/*
 * Decides whether a stream URL may be fetched: isStructurallyAllowed checks only the URL text, and
 * requirePublic also resolves the host and checks every returned address. Both accept only http or
 * https URLs without user info whose host is not a local-only name and not a non-public address.
 * isPrivateAddress holds the address rules and serves both the literal check and the resolved
 * check.
 */
package cz.ixneria.tv.playlist

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import kotlin.experimental.and

object PublicStreamUrlPolicy {
    /**
     * Any parsing error yields false instead of an exception, and a URI without a host gives an
     * empty host, which fails.
     */
    fun isStructurallyAllowed(value: String): Boolean = runCatching {
        val uri = URI(value)
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        scheme in setOf("http", "https") &&
            uri.userInfo == null &&
            host.isNotBlank() &&
            !isLocalHostname(host) &&
            !isPrivateAddressLiteral(host)
    }.getOrDefault(false)

    fun requirePublic(
        value: String,
        resolver: (String) -> Array<InetAddress> = InetAddress::getAllByName,
    ): URI {
        val uri = URI(value)
        if (!isStructurallyAllowed(value)) throw UnsafeStreamUrlException()
        // A lookup failure becomes the same exception as a policy failure. The resolver parameter
        // lets the lookup be replaced and defaults to InetAddress.getAllByName.
        val addresses = try { resolver(uri.host) } catch (_: Exception) { throw UnsafeStreamUrlException() }
        // An empty result is rejected, and one non-public address among several is enough to
        // reject.
        if (addresses.isEmpty() || addresses.any(::isPrivateAddress)) throw UnsafeStreamUrlException()
        return uri
    }

    private fun isLocalHostname(host: String): Boolean {
        return host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local") ||
            host.endsWith(".internal") || host.endsWith(".home.arpa")
    }

    private fun isPrivateAddressLiteral(host: String): Boolean = runCatching {
        // Only hosts containing a colon or made of digits and dots are parsed, so getByName does
        // no DNS lookup here; names are left to requirePublic.
        val isNumericHost = host.contains(':') || host.matches(Regex("[0-9.]+"))
        if (!isNumericHost) return false
        InetAddress.getByName(host).let(::isPrivateAddress)
    }.getOrDefault(false)

    private fun isPrivateAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress) return true
        val bytes = address.address
        if (address is Inet4Address) {
            val a = bytes[0].toInt() and 255
            val b = bytes[1].toInt() and 255
            val c = bytes[2].toInt() and 255
            return a == 0 || a >= 224 ||
                a == 100 && b in 64..127 ||
                a == 192 && b == 0 && c == 0 ||
                a == 198 && b in 18..19 ||
                a == 192 && b == 0 && c == 2 ||
                a == 198 && b == 51 && c == 100 ||
                a == 203 && b == 0 && c == 113
        }
        if (bytes.size == 16) {
            // IPv4-mapped IPv6 address (::ffff:a.b.c.d): check the embedded IPv4 address.
            if (bytes.take(10).all { it.toInt() == 0 } && bytes[10] == 255.toByte() && bytes[11] == 255.toByte()) {
                return isPrivateAddress(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
            }
            // Rejects fc00::/7, everything outside 2000::/3, 2001:db8::/32 and 2002::/16. For
            // example, a first byte of 0x30 masked with 0xe0 gives 0x20 and passes, while 0x40
            // gives 0x40 and is rejected.
            if (bytes[0] and 0xfe.toByte() == 0xfc.toByte() ||
                bytes[0] and 0xe0.toByte() != 0x20.toByte() ||
                bytes[0] == 0x20.toByte() && bytes[1] == 0x01.toByte() && bytes[2] == 0x0d.toByte() && bytes[3] == 0xb8.toByte() ||
                bytes[0] == 0x20.toByte() && bytes[1] == 0x02.toByte()
            ) return true
        }
        return false
    }
}
