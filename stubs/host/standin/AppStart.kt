// The README's start command (mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false): starts the
// stand-ins, then the app under Robolectric as its manifest declares it (LEApplication, the launcher activity),
// follows the screens the app opens by itself and prints what each shows. Not a test: surefire doesn't pick it
// by default.
package standin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        AppUpdateStandIn.start()
        MeasuringServerStandIn.start()
        CloudStandIn.start()
        MqttStandIn.start()
        GdprStandIn.start()
        ReportsStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent?.component != null) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = settle()
            println(screen(activity))
            if (intent?.component == null && intent != null) println("-> opens ${intent.action} ${intent.data}")
        }
    }

    /** Runs the main looper until the app starts another activity or stays quiet for three seconds. */
    private fun settle(): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < 3000) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun screen(activity: Activity): String {
        val lines = mutableListOf("== ${activity.javaClass.simpleName}")
        texts(activity.window.decorView, lines)
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<DialogFragment>()?.mapNotNull { it.dialog?.window?.decorView }
            ?.forEach { lines += "  [dialog]"; texts(it, lines) }
        return lines.joinToString("\n")
    }

    private fun texts(view: View, lines: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> lines += "  [${view.text.ifEmpty { view.hint ?: "" }}]"
            is Button -> lines += "  (${view.text})"
            is TextView -> if (view.text.isNotBlank()) lines += "  ${view.text}"
            is ViewGroup -> for (i in 0 until view.childCount) texts(view.getChildAt(i), lines)
        }
    }
}
