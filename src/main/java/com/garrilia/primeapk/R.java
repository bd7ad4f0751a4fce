package com.garrilia.primeapk;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f050060;

    public static int white = 0x7f050307;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f070091;

    public static int ic_launcher_foreground = 0x7f070092;
  }

  public static final class id {
    private id() {}

    public static int btnRetry = 0x7f080058;

    public static int progress = 0x7f080140;

    public static int retryDesc = 0x7f080147;

    public static int retryOverlay = 0x7f080148;

    public static int retryTitle = 0x7f080149;

    public static int swipeRefresh = 0x7f080188;

    public static int webView = 0x7f0801c6;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int api_url = 0x7f0f001c;

    public static int app_name = 0x7f0f001d;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_PrimeApk = 0x7f100078;

    public static int Theme_PrimeAPK = 0x7f100275;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;

    public static int data_extraction_rules = 0x7f120001;
  }
}
