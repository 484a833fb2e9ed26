/*
 * Shows a landscape cover in a plain ImageView sized by CardSizeUtil. It takes the LandscapeItem
 * from its arguments, which newInstance sets, and hands it to a CardViewModel shared across the
 * activity. The bitmap arrives either through the direct bitmapCallback or as a CardData event.
 * Both are detached in onDestroyView so later loads do not reach the destroyed view.
 */
package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import rs.lib.mp.event.EventListener
import yo.host.ui.landscape.model.LandscapeItem
import yo.host.ui.landscape.util.CardSizeUtil

/**
 * The card of a landscape: its cover, loaded by the activity's CardViewModel.
 */
class CardFragment : Fragment() {
    private lateinit var image: ImageView
    private lateinit var viewModel: CardViewModel
    /**
     * Ignores null data and cards whose cover could not be loaded, leaving the current image.
     */
    private val onCardData = EventListener<CardData?> { data -> data?.bitmap?.let { image.setImageBitmap(it) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        image = ImageView(requireContext())
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CardSizeUtil.computeSize(requireContext()))
        // Scoped to the activity, so every card fragment in it shares one view model and its last
        // item.
        viewModel = ViewModelProviders.of(requireActivity()).get(CardViewModel::class.java)
        // Throws IllegalStateException when the fragment was made without newInstance's item.
        viewModel.landscapeItem = checkNotNull(requireArguments().getParcelable<LandscapeItem>("item"))
        viewModel.bitmapCallback = { bitmap: Bitmap -> image.setImageBitmap(bitmap) }
        viewModel.cardData.add(onCardData)
        refreshCardFragment()
        return image
    }

    /** Loads the card again, unless it is loading. */
    fun refreshCardFragment() {
        if (!viewModel.loadingState.value) viewModel.loadCard()
    }

    override fun onDestroyView() {
        viewModel.cardData.remove(onCardData)
        viewModel.bitmapCallback = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(item: LandscapeItem) = CardFragment().apply { arguments = Bundle().apply { putParcelable("item", item) } }
    }
}
