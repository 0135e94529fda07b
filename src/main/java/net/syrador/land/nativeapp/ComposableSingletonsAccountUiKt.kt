/*
 * Holds the fixed button labels, icons, titles and drag handle that the account screens pass into
 * Compose slots. Each is a property of a singleton object, so it is built once and every
 * composition reuses the same lambda instance, and a parent receiving it sees an unchanged
 * parameter. The RowScope-typed lambdas match button content slots and are plain lambdas. The
 * parameterless ones are wrapped with composableLambdaInstance and match icon, title, text and
 * drag-handle slots.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Memoized composable lambdas used by the account screens; the first argument is the Compose group key.
internal object ComposableSingletonsAccountUiKt {
    /**
     * Button content showing "继续" in the default text style; the RowScope receiver lets it sit in
     * a button's row layout.
     */
    internal val resumeAppleLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "继续") }

    internal val cancelAppleLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = "取消") }

    /**
     * Passing false leaves the lambda untracked; the block takes no parameters, so no argument can
     * change what it draws between compositions.
     */
    internal val closeLoginIcon: @Composable (() -> Unit)  = composableLambdaInstance(
        -2012706492,
        false
    ) @Composable {
        Icon(
            imageVector = Icons.Rounded.Cancel,
            contentDescription = "关闭登录",
            tint = sage
        ) } as @Composable (() -> Unit)

    /**
     * The opt-in is required because BottomSheetDefaults.DragHandle is an experimental Material3
     * API; this lambda supplies the default handle to a bottom sheet's drag-handle slot.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val dragHandle: @Composable (() -> Unit) = composableLambdaInstance(
        16908623,
        false
    ) @Composable {
        BottomSheetDefaults.DragHandle() } as @Composable (() -> Unit)

    /**
     * Uses the same Cancel glyph as closeLoginIcon, so the two look identical; only the content
     * description differs, letting screen readers tell going back to the login methods apart from
     * closing login.
     */
    internal val backToMethodsIcon: @Composable (() -> Unit) = composableLambdaInstance(
        134100748,
        false
    ) @Composable {
        Icon(
            imageVector = Icons.Rounded.Cancel,
            contentDescription = "返回登录方式",
            tint = sage
        )
    } as @Composable (() -> Unit)

    /**
     * Body text of the agreement prompt, naming the user agreement and the privacy policy;
     * agreementTitle and the two agreement button labels go with it.
     */
    internal val agreementMessage: @Composable (() -> Unit) =
        composableLambdaInstance(
            1051878722,
            false
        ) @Composable {
            Text(text = "请先阅读并同意《用户协议》和《隐私政策》。")
        } as @Composable (() -> Unit)

    internal val agreeAndContinueLabel: @Composable (RowScope.() -> Unit) = {
            Text(text = "同意并继续")
        }

    /**
     * Same text as cancelAppleLabel but a separate instance, so each call site keeps
     * its own composition group.
     */
    internal val agreementCancelLabel: @Composable (RowScope.() -> Unit) = {
            Text(text = "取消")
        }

    /**
     * Title of the agreement prompt, wrapped with its own group key like the other parameterless
     * entries.
     */
    internal val agreementTitle: @Composable (() -> Unit) =
        composableLambdaInstance(
            992657985,
            false
        ) @Composable {
            Text(text = "请阅读并同意")
        } as @Composable (() -> Unit)

    /**
     * A third Cancel icon with the same sage tint, announced as closing the binding flow.
     */
    internal val closeBindIcon: @Composable (() -> Unit) =
        composableLambdaInstance(
            1567620010,
            false
        ) @Composable {
            Icon(
                imageVector = Icons.Rounded.Cancel,
                contentDescription = "关闭绑定",
                tint = sage
            )
        } as @Composable (() -> Unit)

     /**
      * The explicit 13 sp bold style makes this label differ from the other labels here, which all
      * use the default text style.
      */
     internal val sendCodeLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                text = "获取验证码",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
}
