package fr.synonia.nrj.abstracts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fr.synonia.nrj.BaseApplication

/**
 * A screen fragment: inflates [getLayoutId], and while resumed (its view then exists) is registered on
 * the event bus when [registerBus] says so.
 */
abstract class AbstractFragment : Fragment() {

    abstract fun getLayoutId(): Int

    open fun registerBus(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onResume() {
        super.onResume()
        if (registerBus()) BaseApplication.eventBus!!.register(this)
    }

    override fun onPause() {
        if (registerBus()) BaseApplication.eventBus!!.unregister(this)
        super.onPause()
    }
}
