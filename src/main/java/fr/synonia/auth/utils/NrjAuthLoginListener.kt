package fr.synonia.auth.utils

/**
 * Implementers must supply both methods; neither has a default body.
 */
interface NrjAuthLoginListener {
    /** Called when user logged in **/
    fun onLogIn()

    /** Called when user logged out **/
    fun onLogOut()
}
