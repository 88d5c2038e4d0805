// Stand-in for the Kotlin Android Extensions synthetics of layout activity_onboarding (the plugin is gone
// from Kotlin 2): the views looked up by their ids.
package kotlinx.android.synthetic.main.activity_onboarding

import android.app.Activity
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager

private fun Activity.viewById(name: String): Int = resources.getIdentifier(name, "id", packageName)

val Activity.viewPager: ViewPager get() = findViewById(viewById("viewPager"))

val Activity.title_img: ImageView get() = findViewById(viewById("title_img"))
