/*
 * Shows one landscape as a card screen. It reads the item and location arguments, then shows
 * either a child card fragment (portrait layout) or a square thumbnail (landscape layout). For
 * non-native landscapes it loads the manifest, and it fills the author link, night icon and
 * binding property from the landscape info. Menu and button actions go through CardActions, the
 * repositories, the unlock dialog and the share controller. The finishing paths here all go
 * through finishWithResult, which puts the original arguments plus results into the activity
 * result. Sharing is gated by myIsSharePending: a share waits first for the CardViewModel card
 * load and then for the manifest task, and only then calls startShare.
 */
package yo.host.ui.landscape.card

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso

import app.comment.ui.CommentsFragment
import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import app.ui.fragment.BaseFragment
import lib.android.DeviceInfo
import app.log.Logger
import app.res.landscape.builtin.ShortIdCodec
import lib.core.geometry.Size
import lib.android.ui.view.util.TextViewUtils
import lib.android.ui.view.util.ViewUtils
import lib.android.ui.web.BrowserUtil
import rs.lib.mp.locale.Localizer as Local
import yo.app.R
import yo.host.YoHost as Host
import yo.host.model.HostInfo
import yo.host.model.HostModel
import yo.host.ui.landscape.ToolbarNavigationListener
import yo.host.ui.landscape.controller.BindingModel
import yo.host.ui.landscape.controller.CardActions
import yo.host.ui.landscape.dialog.BindingDialogBuilder
import yo.host.ui.landscape.dialog.BindingItemsAdapter
import yo.host.ui.landscape.dialog.FriendPromoDialogController
import yo.host.ui.landscape.model.LandscapeItem
import yo.host.ui.landscape.repository.AuthorLandscapeRepository
import yo.host.ui.landscape.repository.LandscapeItemFactory
import yo.host.ui.landscape.repository.RecentLandscapeRepository
import yo.host.ui.landscape.util.CardSizeUtil
import yo.host.ui.landscape.util.ShareUtil
import yo.host.ui.landscape.cover.thumbnail.ThumbnailRenderer
import yo.host.ui.landscape.viewmodel.state.BindingDialogState
import yo.host.ui.landscape.viewmodel.state.SkyEraserActionData
import yo.host.ui.landscape.viewmodel.state.binding.BindingState
import yo.lib.android.view.PropertyView
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.skyeraser.activity.SkyEraserActivity
import yo.skyeraser.core.SelectionInfoRepository
import yo.skyeraser.ui.view.ProgressView

/**
 * The arguments come from createArguments. onCreate requires the "item" parcelable, and the lazy
 * properties read the other keys on first access.
 */
class LandscapeCardFragment : BaseFragment() {

    /**
     * Inflated in doCreateView. The view getters below search it, so they fail if read before
     * doCreateView has run.
     */
    private lateinit var rootView: ViewGroup
    /**
     * The open binding list dialog. applyBindingDialogState treats null as meaning no dialog is on
     * screen.
     */
    private var myListDialog: androidx.appcompat.app.AlertDialog? = null

    private lateinit var landscapeItem: LandscapeItem
    /**
     * Wired up only when isGeoLocation is true. Its isModified flag is read by finishWithResult
     * and doBackPressed.
     */
    private val bindingModel = BindingModel()

    /**
     * With a Bundle present, a missing key gives false here and 0 for bindingType, so checkNotNull
     * only fails when arguments is null. A missing "locationName" returns null and throws.
     */
    private val isGeoLocation: Boolean by lazy {
        checkNotNull(arguments?.getBoolean("isGeoLocation"))
    }

    private val locationName: String by lazy {
        checkNotNull(arguments?.getString("locationName"))
    }

    private val bindingType: Int by lazy {
        checkNotNull(arguments?.getInt("bindingType"))
    }

    private lateinit var progress: ProgressView
    private lateinit var bindingProperty: PropertyView
    /**
     * Used only by the landscape layout. setupThumbnailView disposes and replaces it, and
     * onDestroyView disposes it.
     */
    private var myThumbnail: ThumbnailRenderer? = null
    private lateinit var cardViewModel: CardViewModel
    private lateinit var nightView: AppCompatImageView
    private lateinit var toolbar: Toolbar
    /**
     * Set when CardActions reports a landscape change. It makes a back press finish with code 12
     * and adds "edited" to the open result.
     */
    private var myEdited = false
    /**
     * The card size times 1.5, truncated. For example, 200 gives 300, so the open button in the
     * landscape layout becomes 600 wide.
     */
    private val myThumbnailSize by lazy {
        (CardSizeUtil.computeSize(checkNotNull(activity)) * 1.5f).toInt()
    }
    /**
     * Non-null only while a manifest load runs. startManifestLoad refuses to start a second one,
     * and its finish handler clears this field.
     */
    private var myManifestLoadTask: LandscapeManifestLoadTask? = null
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var myLandscapeCardShareController: LandscapeCardShareController
    /**
     * True from a share request that has to wait until startShare runs or the wait fails. The
     * loading callbacks act on it.
     */
    private var myIsSharePending = false
    /**
     * Non-null while the unlock dialog is shown. This blocks a second dialog from opening on
     * repeated clicks.
     */
    private var unlockDialog: AlertDialog? = null
    private val myCardActions = CardActions()
    private val blackColor = Color.BLACK
    /**
     * The status bar color from before the card turned it black. onHiddenChanged puts it back.
     */
    private var savedStatusBarColor = 0

    /**
     * Looked up on every access. On API levels above 19 it is also set to bold each time.
     */
    private val authorView: TextView
        get() {
            val view = checkNotNull(rootView.findViewById<TextView>(R.id.author))
            if (Build.VERSION.SDK_INT > 19) {
                view.typeface = Typeface.DEFAULT_BOLD
            }
            return view
        }

    /**
     * The cast throws unless a CardFragment sits in R.id.card_fragment, which setupCardFragment
     * puts there only in the portrait layout.
     */
    private val cardFragment: CardFragment
        get() = childFragmentManager.findFragmentById(R.id.card_fragment) as CardFragment

    private val logoutButton: Button
        get() = rootView.findViewById(R.id.logout)

    private val thumbnailImage: ImageView
        get() = thumbnailContainer.findViewById(R.id.thumbnail)

    private val thumbnailContainer: View
        get() = rootView.findViewById(R.id.thumbnail_container)

    init {
        // Calls Picasso.get(), which creates the shared Picasso instance on its first call.
        Picasso.get()
        logTag = "LandscapeCardFragment"
    }


    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The item's info is refreshed from the shared collection by URL. It can still be null for
        // a non-native landscape until its manifest loads.
        val item = checkNotNull(arguments?.getParcelable<LandscapeItem>("item"))
        item.info = LandscapeInfoCollection.geti().get(item.landscapeUrl)
        landscapeItem = item

        // Phones are locked to portrait. onHiddenChanged releases the lock when the fragment is
        // hidden.
        if (!DeviceInfo.isTablet) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setOptionsMenuEnabled(true)

        myCardActions.onSkyEraserAction.add { info ->
            startSkyEraserAction(info ?: error("Required value was null."))
        }

        // If the changed URL differs from this card, the activity finishes with code 12. If it is
        // the same landscape, the item is rebuilt from fresh info and the card or thumbnail is
        // redrawn.
        myCardActions.onLandscapeChange.add {
            // landscape update requested
            myEdited = true

            if (landscapeItem.landscapeUrl != it) {
                finishWithResult(12)
            } else {
                val landscapeUrl = it ?: error("Required value was null.")
                val selectionInfoRepository = SelectionInfoRepository(activity ?: error("Required value was null."))
                val info = LandscapeInfoCollection.geti()[landscapeUrl] ?: error("Required value was null.")
                // The rebuilt item always has source "author", so later menu builds show the
                // author actions.
                landscapeItem = LandscapeItemFactory.create("author", info, selectionInfoRepository)
                if (isPortraitOrientation()) {
                    cardFragment.refreshCardFragment()
                } else {
                    setupThumbnailView()
                }
                applyLandscapeInfo(requireLandscapeInfo())
            }
        }
    }

    /**
     * Throws while info is still null, for example before a non-native manifest has loaded.
     */
    private fun requireLandscapeInfo(): LandscapeInfo {
        return landscapeItem.info ?: error("Required value was null.")
    }


    /**
     * Visibility depends on the item source. "author" shows Edit, Delete, Properties and Share;
     * "recent" shows Delete and Share; any other source shows only Share.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.landscape_card_menu, menu)
        val isAuthorVisible = "author" == landscapeItem.source
        val isRecentVisible = "recent" == landscapeItem.source
        var item = menu.findItem(R.id.action_edit)
        item.title = Local.translate("Edit")
        item.isVisible = isAuthorVisible

        item = menu.findItem(R.id.action_share)
        item.title = Local.translate("Share")
        item.isVisible = true

        item = menu.findItem(R.id.action_delete)
        item.title = Local.translate("Delete")
        item.isVisible = isRecentVisible || isAuthorVisible

        item = menu.findItem(R.id.action_props)
        item.title = Local.translate("Properties")
        item.isVisible = isAuthorVisible

        // Runs again after inflation so that the toolbar children present at this point also get a
        // transparent background.
        setupTransparentToolbarChildren()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Uses the portrait layout when the device is portrait or forced to portrait; otherwise it
        // uses the _land layout with a thumbnail.
        val layout = if (!isPortraitOrientation()) R.layout.landscape_card_fragment_land else R.layout.landscape_card_fragment
        rootView = inflater.inflate(layout, container, false) as ViewGroup
        val activity = checkNotNull(activity) as AppCompatActivity

        // Created once per view. Its callbacks are set each time startShare runs, and
        // onDestroyView resets it.
        myLandscapeCardShareController = LandscapeCardShareController(activity)

        toolbar = rootView.findViewById<View>(R.id.toolbar) as Toolbar
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(ToolbarNavigationListener(activity))
        // Only the portrait layout gets the transparent toolbar and the black status bar.
        val isLandscapeCardTransparent = isPortraitOrientation()

        if (isLandscapeCardTransparent) {
            val transparentColor = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(transparentColor)
            setupTransparentToolbarChildren()
        }

        // The status bar color API needs Lollipop. The previous color is saved so onHiddenChanged
        // can restore it.
        if (isLandscapeCardTransparent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            savedStatusBarColor = activity.window.statusBarColor
            activity.window.statusBarColor = blackColor
        }

        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Scoped to the activity, so its state outlives this view. doDestroy removes both
        // listeners added here.
        cardViewModel = ViewModelProviders.of(activity).get(CardViewModel::class.java)
        cardViewModel.loadingState.addListener {
            onCardLoading(checkNotNull(it))
        }
        // A card load counts as successful only when the event carries a bitmap.
        cardViewModel.cardData.addListener { event ->
            onCardLoadingFinished(event?.bitmap != null)
        }

        if (isLandscapeCardTransparent) {
            // card fragment
            setupCardFragment()
        } else {
            // card thumbnail
            setupThumbnailView()
        }

        val landscapeId = landscapeItem.landscapeUrl
        title = Local.translate("Landscape")

        progress = rootView.findViewById<View>(R.id.progress) as ProgressView
        nightView = rootView.findViewById<View>(R.id.night) as AppCompatImageView

        // Run again in onStart so the Unlock or Open label follows the license state when the
        // fragment comes back.
        updateOpenButton()

        logoutButton.text = Local.translate("Logout")
        // commentsViewModel is assigned a few lines below. The lambda reads it only on click,
        // after that assignment.
        logoutButton.setOnClickListener { commentsViewModel.requestSignOut() }

        commentsViewModel = ViewModelProviders.of(activity).get(CommentsViewModel::class.java)
        // The logout button is visible only while signed in, observed for the view's lifecycle.
        commentsViewModel.loggedIn.observe(viewLifecycleOwner, Observer {
            ViewUtils.setVisible(logoutButton, it)
        })

        val signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        // Disables logout while sign-in work is in progress.
        signInViewModel.progressListener = {
            logoutButton.isEnabled = !it
        }
        // Logout signs out through the sign-in client also before the comments' editor exists.
        signInViewModel.signInClient = Host.geti().firebaseAuth.createSignInClient(activity)
        // Sign-out requests from the comments side are passed on to the sign-in view model.
        commentsViewModel.onSignOutRequested = { signInViewModel.signOut() }

        // setup landscape
        if (landscapeItem.showTitle) {
            // A null title falls back to "Landscape" before translation.
            title = Local.translate(landscapeItem.title ?: "Landscape")
        }

        // Non-native landscapes load their manifest asynchronously. Native ones read the
        // collection directly and skip filling the UI if no info is found.
        if (!LandscapeInfo.isNative(landscapeItem.landscapeUrl)) {
            startManifestLoad()
        } else {
            val info = LandscapeInfoCollection.geti().get(landscapeItem.landscapeUrl)
            if (info != null) applyLandscapeInfo(info)
        }

        bindingProperty = rootView.findViewById<View>(R.id.landscape_binding) as PropertyView

        // When isGeoLocation is false, the binding property is left as inflated and bindingModel
        // is never started.
        if (isGeoLocation) {
            setupBindingProperty()
            initBindingController()
        }

        // Server info is shown only for remote or native landscape ids.
        if (LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)) {
            childFragmentManager.beginTransaction().run {
                replace(R.id.server_info_fragment, ServerInfoFragment.newInstance(landscapeItem))
                commit()
            }
        }

        // The comments fragment is added only for items with comments and when the store check
        // passes. The landscape id is encoded with ShortIdCodec first.
        if (landscapeItem.hasComments() && HostInfo.store != HostModel.Store.HUAWEI) {
            childFragmentManager.beginTransaction().run {
                replace(R.id.comment_fragment, CommentsFragment.newInstance(ShortIdCodec.encode(landscapeItem.landscapeId)))
                commit()
            }
        }

        return rootView
    }

    override fun onStart() {
        updateOpenButton()
        super.onStart()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = checkNotNull(activity)
        val isLandscapeCardTransparent = isPortraitOrientation()

        if (hidden) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.statusBarColor = savedStatusBarColor
            }
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            if (isLandscapeCardTransparent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.statusBarColor = blackColor
            }
        }
    }

    /**
     * forcePortraitLayout overrides the real orientation, so every portrait branch in this class
     * follows it too.
     */
    private fun isPortraitOrientation(): Boolean = DeviceInfo.forcePortraitLayout || resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    private fun startManifestLoad(): LandscapeManifestLoadTask {
        // Only one load may run at a time. awaitManifestLoad reuses the running task instead of
        // calling this again.
        check(myManifestLoadTask == null) { "Manifest load task already created" }
        val task = LandscapeManifestLoadTask(landscapeItem.landscapeUrl)
        // On success the info is read back from the shared collection. It is stored on the item
        // only if the item had none, and then applied to the views. The field is cleared whether
        // or not the load succeeded.
        task.onFinishSignal.once {
            if (task.isSuccess()) {
                val info = LandscapeInfoCollection.geti().get(landscapeItem.landscapeUrl)
                if (info != null) {
                    if (landscapeItem.info == null) {
                        landscapeItem.info = info
                    }
                    applyLandscapeInfo(info)
                }
            }
            myManifestLoadTask = null
        }
        myManifestLoadTask = task
        task.start()
        // Returned so awaitManifestLoad can attach its own finish handler.
        return task
    }

    private fun setupThumbnailView() {
        // Disposes any earlier renderer, for example on a landscape change, before a new one
        // loads.
        myThumbnail?.dispose()
        // Keeps the author text inside the thumbnail width. With a size of 300 and a margin of 16,
        // the width is 268.
        authorView.maxWidth = myThumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        val imageParams = thumbnailImage.layoutParams
        imageParams.width = myThumbnailSize
        imageParams.height = myThumbnailSize
        thumbnailImage.layoutParams = imageParams
        val thumbnail = ThumbnailRenderer(activity ?: error("Required value was null."))
        thumbnail.setSize(Size(myThumbnailSize, myThumbnailSize))
        thumbnail.onBitmapReady.add { bitmap ->
            if (bitmap != null) {
                thumbnailImage.scaleType = ImageView.ScaleType.CENTER_CROP
                thumbnailImage.setImageBitmap(bitmap)
            }
        }
        thumbnail.load(landscapeItem)
        myThumbnail = thumbnail
        thumbnailContainer.setOnClickListener { openLandscape() }
    }

    private fun updateOpenButton() {
        val button = rootView.findViewById<MaterialButton>(R.id.button)
        val licenseManager = Host.geti().model.licenseManager
        // The Unlock label shows only when the license is limited and the item is locked. Both
        // labels call openLandscape, which checks the same conditions again.
        if (licenseManager.isLimited() && landscapeItem.isLocked) {
            button.text = Local.translate("Unlock landscape")
            button.icon = ContextCompat.getDrawable(checkNotNull(activity), R.drawable.ic_key_24dp_v)
        } else {
            button.icon = null
            button.text = Local.translate("Open")
        }
        button.setOnClickListener { openLandscape() }
        // In the landscape layout the button is twice the thumbnail size.
        if (!isPortraitOrientation()) {
            val layoutParams = button.layoutParams
            layoutParams.width = myThumbnailSize * 2
            button.layoutParams = layoutParams
        }
    }

    private fun setupTransparentToolbarChildren() {
        val activity = checkNotNull(activity)
        for (i in 0 until toolbar.childCount) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
    }

    private fun confirmDeleteDialog() {
        val builder = AlertDialog.Builder(activity)
        // The landscape title is passed as the {0} argument of the translated message; "No" does
        // nothing.
        builder.setMessage(Local.translate("Delete landscape \"{0}\"?", arrayOf(landscapeItem.title)))
                .setPositiveButton(Local.translate("Yes")) { _, _ -> deleteLandscape() }.setNegativeButton(Local.translate("No")) { _, _ -> }
        builder.create().show()
    }

    private fun deleteLandscape() {
        // The progress view is made non-cancelable and stays up until onDeleteFinished.
        showLoadingProgress()
        // Only "author" and "recent" items can be deleted. The menu offers Delete only for those
        // two sources.
        when (landscapeItem.source) {
            "author" -> AuthorLandscapeRepository.deleteLandscape(landscapeItem) { result -> onDeleteFinished(result) }
            "recent" -> RecentLandscapeRepository.deleteLandscape(landscapeItem) { result -> onDeleteFinished(result) }
            else -> throw IllegalStateException("Not implemented")
        }
    }

    private fun onDeleteFinished(isSuccess: Boolean) {
        hideProgress()
        if (isSuccess) {
            // On success the activity finishes with code 11. On failure the card stays open and
            // shows an error toast.
            finishWithResult(11)
        } else {
            Toast.makeText(activity, Local.translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onEditClicked() {
        myCardActions.edit(landscapeItem)
    }

    private fun openLandscape() {
        val licenseManager = Host.geti().model.licenseManager
        // A locked item under a limited license opens the unlock dialog instead of finishing.
        if (licenseManager.isLimited()) {
            if (landscapeItem.isLocked) {
                onUnlockClicked()
                return
            }
        }
        finishWithLandscape()
    }

    private fun onPropsClicked() {
        myCardActions.openProperties(landscapeItem)
    }

    private fun onShareClicked() {
        if (myIsSharePending) return
        val activity = activity ?: error("Required value was null.")
        // Content and local landscapes are shared at once through a chooser with request code 11.
        // The other branches below wait for the card and then for the manifest.
        if (LandscapeInfo.isContentUrl(landscapeItem.landscapeUrl) || LandscapeInfo.isLocal(landscapeItem.landscapeUrl)) {
            // direct share
            startActivityForResult(ShareUtil.createChooserIntent(ShareUtil.createShareIntent(activity, requireLandscapeInfo())), 11)
            return
        }
        // The !! throws if loadingState has no value yet.
        Logger.info("LandscapeCardFragment", "onShareClick: isLoading=${cardViewModel.loadingState.value!!} isLoaded=${cardViewModel.cardData.value}")
        // Three cases set the pending flag. If the card is still loading, onCardLoadingFinished
        // continues. If no bitmap is loaded, a card load starts here. If the card is loaded but
        // the manifest is missing, awaitManifestLoad continues.
        if (cardViewModel.loadingState.value!!) {
            // still loading
            myIsSharePending = true
        } else if (cardViewModel.cardData.value?.bitmap == null) {
            // not loaded. Try to load from here
            myIsSharePending = true
            cardViewModel.landscapeItem = landscapeItem
            cardViewModel.loadCard()
        } else {
            if (!checkNotNull(landscapeItem.info).hasManifest()) {
                // manifest not loaded yet
                myIsSharePending = true
                awaitManifestLoad()
            }
        }
        // While a share is pending, the progress view stays visible and startShare is left to the
        // callbacks.
        if (myIsSharePending) {
            ViewUtils.setVisible(progress, true)
            return
        }
        startShare()
    }

    private fun onUnlockClicked() {
        Logger.info("LandscapeCardFragment", "onUnlockClicked")
        // Repeated clicks are ignored while the dialog exists.
        if (unlockDialog != null) {
            Logger.info("LandscapeCardFragment", "onUnlockClicked: dialog is still visible")
            return
        }
        val activity = activity!!
        val controller = FriendPromoDialogController(activity)
        // Clearing on dismiss lets the next click open a fresh dialog; closing from the controller
        // dismisses the current one.
        controller.onDismiss.once {
            unlockDialog = null
        }
        controller.onClose.once {
            unlockDialog?.dismiss()
        }
        unlockDialog = controller.createDialog(landscapeItem.landscapeUrl).apply { show() }
    }

    private fun startShare() {
        Logger.info("LandscapeCardFragment", "startShare")
        // Clears the pending flag and wires new callbacks before every share. The resulting intent
        // is started with request code 11.
        myIsSharePending = false
        myLandscapeCardShareController.errorCallback = { message -> showToast(message) }
        myLandscapeCardShareController.loadingCallback = { isLoading ->
            ViewUtils.setVisible(progress, isLoading)
        }
        myLandscapeCardShareController.intentCallback = {
            startActivityForResult(it, 11)
        }
        myLandscapeCardShareController.shareAsync(landscapeItem)
    }

    private fun finishWithLandscape() {
        // "edited" is put only after a landscape change. The landscape URL becomes the result data
        // URI.
        val resultData = Bundle().apply {
            if (myEdited) putBoolean("edited", true)
        }
        finishWithResult(Activity.RESULT_OK, resultData, Uri.parse(landscapeItem.landscapeUrl))
    }

    /**
     * The extras merge in this order: the original arguments first, then resultData, so result
     * keys override same-named argument keys. bindingPropItem is added only for geo location with
     * a modified binding.
     */
    private fun finishWithResult(code: Int, resultData: Bundle = Bundle(), uri: Uri? = null) {
        Logger.info("LandscapeCardFragment", "finishWithCode: code=$code")
        if (isGeoLocation) {
            if (bindingModel.isModified) {
                resultData.putInt("bindingPropItem", bindingModel.getSelectedIndex())
            }
        }
        val activity: Activity = checkNotNull(activity)
        val intent = Intent()
        intent.putExtras(checkNotNull(arguments))
        intent.putExtras(resultData)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    private fun startSkyEraserAction(data: SkyEraserActionData) {
        // Request code 5 opens properties and 7 opens the landscape; any other code starts
        // nothing. The same code is used for startActivityForResult so CardActions can match the
        // result.
        val intent: Intent = when (data.requestCode) {
            5 -> {
                Intent(activity, SkyEraserActivity::class.java).apply { setAction(SkyEraserActivity.ACTION_OPEN_PROPERTIES) }
            }

            7 -> {
                Intent(activity, SkyEraserActivity::class.java).apply { setAction(SkyEraserActivity.ACTION_OPEN_LANDSCAPE) }
            }

            else -> return
        }

        intent.data = data.uri

        startActivityForResult(intent, data.requestCode)
    }

    private fun setupBindingProperty() {
        val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(margin)
        bindingProperty.setTitle(Local.translate("Where to show the landscape?"))
        // Clicks only ask the model to open the dialog; applyBindingDialogState builds the dialog
        // when the model's state says it is visible.
        bindingProperty.setOnClickListener { bindingModel.openDialog() }
    }

    private fun initBindingController() {
        bindingModel.isGeoLocation = isGeoLocation
        bindingModel.locationName = locationName
        // Listeners are attached before setBindingType and start so any state these emit reaches
        // the views. A null state throws.
        bindingModel.onStateChange.add { applyBindingState(it ?: error("Required value was null.")) }
        bindingModel.onDialogStateChange.add { applyBindingDialogState(it ?: error("Required value was null.")) }
        bindingModel.setBindingType(bindingType)
        bindingModel.start()
    }

    private fun applyBindingState(state: BindingState) {
        ViewUtils.setVisible(bindingProperty, state.isVisible)
        bindingProperty.setSummary(state.summary)
    }

    private fun applyBindingDialogState(state: BindingDialogState) {
        // Three cases: a dialog open but state hidden dismisses it; a dialog open and state
        // visible only moves the selection; no dialog and state visible builds a new one.
        if (myListDialog != null && !state.isVisible) {
            myListDialog!!.dismiss()
            myListDialog = null
            return
        }
        if (myListDialog != null && state.isVisible) {
            (myListDialog!!.listView.adapter as BindingItemsAdapter).setSelectedIndex(state.selectedIndex)
            return
        }
        if (!state.isVisible) return

        val dialog = BindingDialogBuilder().apply {
            title = Local.translate("Where to show the landscape?")
            details = state.details
            selectedIndex = state.selectedIndex
            items = state.items ?: error("Required value was null.")
            onCancel.once { bindingModel.onDialogCancel() }
            // Clears the field before notifying the model, so a later visible state creates a new
            // dialog.
            onDismiss.once {
                myListDialog = null
                bindingModel.onDialogDismiss()
            }

            onItemSelected.add { selectedIndex ->
                bindingModel.selectItem(selectedIndex ?: error("Required value was null."))
            }
        }

        val activity = activity ?: error("Required value was null.")
        myListDialog = dialog.create(activity).apply { show() }
    }

    private fun setupCardFragment() {
        childFragmentManager.beginTransaction().apply {
            // Portrait only. Clicks on the container open the landscape, which goes through the
            // same lock check as the button.
            replace(R.id.card_fragment, CardFragment.newInstance(landscapeItem))
            commit()
        }
        rootView.findViewById<View>(R.id.card_fragment).setOnClickListener { openLandscape() }
    }

    private fun onCardLoading(isLoading: Boolean) {
        Logger.info("LandscapeCardFragment", "onCardLoading: loading=$isLoading isSharePending=$myIsSharePending")
        // Progress follows card loading only while a share is waiting.
        if (myIsSharePending) {
            ViewUtils.setVisible(progress, isLoading)
            return
        }
        myIsSharePending = false
    }

    private fun onCardLoadingFinished(isSuccess: Boolean) {
        Logger.info("LandscapeCardFragment", "onCardLoadingFinished: loaded=$isSuccess isSharePending=$myIsSharePending")
        // When a share is pending: a failed load shows an error toast; a success without a
        // manifest keeps the flag and waits for it; a success with a manifest starts the share. In
        // every branch except the manifest wait, the flag is cleared.
        if (myIsSharePending) {
            if (!isSuccess) {
                showToast(null)
            } else if (!checkNotNull(landscapeItem.info).hasManifest()) {
                // still load manifest
                awaitManifestLoad()
                return
            } else {
                startShare()
            }
        }
        myIsSharePending = false
    }

    private fun awaitManifestLoad() {
        // Reuses the running load or starts one. Its handler requires the share to still be
        // pending; check throws otherwise.
        val task = myManifestLoadTask ?: startManifestLoad()
        task.onFinishSignal.once {
            check(myIsSharePending)
            myIsSharePending = false
            if (task.isSuccess()) {
                startShare()
            } else {
                showToast(null)
            }
        }
    }

    private fun applyLandscapeInfo(info: LandscapeInfo) {
        // An empty photoAuthor hides the author view. Otherwise the name becomes a link that opens
        // photoUrl in a browser.
        val haveAuthor: Boolean = info.manifest.defaultView.photoAuthor.isNotEmpty()
        val authorVisible = if (haveAuthor) View.VISIBLE else View.GONE
        authorView.visibility = authorVisible
        if (haveAuthor) {
            val author = info.manifest.defaultView.photoAuthor
            val authorUrl = info.manifest.defaultView.photoUrl
            TextViewUtils.setLinkText(authorView, author) { BrowserUtil.openUrl(authorUrl) }
        }

        // The night icon shows if any manifest view has ID_NIGHT. A null views list hides it.
        val views = info.manifest.views
        var haveNight = false
        if (views != null) {
            for (view in views) {
                if (view.id == LandscapeViewInfo.ID_NIGHT) {
                    haveNight = true
                    break
                }
            }
        }
        nightView.visibility = if (haveNight) View.VISIBLE else View.GONE
    }

    private fun showToast(text: String?) {
        // A null message shows the translated "Error".
        val msg = text ?: Local.translate("Error")
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun doBackPressed(): Boolean {
        // After an edit, back finishes with code 12 and consumes the event.
        if (myEdited) {
            finishWithResult(12)
            return true
        }

        // A new item with a changed binding sets RESULT_OK and finishes, but super.doBackPressed
        // still runs afterwards.
        if (landscapeItem.isNew && bindingModel.isModified) {
            finishWithResult(Activity.RESULT_OK)
        }
        return super.doBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every listed item returns true; unknown ids go to the superclass.
            R.id.action_edit -> onEditClicked()
            R.id.action_props -> onPropsClicked()
            R.id.action_delete -> confirmDeleteDialog()
            R.id.action_share -> onShareClicked()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showLoadingProgress() {
        val message = Local.translate("Please wait...")
        progress.setText(message)
        progress.setCancelable(false)
        ViewUtils.setVisible(progress, true)
    }

    private fun hideProgress() {
        ViewUtils.setVisible(progress, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // CardActions gets the first chance at results from the edit, properties and sky eraser
        // requests.
        if (myCardActions.handleActivityResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        // Dismisses the unlock dialog so it does not outlive the view.
        val dialog = unlockDialog
        if (dialog != null) {
            dialog.dismiss()
            unlockDialog = null
        }
        bindingModel.dispose()
        myLandscapeCardShareController.reset()
        val task = myManifestLoadTask
        if (task != null) {
            // Listeners are removed before cancel so no finish handler touches the destroyed
            // views.
            task.onFinishSignal.removeAll()
            task.cancel()
            myManifestLoadTask = null
        }
        val thumbnail = myThumbnail
        if (thumbnail != null) {
            thumbnail.dispose()
            myThumbnail = null
        }
        super.onDestroyView()
    }

    override fun doDestroy() {
        // Runs after the view is gone. This also detaches the view model listeners, which were
        // added per view but live with the activity-scoped model.
        myCardActions.dispose()
        cardViewModel.loadingState.removeAllListeners()
        cardViewModel.cardData.removeAllListeners()
        super.doDestroy()
    }

    companion object {
        /**
         * The keys match those read by onCreate and the lazy properties. bindingType defaults to
         * 1.
         */
        fun createArguments(
                locationName: String,
                isGeoLocation: Boolean,
                landscapeItem: Parcelable,
                bindingType: Int = 1): Bundle {

            return Bundle().apply {
                putString("locationName", locationName)
                putBoolean("isGeoLocation", isGeoLocation)
                putInt("bindingType", bindingType)
                putParcelable("item", landscapeItem)
            }
        }
    }
}
