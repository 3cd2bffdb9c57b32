package run.lucy.app;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int lucy_app_icon = 2131165298;
    public static int lucy_cephalon_hermes = 2131165299;
    public static int lucy_logo_preview_01 = 2131165300;
    public static int lucy_logo_preview_02 = 2131165301;
    public static int lucy_logo_preview_03 = 2131165302;
    public static int lucy_logo_preview_04 = 2131165303;
    public static int lucy_logo_preview_05 = 2131165304;
    public static int lucy_logo_preview_06 = 2131165305;
    public static int lucy_logo_preview_07 = 2131165306;
    public static int lucy_logo_preview_08 = 2131165307;
    public static int lucy_logo_preview_09 = 2131165308;
    public static int lucy_logo_preview_10 = 2131165309;
    public static int lucy_logo_preview_11 = 2131165310;
    public static int lucy_logo_preview_12 = 2131165311;
    public static int lucy_logo_preview_13 = 2131165312;
    public static int lucy_logo_preview_14 = 2131165313;
    public static int lucy_logo_preview_default = 2131165314;
    public static int lucy_monkey = 2131165315;
    public static int lucy_npc_device = 2131165316;
    public static int lucy_pi_device = 2131165317;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {
    }
  }

  public static final class style {
    public static int LucyLauncherTheme = 2131624101;
    public static int LucyTheme = 2131624102;

    private style() {
    }
  }

  public static final class xml {
    public static int lucy_file_paths = 2131755008;
    public static int network_security_config = 2131755009;

    private xml() {
    }
  }
}
