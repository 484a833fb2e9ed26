/*
 * Shows the share link of the landscape named by its argument item in a single TextView.
 * newInstance sets that argument.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import yo.activity.ShareLinkBuilder
import yo.host.ui.landscape.model.LandscapeItem

/**
 * The landscape as the landscape server knows it: the address of its page.
 */
class ServerInfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws IllegalStateException when the fragment was created without newInstance's item
        // argument.
        val item = checkNotNull(requireArguments().getParcelable<LandscapeItem>("item"))
        return TextView(requireContext()).apply { text = ShareLinkBuilder.getLink(item.landscapeId) }
    }

    companion object {
        fun newInstance(item: LandscapeItem): Fragment =
            ServerInfoFragment().apply { arguments = Bundle().apply { putParcelable("item", item) } }
    }
}
