package com.normerel.yunqing;

public final class R {

  private R() {
  }

  public static final class drawable {

    public static int app_icon = 2131165303;

    public static int ic_launcher_background = 2131165329;

    public static int ic_launcher_foreground = 2131165330;

    private drawable() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {

    public static int app_name = 2131689500;

    private string() {
    }
  }

  public static final class style {

    public static int Theme_Yunqing = 2131755633;

    private style() {
    }
  }

  public static final class xml {

    public static int file_paths = 2131886080;

    private xml() {
    }
  }
}
