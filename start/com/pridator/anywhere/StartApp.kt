package com.pridator.anywhere

import android.graphics.Bitmap
import android.graphics.Canvas
import com.pridator.anywhere.stubs.KeyServiceStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric with the key service stand-in serving stubs/keyservice.json,
 * signs in with the key `-Danywhere.key` (default demo-key), then opens each tab, saves a screenshot
 * of it as target/screen-TAB.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val keyService = KeyServiceStub(File(System.getProperty("anywhere.data", "stubs/keyservice.json")))
        System.setProperty("anywhere.apiBaseUrls", keyService.baseUrl)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = UiDriver().apply { advance(500) }
        ui.type("Access key", System.getProperty("anywhere.key", "demo-key"))
        ui.click("Sign in")
        ui.waitFor("sign-in") { texts -> "Subscription" in texts || texts.any { it.startsWith("Import failed") } }
        for (tab in listOf("Home", "Proxies", "Chains", "Settings")) {
            ui.click(tab)
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            File("target/screen-$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $tab: ${ui.texts()}")
        }
        keyService.stop()
    }
}
