/*
 * Shows one landscape's comments in a list, along with a retry button, a progress indicator and a
 * child comment editor. The landscape id comes from the fragment arguments set by newInstance and
 * is handed to the activity-scoped CommentsViewModel. In onCreateView the fragment registers
 * LiveData observers and plain callback properties on the view model, and onDestroyView clears
 * those callbacks again. Row actions go through a popup menu and then back into the view model.
 * The view model answers with item callbacks, a delete confirmation dialog, or an email intent for
 * reports.
 */
package app.comment.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comments.CommentsViewModel
import app.comments.UserProfile
import lib.android.ui.view.util.setVisible
import rs.lib.mp.locale.Localizer
import yo.app.R

class CommentsFragment: Fragment() {
    companion object {
        /**
         * The id is stored under "shortId", which is the key that the shortId getter reads back.
         */
        fun newInstance(shortLandscapeId: String): CommentsFragment {
            return CommentsFragment().apply {
                arguments = Bundle().apply {
                    putString("shortId", shortLandscapeId)
                }
            }
        }
    }

    private lateinit var viewModel: CommentsViewModel
    private lateinit var comments: RecyclerView
    private lateinit var retry: Button
    private lateinit var progress: View
    /**
     * Read on every access; it throws IllegalStateException if the fragment was created without
     * newInstance.
     */
    private val shortId get() = checkNotNull(arguments?.getString("shortId"))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.comments_fragment, container, false)
        // The view model is scoped to the activity, so it outlives this view and keeps the
        // landscape path across view recreation.
        viewModel = ViewModelProviders.of(checkNotNull(activity)).get(CommentsViewModel::class.java)
        viewModel.landscapePath = shortId
        retry = view.findViewById(R.id.retry)
        retry.setText(Localizer.translate("Retry"))
        retry.setOnClickListener { viewModel.retryRequest() }
        progress = view.findViewById(R.id.progress)
        // While a comment is sending, the progress indicator is shown and editor input is
        // disabled. If no editor is attached yet, only the progress indicator changes.
        viewModel.onSendingChanged = onSendingChanged@{
            progress.setVisible(it)
            val fragment = findCommentEditFragment() ?: return@onSendingChanged
            fragment.setInputEnabled(!it)
        }
        // Each emission replaces the editor with a new instance and rebuilds the whole adapter. A
        // null list throws.
        viewModel.commentItems.observe(viewLifecycleOwner, {
            showEditor()
            renderComments(checkNotNull(it))
        })
        viewModel.emptyState.observe(viewLifecycleOwner, {
            retry.setVisible(it)
        })
        // Editor input follows this flag directly, unlike onSendingChanged, which applies its
        // inverse.
        viewModel.onInputEnabledChanged = onInputEnabledChanged@{
            val fragment = findCommentEditFragment() ?: return@onInputEnabledChanged
            fragment.setInputEnabled(it)
        }
        viewModel.onItemRemoved = {
            comments.adapter?.notifyItemRemoved(it)
            // The last comment gone, the list shows its placeholder row instead.
            if (viewModel.commentItems.value.isNullOrEmpty()) comments.adapter?.notifyDataSetChanged()
        }
        viewModel.onItemUpdated = {
            comments.adapter?.notifyItemChanged(it)
        }
        viewModel.onDeleteRequested = {
            showDeleteDialog()
        }
        viewModel.onReportRequested = {subject, text ->
            sendEmail(subject, text)
        }
        // The item callbacks above use comments, and initialize() runs last, so every view and
        // callback is set before the view model starts.
        comments = view.findViewById(R.id.comments)
        viewModel.initialize()
        return view
    }

    /**
     * The view model outlives the view, so its callbacks are cleared here; otherwise it would keep
     * calling into destroyed views and holding them in memory.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.onSendingChanged = null
        viewModel.onInputEnabledChanged = null
        viewModel.onItemRemoved = null
        viewModel.onItemUpdated = null
        viewModel.onDeleteRequested = null
        viewModel.onReportRequested = null
    }

    private fun renderComments(comments: List<UserProfile>) {
        // A fresh layout manager and adapter are created on every emission rather than updating
        // the existing adapter.
        this.comments.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        this.comments.adapter = CommentsAdapter().apply {
            submitComments(comments)
        }
    }

    private fun sendEmail(subject:String, message:CharSequence) {
        // ACTION_SENDTO with a mailto: URI limits the targets to mail apps. The chooser lets the
        // user pick one each time.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            type = "message/rfc822"
            data = Uri.parse("mailto:")
        }
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("abuse@company.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, message)
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            // Without a matching app, startActivity throws, and a toast reports the problem
            // instead of crashing.
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showEditor() {
        val editFragment = CommentEditFragment()
        editFragment.setShowHeader(false)
        val transaction = childFragmentManager.beginTransaction()
        // Replace rather than add, so repeated comment emissions keep only one editor in the
        // container.
        transaction.replace(R.id.comment_edit_fragment, editFragment)
        transaction.commit()
    }

    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.translate("Delete comment?"))
        builder.setMessage(Localizer.translate("Do you really want to delete the comment?"))
        // Deletion acts on the comment chosen earlier through selectComment in the row menu.
        builder.setPositiveButton(Localizer.translate("Delete"),
            object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    viewModel.deleteSelectedComment()
                }
            })
        builder.setNegativeButton(Localizer.translate("Cancel"),
            CancelClickListener
        )
        builder.create().show()
    }

    /**
     * MenuBuilder and MenuPopupHelper are restricted library classes, hence the lint suppression.
     */
    @SuppressLint("RestrictedApi")
    private fun showCommentMenu(view: View, position: Int, comment: UserProfile) {
        val popupMenu = PopupMenu(checkNotNull(activity), view)
        popupMenu.inflate(R.menu.comment_menu)
        val menu = popupMenu.menu
        // Items are looked up by index, so this relies on comment_menu listing delete first and
        // report second.
        val deleteItem = menu.getItem(0)
        deleteItem.title = Localizer.translate("Delete")
        deleteItem.icon = ContextCompat.getDrawable(checkNotNull(activity), R.drawable.ic_baseline_delete_24)
        deleteItem.isVisible = comment.syncFlags.deletable
        val reportItem = menu.getItem(1)
        reportItem.title = Localizer.translate("Report")
        reportItem.icon = ContextCompat.getDrawable(checkNotNull(activity), R.drawable.ic_outline_report_24)
        reportItem.isVisible = comment.syncFlags.reportable
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                // Delete only selects here; the confirmation dialog shown through
                // onDeleteRequested performs the action.
                R.id.delete -> viewModel.selectComment(position)
                R.id.report -> viewModel.reportComment(position)
            }
            // Returning true marks every click as handled, including ids that match neither
            // branch.
            true
        }
        val context = checkNotNull(activity)
        // MenuPopupHelper is used so that the item icons are shown
        val popup = MenuPopupHelper(context, popupMenu.menu as MenuBuilder, view)
        popup.setForceShowIcon(true)
        popup.show()
    }

    private inner class CommentsAdapter(): RecyclerView.Adapter<BaseCommentViewHolder>() {

        private var comments = emptyList<UserProfile>()

        /**
         * View type 0 inflates the placeholder layout; any other type inflates a comment row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCommentViewHolder {
            val inflater = parent.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            val holder: BaseCommentViewHolder
            if (viewType == 0) {
                val itemView = inflater.inflate(R.layout.empty_comments_item_view, parent, false)
                holder = EmptyViewHolder(itemView)
            } else {
                val itemView = inflater.inflate(R.layout.comment_item_view, parent, false)
                holder = CommentViewHolder(itemView)
            }
            return holder
        }

        /**
         * This replaces the whole list and redraws all rows without diffing.
         */
        fun submitComments(value: List<UserProfile>) {
            comments = value
            notifyDataSetChanged()
        }

        /**
         * The placeholder row has nothing to bind, so only comment holders are filled in.
         */
        override fun onBindViewHolder(holder: BaseCommentViewHolder, position: Int) {
            if (holder is CommentViewHolder) {
                holder.bind(comments[position])
            }
        }

        /**
         * For example, 0 comments give 1 placeholder row, and 3 comments give 3 rows of type 1.
         */
        override fun getItemCount(): Int {
            return if (comments.isEmpty()) 1 else comments.size
        }

        // 0 is the single placeholder row shown for an empty list, 1 is a comment row
        override fun getItemViewType(position: Int): Int {
            if (comments.isEmpty()) {
                return 0
            }
            return 1
        }

    }

    private open class BaseCommentViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {

    }

    private inner class CommentViewHolder(itemView: View): BaseCommentViewHolder(itemView) {
        private val nameView = itemView.findViewById<TextView>(R.id.name)
        private val messageView = itemView.findViewById<TextView>(R.id.message)

        private val actionView = itemView.findViewById<View>(R.id.button)

        fun bind(commentItem: UserProfile) {
            nameView.text = commentItem.name
            messageView.text = commentItem.text
            // The position is read when the button is clicked, not when the row is bound, so it
            // follows any removals made since binding.
            actionView.setOnClickListener { showCommentMenu(actionView, adapterPosition, commentItem) }
            // The action button is hidden when the comment allows neither delete nor report.
            actionView.setVisible(commentItem.syncFlags.hasActions())
        }

    }

    private inner class EmptyViewHolder(itemView: View): BaseCommentViewHolder(itemView) {

    }

    /**
     * This returns null when the container is empty. A fragment of another type in that container
     * would make the cast throw.
     */
    private fun findCommentEditFragment(): CommentEditFragment? {
        return childFragmentManager.findFragmentById(R.id.comment_edit_fragment) as CommentEditFragment?
    }
}
