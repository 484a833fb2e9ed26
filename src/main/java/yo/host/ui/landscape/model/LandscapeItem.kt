package yo.host.ui.landscape.model

import android.os.Parcel
import android.os.Parcelable
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * A landscape as the landscape screens show it. source: "author" for the user's own landscapes,
 * "recent" for those the user has had; info: the landscape's, once known.
 */
class LandscapeItem(
    val landscapeId: String,
    val source: String?,
    val title: String?,
    val isLocked: Boolean,
    val isNew: Boolean,
) : Parcelable {
    /** The landscape's id in LandscapeInfoCollection. */
    val landscapeUrl: String
        get() = landscapeId
    var info: LandscapeInfo? = null
    val showTitle: Boolean
        get() = title != null

    /**
     * Only built-in and server landscapes have comments.
     */
    fun hasComments(): Boolean = LandscapeInfo.isRemote(landscapeId) || LandscapeInfo.isNative(landscapeId)

    override fun describeContents(): Int = 0

    /**
     * The field order must match createFromParcel; info is not written, so a parcelled item comes
     * back with info null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(landscapeId)
        dest.writeString(source)
        dest.writeString(title)
        dest.writeInt(if (isLocked) 1 else 0)
        dest.writeInt(if (isNew) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LandscapeItem> {
            // landscapeId is written first and is never null, hence the !!; the two flags travel
            // as 1 or 0.
            override fun createFromParcel(source: Parcel) = LandscapeItem(source.readString()!!, source.readString(),
                source.readString(), source.readInt() == 1, source.readInt() == 1)

            override fun newArray(size: Int) = arrayOfNulls<LandscapeItem>(size)
        }
    }
}
