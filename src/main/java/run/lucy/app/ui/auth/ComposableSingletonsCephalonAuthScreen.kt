/*
 * Holds Compose lambdas that each render one fixed Chinese text label, some typed with a RowScope
 * receiver and others as plain title or message slots. As object-level vals, each lambda is
 * created once when the object initializes and shared by every caller.
 */
package run.lucy.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsCephalonAuthScreenKt {
    /**
     * The RowScope receiver matches the content slot type that Material3 buttons take.
     */
    val submitButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "提交")
    }

    val cancelRegistrationButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val cancelCaptchaButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    val captchaRequiredTitle: @Composable () -> Unit = {
        Text(text = "请先进行人机验证")
    }

    val clearButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "清空")
    }

    val phoneNotRegisteredTitle: @Composable () -> Unit = {
        Text(text = "手机号未注册")
    }

    val createAccountButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "创建账号")
    }

    val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "刷新")
    }

    val phoneNotRegisteredText: @Composable () -> Unit = {
        Text(text = "这个手机号还没有账号，可以继续创建账号。")
    }
}
