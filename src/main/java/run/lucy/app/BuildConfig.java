package run.lucy.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cloud.cephalon.app.naohua";
  public static final String BUILD_TYPE = "release";
  public static final String CONTROL_BASE_URL = "https://control.example/";
  public static final String CEPHALON_BASE_URL = "https://usercenter.example/accounts/user-center";
  public static final String RECHARGE_WEB_URL = "https://recharge.example/aigc";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String PUBLIC_RELAY_URLS = "http://control.example:3340/";
  public static final String FEEDBACK_BASE_URL = "https://control.example/lucy-feedback/";
  public static final String BUILD_TIME = "2026-06-23 19:02:38";
  public static final String VERSION_NAME = "0.1.0";
  public static final int VERSION_CODE = 1;
}
