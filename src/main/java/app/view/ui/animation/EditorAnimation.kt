package app.view.ui.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.widget.EditText
import rs.lib.mp.event.EventDispatcher

/** Shows a hidden editor, fading it in; onStart and onFinish are dispatched as it starts and ends. */
class EditorAnimation(private val editor: EditText) {
    val onStart = EventDispatcher<Any?>()
    val onFinish = EventDispatcher<Any?>()

    fun start() {
        // Alpha is zeroed before the view is shown, so it never shows at full opacity first.
        editor.alpha = 0f
        editor.visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(editor, View.ALPHA, 0f, 1f)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) = onStart.dispatch(null)

            // onAnimationEnd also fires after a cancel, so onFinish is dispatched then too.
            override fun onAnimationEnd(animation: Animator) = onFinish.dispatch(null)
        })
        animator.start()
    }
}
