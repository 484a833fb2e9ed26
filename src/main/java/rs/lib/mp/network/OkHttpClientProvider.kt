package rs.lib.mp.network

import okhttp3.OkHttpClient

/** The app's one OkHttp client, shared by its web clients. */
object OkHttpClientProvider {
    @JvmStatic
    val client: OkHttpClient by lazy { OkHttpClient() }
}
