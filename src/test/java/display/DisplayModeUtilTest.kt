/*
 * Checks that DisplayModeUtil.setPreferredDisplayMode writes the given mode id into the
 * preferredDisplayModeId field of the layout params.
 */
package display

import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplayModeUtilTest {
    @Test
    fun setsThePreferredModeIdOnTheLayoutParams() {
        val params = WindowManager.LayoutParams()
        DisplayModeUtil.setPreferredDisplayMode(params, 3)
        assertEquals(3, params.preferredDisplayModeId)
    }
}
