package run.lucy.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import run.lucy.app.ui.device.ManualInstallBindingValidator

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ManualInstallBindingValidatorTest {
    @Test
    fun acceptsAnInstallerBindLinkAndRefusesMalformedOnesWithTheParsersMessage() {
        // The base URL is percent-encoded inside the link, and the parsed payload must hold it
        // decoded, as asserted below.
        val link = "lucy://bind?cdi=CDI-42&user_center_base_url=https%3A%2F%2Fuc.example%2Fcephalon%2Fuser-center&device_type=lucy_pi"
        assertNull(ManualInstallBindingValidator(link))
        val payload = LucyCdiBindPayload.parse(link)
        assertEquals("CDI-42", payload.cdi)
        assertEquals("https://uc.example/cephalon/user-center", payload.userCenterBaseUrl)

        assertEquals("请输入设备绑定链接。", ManualInstallBindingValidator("   "))
        assertEquals("设备绑定链接里的 CDI 缺失。", ManualInstallBindingValidator("lucy://bind?user_center_base_url=https%3A%2F%2Fuc.example"))
        assertEquals(
            "设备绑定链接包含不支持的绑定参数，请使用最新的设备绑定二维码。",
            ManualInstallBindingValidator("$link&claim=1"),
        )
        assertEquals("这不是 Lucy 设备绑定链接。", ManualInstallBindingValidator("https://uc.example/bind?cdi=CDI-42"))
    }
}
