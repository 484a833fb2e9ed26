package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment that makes its view in doCreateView, sets its activity's title, handles the back key
 * when its activity asks (doBackPressed) and releases what it holds in doDestroy.
 */
abstract class BaseFragment : Fragment() {
    var logTag = "BaseFragment"

    /**
     * Reads and writes the activity's title; it reads null, and writing does nothing, while the
     * fragment is not attached.
     */
    var title: String?
        get() = activity?.title?.toString()
        set(value) {
            activity?.title = value
        }

    fun setOptionsMenuEnabled(enabled: Boolean) = setHasOptionsMenu(enabled)

    /**
     * Subclasses make the view in doCreateView, which must return a view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        doCreateView(inflater, container, savedInstanceState)

    abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    /** True when the fragment handled the back key. */
    open fun doBackPressed(): Boolean = false

    override fun onDestroy() {
        // doDestroy runs before super.onDestroy, while the fragment's state is still in place.
        doDestroy()
        super.onDestroy()
    }

    open fun doDestroy() {
    }
}
