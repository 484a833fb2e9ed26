/*
 * Provides a comment input panel that connects a shared CommentsViewModel to a SignInViewModel
 * inside onCreateView, passing tokens, sign-in and sign-out requests and toast messages between
 * them through lambda fields. The send button first reveals the hidden editor with an animation,
 * and later taps post the trimmed text. The IME send action also posts, once the editor has been
 * set up. setShowHeader must be called before the view is created, because the header's visibility
 * is read only there.
 */
package app.comment.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import app.view.ui.animation.EditorAnimation

import com.squareup.picasso.Picasso

import lib.android.ui.view.util.ViewUtils

import rs.lib.mp.DebugFlags
import rs.lib.mp.event.EventFactory
import rs.lib.mp.locale.Localizer

import yo.app.R
import yo.comments.api.commento.model.Commenter
import yo.host.YoHost

class CommentEditFragment: Fragment() {
    private var showHeader = false
    private lateinit var header: View
    private lateinit var name: TextView
    private lateinit var image: ImageView
    private lateinit var editor: EditText
    private lateinit var send: View
    private lateinit var login: Button
    private var signInEnabled = false
    private lateinit var viewModel: CommentsViewModel
    private lateinit var signInViewModel: SignInViewModel

    /**
     * Send is enabled only when input is allowed and the trimmed text is non-empty. For example,
     * value true with text "  " leaves send disabled. The sign-in state listener calls this with
     * false while signing in, which disables both views.
     */
    fun setInputEnabled(value: Boolean) {
        send.isEnabled = value && editor.text.trim().isNotEmpty()
        editor.isEnabled = value
    }

    fun setShowHeader(showHeader: Boolean) {
        this.showHeader = showHeader
    }

    /**
     * The sign-in view model gets first look at each activity result, and only results it does not
     * handle reach the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.comment_edit_fragment, container, false)
        // Inflation happens before this check, so a detached fragment returns null without wiring
        // any view model.
        val activity = activity ?: return null

        // comments view model
        viewModel = ViewModelProviders.of(activity).get(CommentsViewModel::class.java)
        viewModel.commenter.observe(viewLifecycleOwner, androidx.lifecycle.Observer<Commenter> {
            if (it != null) {
                updateCommenter()
            }
        })
        viewModel.onMessage = { msg, length -> Toast.makeText(activity, msg, length).show() }
        // Applies a commenter that was already loaded before this view was created.
        if (viewModel.commenter.value != null) {
            updateCommenter()
        }

        // sign in view model
        signInViewModel = ViewModelProviders.of(checkNotNull(this.activity)).get(SignInViewModel::class.java)
        signInViewModel.signInClient = YoHost.getInstance().firebaseAuth.createSignInClient(activity)
        signInViewModel.errorListener = { msg, length -> Toast.makeText(activity, msg, length).show() }
        signInViewModel.stateListener = { signingIn -> setInputEnabled(!signingIn) }
        // Null tokens are ignored, and only a non-null token is passed on to the comments view
        // model.
        signInViewModel.tokenListener = { token -> if (token != null) viewModel.onSignInSuccess(token) }
        // The comments model asks for sign-in through this hook, and the sign-in model then
        // reports sign-out back to it through signOutListener.
        viewModel.onSignInRequired = { signInViewModel.startSignIn() }
        signInViewModel.signOutListener = { viewModel.onSignedOut() }
        signInViewModel.intentLauncher = { intent, requestCode -> startActivityForResult(intent, requestCode) }
        viewModel.onSignOutRequested = { signInViewModel.signOut() }
        // signInEnabled becomes true only in edit mode, so the login button can appear only then,
        // and only while logged out.
        if (DebugFlags.isEditMode) {
            signInEnabled = true
        }
        viewModel.loggedIn.observe(viewLifecycleOwner, androidx.lifecycle.Observer<Boolean> {
            ViewUtils.setVisible(login, signInEnabled && !it)
        })

        send = view.findViewById(R.id.button)
        send.setOnClickListener { sendOrShowEditor() }
        // Starts disabled because the editor begins empty.
        send.isEnabled = false
        header = view.findViewById(R.id.header)
        header.visibility = if (showHeader) View.VISIBLE else View.GONE
        editor = view.findViewById(R.id.editor)
        editor.setHint(Localizer.translate("Add a comment"))
        editor.addTextChangedListener(object: TextWatcher {
            //////////////////////////////////////////////////////// TextWatcher
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?: return
                // Whitespace-only text keeps send disabled.
                send.isEnabled = s.trim().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        image = view.findViewById(R.id.image)
        login = view.findViewById(R.id.login)
        login.setOnClickListener { signInViewModel.startSignIn() }
        return view
    }

    /**
     * While the editor is GONE, a tap runs the reveal animation instead of posting. Send stays
     * disabled during the animation, and on finish it is re-enabled and the editor gets focus and
     * the keyboard.
     */
    private fun sendOrShowEditor() {
        if (editor.visibility == View.GONE) {
            val animation = EditorAnimation(editor)
            animation.onStart.add(EventFactory.create {
                send.isEnabled = false
            })
            animation.onFinish.add(EventFactory.create {
                send.isEnabled = true
                setupEditor()
            })
            animation.start()
            return
        }
        submitComment()
    }

    override fun onDestroyView() {
        // Cancels any sign-in still in progress before the view is torn down.
        signInViewModel.cancelSignIn()
        super.onDestroyView()
    }

    private fun updateCommenter() {
        // Without a header, the photo and name are not loaded.
        if (!showHeader) {
            return
        }
        val commenter = viewModel.commenter.value
        if (commenter != null) {
            Picasso.get().load(commenter.photoUri).into(image)
            name.text = commenter.name
        }
    }
    private fun setupEditor() {
        editor.requestFocus()
        showKeyboard()
        // Installed only after the reveal animation finishes. Returning false leaves the action
        // unconsumed, so default IME handling still runs.
        editor.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when (actionId) {
                    EditorInfo.IME_ACTION_SEND -> submitComment()
                }
                return false
            }
        })
    }

    private fun submitComment() {
        val text = editor.text.trim().toString()
        // Text that is empty after trimming posts nothing and leaves the keyboard open. The editor
        // is not cleared here.
        if (text.isNotEmpty()) {
            hideKeyboard()
            viewModel.postComment(text)
        }
    }

    private fun hideKeyboard() {
        // Looks up the input method service through the fragment's context.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editor.windowToken, 0)
    }

    private fun showKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editor, 0)
    }
}
