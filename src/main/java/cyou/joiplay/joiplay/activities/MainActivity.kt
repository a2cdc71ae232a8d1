/*
 * The main screen. It inflates activity_main and gives access to the NavController of its nav_host
 * fragment, plus a call that hides the keyboard before navigating.
 */
package cyou.joiplay.joiplay.activities

import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import cyou.joiplay.joiplay.R

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * This throws if nav_host is missing or is not a NavHostFragment, so call it only after
     * onCreate has set the content view.
     */
    fun getNavController(): NavController =
        (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController

    /** Hides the soft keyboard before another screen comes. */
    fun prepareForNavigation() {
        // The decor view's token hides the keyboard for whichever view in the window has focus.
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }
}
