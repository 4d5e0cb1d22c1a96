/*
 * A single-method logout callback; as a fun interface, a lambda can implement it.
 */
package fr.synonia.auth.utils

fun interface NrjAuthLogoutListener {

    fun onLogOut()
}
