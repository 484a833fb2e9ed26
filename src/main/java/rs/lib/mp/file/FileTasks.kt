package rs.lib.mp.file

import rs.lib.mp.background.BackgroundTask
import rs.lib.mp.task.Task
import java.io.File

object FileTasks {
    /** A task that writes the text to the file at path, creating its folders. */
    @JvmStatic
    fun write(path: String, text: String): Task = object : BackgroundTask<Any>() {
        override fun doRun() {
            val file = File(path)
            // parentFile is null for a bare file name, and then no folder is made.
            file.parentFile?.mkdirs()
            // Replaces any existing file and writes UTF-8.
            file.writeText(text)
        }
    }
}
