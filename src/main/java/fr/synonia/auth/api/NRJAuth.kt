package fr.synonia.auth.api

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import fr.synonia.auth.utils.NrjAuthLoginListener

/* Facade for the account API; every member is a no-op stub */
object NRJAuth {
    fun setup(auth: Context, authAppConfig: NRjAuthAppConfig) {

    }

    /**
     * onResult is never invoked, so callers get no result.
     */
    fun login(act: AppCompatActivity, onResult: (Boolean) -> Unit) {

    }

    /** Always reports that no user is logged **/
    fun isLogged(): Boolean {
        return false

    }

    /**
     * Returns 0 whether or not setup or login ran.
     */
    fun getUserId(): Int {
        return 0

    }

    fun getUserEmail(): String {
        return ""

    }

    /**
     * The listener is dropped, so its callbacks never fire.
     */
    fun setLoginListener(listener: NrjAuthLoginListener) {

    }
}
