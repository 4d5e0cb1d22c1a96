/*
 * Holds the organization user ID and its authentication values as plain mutable fields.
 */
package io.didomi.sdk

class UserRepository {

    // User ID
    var organizationUserId: String? = null
    var organizationUserIdAuthAlgorithm: String? = null
    var organizationUserIdAuthSid: String? = null
    var organizationUserIdAuthSalt: String? = null
    var organizationUserIdAuthDigest: String? = null

    /**
     * Overwrites all four authentication fields together; salt is the only nullable parameter, so
     * passing null clears a previously set salt.
     */
    fun setAuthentication(organizationUserIdAuthAlgorithm: String, organizationUserIdAuthSid: String, organizationUserIdAuthSalt: String?, organizationUserIdAuthDigest: String) {
        this.organizationUserIdAuthAlgorithm = organizationUserIdAuthAlgorithm
        this.organizationUserIdAuthSid = organizationUserIdAuthSid
        this.organizationUserIdAuthSalt = organizationUserIdAuthSalt
        this.organizationUserIdAuthDigest = organizationUserIdAuthDigest
    }
}
