package net.syrador.land.nativeapp;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int apple_sign_in = 2130968577;
    public static int coin_mascot = 2130968578;
    public static int cover_ad_short_drama = 2130968579;
    public static int cover_ai_generate = 2130968580;
    public static int cover_ecommerce_model = 2130968581;
    public static int cover_fashion_designer = 2130968582;
    public static int cover_image_to_live = 2130968583;
    public static int cover_local_edit = 2130968584;
    public static int cover_one_tap_beauty = 2130968585;
    public static int cover_one_tap_hd = 2130968586;
    public static int cover_photo_expansion = 2130968587;
    public static int cover_photo_recreation = 2130968588;
    public static int cover_video_edit = 2130968589;
    public static int cover_video_generate_g = 2130968590;
    public static int cover_video_generate_k = 2130968591;
    public static int cover_video_generate_w = 2130968592;
    public static int cover_video_motion_transfer = 2130968593;
    public static int cover_video_to_live = 2130968594;
    public static int home_art = 2130968595;
    public static int invite_poster_background = 2130968602;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {
    }
  }

  public static final class style {
    public static int BBQBTheme = 2131427328;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 2131558400;

    private xml() {
    }
  }
}
