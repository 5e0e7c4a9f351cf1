// The start: does the host's part and no more. It starts the stand-in server, points the app at
// it, gives the host its device id, media and network, has Robolectric launch the activity that the manifest
// names as launcher, runs the main looper until the first screen settles, prints the texts that
// the screen shows and saves a picture of it as target/start-screen.png.
// Run it with the README's start command; it is not part of the test run.
package standin

import android.app.Activity
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = StandInServer().start()
        server.useForApp()
        val context: Context = RuntimeEnvironment.getApplication()
        Host.giveDevice(context)

        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(launcher, intent).setup()
        Host.settle()

        println("=== ${launcher.simpleName} shows ===")
        Host.texts().forEach { println(it) }
        val picture = File("target/start-screen.png")
        Host.savePicture(picture)
        println("=== picture: ${picture.absolutePath} ===")
        server.stop()
    }
}
