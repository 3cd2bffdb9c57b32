package run.lucy.app.ui.recharge

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import run.lucy.app.CephalonClient
import run.lucy.app.ui.LucyTheme
import run.lucy.stubs.StandIns

// A recharge from RechargeScreen over the user-centre stand-in, through the real holder and the real
// DefaultPaymentBridge (Alipay: a handler for alipays:// is registered, as with the app installed).
// The stand-in's billing never marks an order paid, so the polling ends in the unpaid result.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RechargeScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aPresetPaidByAlipayIsCreatedLaunchedAndPolledToTheUnpaidResult() {
        StandIns.start()
        val phone = "13800138031"
        val session = runBlocking {
            val client = CephalonClient("https://auth-service.example/cephalon/user-center")
            client.sendPhoneLoginVerificationCode(phone)
            client.loginWithPhoneCode(phone, StandIns.lastCode(phone)!!)
        }
        val activity = compose.activity
        val alipay = ComponentName("com.alipay.standin", "com.alipay.standin.Pay")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(alipay)
            addIntentFilterForActivity(alipay, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("alipays")
            })
        }
        val scope = MainScope()
        var balanceRefreshed = false
        val holder = RechargeStateHolder(scope, onRefreshBalance = { balanceRefreshed = true })
        compose.runOnUiThread { holder.open(session, activity) }
        compose.setContent {
            LucyTheme {
                if (holder.isVisible) {
                    RechargeScreen(
                        state = holder.currentState(),
                        onSelectPreset = holder::selectPreset,
                        onSelectPaymentMethod = holder::selectPaymentMethod,
                        onSubmitRechargeOrder = { holder.submitOrder(session, activity) },
                        onClose = holder::close,
                    )
                }
            }
        }

        compose.onNodeWithText("¥39.9").performClick()
        compose.onNodeWithText("支付宝").performScrollTo().performClick()
        compose.onNodeWithText("立即支付").performScrollTo().performClick()
        awaitStatus(holder, "正在确认支付结果（1/20）……")
        compose.onNodeWithText("正在确认支付结果（1/20）……").assertIsDisplayed()
        val launched = shadowOf(activity).nextStartedActivity
        assertEquals("alipays", launched.data?.scheme)
        assertTrue(launched.data.toString().contains("total_amount%3D28000"))

        awaitStatus(holder, "支付结果确认中，请稍后在余额页刷新查看。")
        compose.onNodeWithText("支付结果确认中，请稍后在余额页刷新查看。").assertIsDisplayed()
        assertEquals(null, holder.errorMessage)
        assertTrue(!balanceRefreshed)
        scope.cancel()
    }

    // The holder's polling waits on the main looper between queries; its requests run on IO threads.
    private fun awaitStatus(holder: RechargeStateHolder, status: String) {
        repeat(2_000) {
            if (holder.statusMessage == status) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(5)
        }
        assertEquals(holder.errorMessage, status, holder.statusMessage)
    }
}
