/*
 * Holds fixed pieces of Compose UI (dialog titles, messages, button labels and icons) as lambdas
 * stored once in an object, so every caller passes the same instance to a slot parameter and none
 * of them is rebuilt per recomposition. None of these lambdas takes parameters or reads outside
 * state except theme and colour values, so each one always draws the same content. Lambdas with a
 * RowScope receiver fit row-scoped content slots, plain ones fit title, text or icon slots, and
 * the single LazyItemScope one is meant for a lazy list item.
 */
package net.syrador.land.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Assignment
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsParkUiKt {
  internal val aiConsentTitle: @Composable () -> Unit = {
    Text(text = "AI 处理提示")
  }

  /**
   * The RowScope receiver lets this be handed straight to a content slot that is itself typed as
   * RowScope, such as a button's content.
   */
  internal val agreeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "同意")
  }

  internal val disagreeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "不同意")
  }

  internal val continueCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "继续取消")
  }

  /**
   * Tells the user that cancelling after the AI service has been called still costs BBQ coins; it
   * goes with paidCancelTitle, continueCancelLabel and keepTaskLabel in one confirmation.
   */
  internal val paidCancelMessage: @Composable () -> Unit = {
    Text("已经调用AI服务，继续取消任务依然会扣除BBQ币。")
  }

  internal val keepTaskLabel: @Composable RowScope.() -> Unit = {
    Text(text = "保留任务")
  }

  internal val paidCancelTitle: @Composable () -> Unit = {
    Text("确认取消任务")
  }

  /**
   * Gives a content description so screen readers announce the button, unlike the decorative icons
   * below that pass null.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ArrowBack, contentDescription = "返回")
  }

  internal val shopLinkTitle: @Composable () -> Unit = {
    Text("打开天猫商品")
  }

  internal val shopLinkMessage: @Composable () -> Unit = {
    Text("即将离开 BBQB 乐园，前往淘宝或天猫查看商品。")
  }

  internal val openShopLinkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "去看看")
  }

  internal val shopLinkCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  /**
   * Icon at 17dp and 10sp text sit side by side in whatever row receives them; the icon has no
   * description because the text already names the item.
   */
  internal val tasksBarItem: @Composable RowScope.() -> Unit = {
    Icon(modifier = Modifier.size(17.dp), imageVector = Icons.Rounded.Assignment,
        contentDescription = null)
    Text(text = "创作任务", fontSize = 10.sp)
  }

  internal val toolBackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.ChevronLeft,
        contentDescription = "返回", tint = forest)
  }

  /**
   * Typed with LazyItemScope so it can be passed directly as a lazy list item; the row keeps the
   * icon and the 12sp note centred vertically with 8dp between them and 10dp above and below.
   */
  internal val serverProgressFooter: @Composable LazyItemScope.() -> Unit = {
    Row(modifier = Modifier.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Icon(imageVector = Icons.Rounded.CloudUpload, contentDescription = null,
          modifier = Modifier.size(16.dp), tint = muted)
      Text(text = "任务由服务器持续处理，退出页面后进度不会丢失", color = muted,
          fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
  }

  /**
   * Same 12dp close icon as removeMaterialIcon, but a different description lets assistive tools
   * tell removing a result apart from removing a material.
   */
  internal val removeResultIcon: @Composable () -> Unit = {
    Icon(modifier = Modifier.size(12.dp), imageVector = Icons.Rounded.Close,
        contentDescription = "移除结果")
  }

  internal val removeMaterialIcon: @Composable () -> Unit = {
    Icon(modifier = Modifier.size(12.dp), imageVector = Icons.Rounded.Close,
        contentDescription = "移除素材")
  }

  internal val referenceLabel: @Composable RowScope.() -> Unit = {
    Text(text = "引用", fontSize = 10.sp)
  }

  internal val closeProfileIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭账户",
        modifier = Modifier.size(19.dp), tint = forest)
  }

  /**
   * Reads the error colour from MaterialTheme at draw time, so it follows the active colour scheme
   * instead of a fixed colour.
   */
  internal val deleteAccountLabel: @Composable RowScope.() -> Unit = {
    Text("注销账号", fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.error)
  }

  internal val closeSettingsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Cancel, contentDescription = "关闭设置", tint = sage)
  }

  internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text(text = "退出登录")
  }

  /**
   * Same text as shopLinkCancelLabel and deleteCancelLabel but a separate instance, so each
   * dialog's cancel label can change on its own.
   */
  internal val signOutCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val signOutTitle: @Composable () -> Unit = {
    Text("退出登录？")
  }

  internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "确认注销")
  }

  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }

  internal val deleteAccountTitle: @Composable () -> Unit = {
    Text("永久注销账号？")
  }

  /**
   * Warns that the deletion covers account, tasks and balance across all clients and cannot be
   * undone; it belongs with deleteAccountTitle and confirmDeleteLabel.
   */
  internal val deleteAccountMessage: @Composable () -> Unit = {
    Text("账号、任务与余额等数据将被删除，iPhone、安卓和网页版均无法再使用此账号。此操作无法撤销。")
  }

  internal val refreshPaymentLabel: @Composable RowScope.() -> Unit = {
    Text(text = "刷新到账状态")
  }
}
