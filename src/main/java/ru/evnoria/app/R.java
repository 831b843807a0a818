package ru.evnoria.app;

public final class R {
  private R() {}

  public static final class color {
    public static int icon_background = 0x7f020004;
    public static int page_background = 0x7f020007;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_art = 0x7f040006;
    public static int ic_launcher_foreground = 0x7f040007;
    public static int ic_notification_message = 0x7f040008;
    public static int ic_notification_voice = 0x7f040009;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int connecting = 0x7f090009;
    public static int download_saved = 0x7f09000a;
    public static int messages_channel_name = 0x7f09000b;
    public static int page_lang = 0x7f09000c;
    public static int update_allow = 0x7f09000e;
    public static int update_downloading = 0x7f09000f;
    public static int update_failed = 0x7f090010;
    public static int update_install = 0x7f090011;
    public static int update_later = 0x7f090012;
    public static int update_message = 0x7f090013;
    public static int update_open_settings = 0x7f090014;
    public static int update_title = 0x7f090015;
    public static int voice_channel_name = 0x7f090016;
    public static int voice_connected = 0x7f090017;
    public static int voice_disconnect = 0x7f090018;
    private string() {}
  }

  public static final class style {
    public static int Theme_EvnoRia = 0x7f0a0005;
    private style() {}
  }

  public static final class xml {
    public static int camera_paths = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
    private xml() {}
  }
}
