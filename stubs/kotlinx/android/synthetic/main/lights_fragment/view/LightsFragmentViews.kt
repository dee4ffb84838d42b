// Stand-in for the Kotlin Android Extensions' synthetic views of lights_fragment on a View (the
// compiler plugin isn't served in a working form): each property looks its view up by id.
package kotlinx.android.synthetic.main.lights_fragment.view

import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.chic.colorlightslisten.R

val View.centerImage: ImageView get() = findViewById(R.id.centerImage)
val View.centerAnimation: LottieAnimationView get() = findViewById(R.id.centerAnimation)
