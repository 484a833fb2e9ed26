package app.view.io

import app.log.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream

object FileSaver {
    /** Writes the stream to dir/name, making dir; false on error. */
    @JvmStatic
    fun save(input: InputStream, dir: File?, name: String): Boolean = try {
        // With a null dir, name is used on its own; if mkdirs fails, the write throws and save
        // returns false.
        dir?.mkdirs()
        File(dir, name).outputStream().use { input.copyTo(it) }
        true
    } catch (e: IOException) {
        Logger.log("FileSaver", "save: $e")
        false
    }
}
