package pellevan.shared;

public final class R {
  private R() {}

  public static final class drawable {
    public static int sg_close = 2131231517;

    public static int sg_logo = 2131231518;

    public static int sg_reload = 2131231519;

    private drawable() {}
  }

  public static final class id {
    public static int sg_close_button = 2131362891;

    public static int sg_error_container = 2131362892;

    public static int sg_logo_image = 2131362893;

    public static int sg_progress = 2131362894;

    public static int sg_reload_button = 2131362895;

    public static int sg_web_view_container = 2131362896;

    private id() {}
  }

  public static final class layout {
    public static int sg_catalogue = 2131558815;

    private layout() {}
  }

  public static final class style {
    public static int sg_catalogue = 2131952533;

    private style() {}
  }
}
