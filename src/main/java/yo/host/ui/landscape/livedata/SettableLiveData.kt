package yo.host.ui.landscape.livedata

import androidx.lifecycle.MutableLiveData

/** Live data whose value can be set. */
open class SettableLiveData<T> : MutableLiveData<T>()
