package com.melvinex.digitvacollect.plus;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060032;
    public static int digitva_picker_accent = 0x7f060064;
    public static int digitva_picker_header = 0x7f060065;
    public static int digitva_picker_header_secondary = 0x7f060066;
    public static int digitva_picker_surface = 0x7f060067;
    public static int iconBackground = 0x7f06007e;
    public static int splashscreen_background = 0x7f0603c9;

    private color() {}
  }

  public static final class drawable {
    public static int app_assets_assets_icon = 0x7f080077;
    public static int app_assets_node_modules_exporouter_assets_arrow_down = 0x7f080078;
    public static int app_assets_node_modules_exporouter_assets_arrow_right = 0x7f080079;
    public static int app_assets_node_modules_exporouter_assets_checkmark = 0x7f08007a;
    public static int app_assets_node_modules_exporouter_assets_error = 0x7f08007b;
    public static int app_assets_node_modules_exporouter_assets_file = 0x7f08007c;
    public static int app_assets_node_modules_exporouter_assets_forward = 0x7f08007d;
    public static int app_assets_node_modules_exporouter_assets_pkg = 0x7f08007e;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08007f;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080080;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080081;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080082;
    public static int app_assets_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080083;
    public static int app_assets_node_modules_exporouter_assets_sitemap = 0x7f080084;
    public static int app_assets_node_modules_exporouter_assets_unmatched = 0x7f080085;
    public static int ic_launcher_background = 0x7f08010f;
    public static int rn_edit_text_material = 0x7f0801b7;
    public static int splashscreen_logo = 0x7f0801b9;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b004a;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;

    private mipmap() {}
  }

  public static final class raw {
    public static int app_assets_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120000;
    public static int keep = 0x7f120001;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f130021;
    public static int expo_splash_screen_resize_mode = 0x7f1300bd;
    public static int react_native_dev_server_ip = 0x7f1301a7;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;
    public static int DigitvaPickerDatePicker = 0x7f140134;
    public static int DigitvaPickerDialog = 0x7f140135;
    public static int Theme_App_SplashScreen = 0x7f140290;

    private style() {}
  }
}
