package com.telmera.sharedpreferencesprovider;

public final class R {
  private R() {}

  public static final class array {
    public static final int accents=0x7f030000;
    public static final int country_codes=0x7f030002;

    private array() {}
  }
  public static final class raw {
    public static final int config_partners=0x7f100002;

    private raw() {}
  }
  public static final class string {
    public static final int button_cancel=0x7f110039;
    public static final int button_ok=0x7f110041;
    public static final int distance_unit_kilometer=0x7f110060;
    public static final int distance_unit_meter=0x7f110061;
    public static final int font_roboto_condensed=0x7f11008a;
    public static final int font_roboto_light=0x7f11008b;
    public static final int font_roboto_medium=0x7f11008c;
    public static final int font_roboto_regular=0x7f11008d;
    public static final int font_roboto_thin=0x7f11008e;
    public static final int open_file_handler_error=0x7f1100b3;
    public static final int time_unit_hour=0x7f110182;
    public static final int time_unit_minute=0x7f110183;
    public static final int time_unit_second=0x7f110184;

    private string() {}
  }
}
