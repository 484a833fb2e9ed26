package app.res.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import rs.lib.mp.thread.ThreadController

/**
 * An activity whose work runs on the thread of the controller it is given: onCreate and onDestroy
 * check that thread and hand on to doCreate and doDestroy.
 */
abstract class BaseActivity<F : Fragment>(protected val threadController: ThreadController) : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first, so the activity is set up before doCreate sees it.
        super.onCreate(savedInstanceState)
        threadController.checkThread()
        doCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // doDestroy runs before super.onDestroy, the reverse of the order used on creation.
        threadController.checkThread()
        doDestroy()
        super.onDestroy()
    }

    /** The action bar's up arrow closes the screen. */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    protected abstract fun doCreate(savedInstanceState: Bundle?)

    protected open fun doDestroy() {
    }
}
