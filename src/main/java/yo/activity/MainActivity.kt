package yo.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import yo.host.YoHost

/**
 * The launcher activity: shows the main screen.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after a restore, the fragment manager brings MainFragment back
        // and the showcase request is not repeated.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
            // the landscape showcase is checked (and downloaded when new) as the main screen opens
            val showcase = YoHost.geti().model.showcaseRepository
            // Not started again while an update task exists.
            if (showcase.updateTask == null) showcase.requestUpdateTask().start()
        }
    }
}
