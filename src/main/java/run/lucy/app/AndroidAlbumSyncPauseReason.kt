package run.lucy.app

/**
 * Why Android album sync is paused, with a short title and a longer explanation.
 */
enum class AndroidAlbumSyncPauseReason(val title: String, val detail: String) {
  /**
   * Titles and details are user-facing Chinese text and double as exception messages.
   */
  WaitingForWifi("等待 Wi-Fi", "当前设置为仅 Wi-Fi，同步会在连上 Wi-Fi 后继续。"),
  LowPowerMode("低电量暂停", "系统处于低电量模式，同步已暂停以减少耗电。"),
  PhotoAuthorization("等待相册权限", "需要允许读取手机相册后才能自动同步。"),
  AccountRequired("等待登录", "请先登录 Lucy 账户，再同步手机相册到设备。"),
  DeviceRequired("等待绑定设备", "请先绑定设备，再同步手机相册到设备。"),
  DeviceUnavailable("设备相册不可用", "当前设备相册上传链路不可用，请确认设备在线并已启用媒体服务。"),
}
