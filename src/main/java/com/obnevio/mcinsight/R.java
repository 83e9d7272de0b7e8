package com.obnevio.mcinsight;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launcher_background = 0x7f030004;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_art = 0x7f050006;
    public static int ic_launcher_foreground = 0x7f050007;
    public static int ic_launcher_monochrome = 0x7f050008;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_MCInsight = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;
    public static int file_paths = 0x7f0d0002;
  }
}
