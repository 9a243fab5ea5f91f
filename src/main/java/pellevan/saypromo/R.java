package pellevan.saypromo;

public final class R {
  private R() {}

  public static final class bool {
    public static int sp_dark_mode = 2131034120;

    private bool() {}
  }

  public static final class drawable {
    public static int sp_close_arrow = 2131231554;

    public static int sp_close_background = 2131231555;

    public static int sp_close_cross = 2131231556;

    public static int sp_logo = 2131231557;

    public static int sp_logo_icon = 2131231558;

    public static int sp_splash_button = 2131231559;

    public static int sp_store_get_background = 2131231560;

    public static int sp_store_get_button = 2131231561;

    public static int sp_store_native_background = 2131231562;

    public static int sp_store_native_button = 2131231563;

    public static int sp_store_native_google_play = 2131231564;

    public static int sp_store_native_star = 2131231565;

    private drawable() {}
  }

  public static final class id {
    public static int sp_close = 2131362942;

    public static int sp_close_area = 2131362943;

    public static int sp_logo = 2131362944;

    public static int sp_progress = 2131362945;

    public static int sp_splash_button = 2131362946;

    public static int sp_splash_container = 2131362947;

    public static int sp_splash_image = 2131362948;

    public static int sp_splash_title = 2131362949;

    public static int sp_store_get_button = 2131362950;

    public static int sp_store_get_container = 2131362951;

    public static int sp_store_get_image = 2131362952;

    public static int sp_store_native_animation_container = 2131362953;

    public static int sp_store_native_button = 2131362954;

    public static int sp_store_native_click_container = 2131362955;

    public static int sp_store_native_image = 2131362956;

    public static int sp_store_native_rating = 2131362957;

    public static int sp_store_native_star = 2131362958;

    public static int sp_store_native_title = 2131362959;

    public static int sp_timer = 2131362960;

    public static int sp_video_player = 2131362961;

    public static int sp_web_player = 2131362962;

    private id() {}
  }

  public static final class layout {
    public static int sp_ad = 2131558826;

    public static int sp_store = 2131558827;

    private layout() {}
  }

  public static final class style {
    public static int sp_ad = 2131952543;

    public static int sp_store = 2131952544;

    private style() {}
  }

  public static final class styleable {
    public static int sp_max_width_frame_layout_android_maxWidth;

    public static int sp_max_width_linear_layout_android_maxWidth;

    public static int sp_rounded_image_view_android_radius;

    public static int[] sp_max_width_frame_layout = new int[]{
      16843039
    };

    public static int[] sp_max_width_linear_layout = new int[]{
      16843039
    };

    public static int[] sp_rounded_image_view = new int[]{
      16843176
    };

    private styleable() {}
  }

  public static final class xml {
    public static int sp_network_security_config = 2132082695;

    private xml() {}
  }
}
