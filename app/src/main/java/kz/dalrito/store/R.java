package kz.dalrito.store;

/**
 * Resource ID holder.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int brand = 0x7f020002;
    public static int ic_launcher_background = 0x7f020005;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040007;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    private mipmap() {}
  }

  public static final class string {
    public static int add = 0x7f090000;
    public static int add_to_cart = 0x7f090001;
    public static int app_name = 0x7f090003;
    public static int back = 0x7f090004;
    public static int cancel = 0x7f09000c;
    public static int cart = 0x7f09000d;
    public static int cart_empty = 0x7f09000e;
    public static int cart_from_order = 0x7f09000f;
    public static int cart_positions = 0x7f090010;
    public static int cart_remove = 0x7f090011;
    public static int cart_with_count = 0x7f090012;
    public static int catalog = 0x7f090013;
    public static int catalog_all_categories = 0x7f090014;
    public static int catalog_empty = 0x7f090015;
    public static int catalog_no_subsections = 0x7f090016;
    public static int catalog_pick_section = 0x7f090017;
    public static int catalog_unit_price = 0x7f090018;
    public static int catalog_whole_section = 0x7f090019;
    public static int checkout = 0x7f09001a;
    public static int code_label = 0x7f09001d;
    public static int code_sent_dev = 0x7f09001e;
    public static int diag_base_url = 0x7f090021;
    public static int diag_button = 0x7f090022;
    public static int diag_close = 0x7f090023;
    public static int diag_dns = 0x7f090024;
    public static int diag_health = 0x7f090025;
    public static int diag_hint = 0x7f090026;
    public static int diag_protocol = 0x7f090027;
    public static int diag_running = 0x7f090028;
    public static int diag_tcp = 0x7f090029;
    public static int diag_title = 0x7f09002a;
    public static int err_code_expired = 0x7f09002c;
    public static int err_code_invalid = 0x7f09002d;
    public static int err_code_locked = 0x7f09002e;
    public static int err_cutoff = 0x7f09002f;
    public static int err_generic = 0x7f090030;
    public static int err_invalid_code = 0x7f090031;
    public static int err_min_amount = 0x7f090032;
    public static int err_network = 0x7f090033;
    public static int err_phone_invalid = 0x7f090034;
    public static int err_rate = 0x7f090035;
    public static int err_session_expired = 0x7f090036;
    public static int err_user_not_found = 0x7f090037;
    public static int loading = 0x7f09003a;
    public static int login_title = 0x7f09003b;
    public static int logout = 0x7f09003c;
    public static int no_price = 0x7f090077;
    public static int order_cancel_reason = 0x7f090079;
    public static int order_comment = 0x7f09007a;
    public static int order_created_at = 0x7f09007b;
    public static int order_delivered_at = 0x7f09007c;
    public static int order_detail = 0x7f09007d;
    public static int order_items = 0x7f09007e;
    public static int order_repeat = 0x7f09007f;
    public static int order_repeat_hint = 0x7f090080;
    public static int order_sent = 0x7f090081;
    public static int order_submitted_at = 0x7f090082;
    public static int orders = 0x7f090083;
    public static int orders_empty = 0x7f090084;
    public static int phone_hint = 0x7f090085;
    public static int phone_label = 0x7f090086;
    public static int product_no_photo = 0x7f090087;
    public static int product_shelf_life = 0x7f090088;
    public static int product_sku = 0x7f090089;
    public static int product_unit = 0x7f09008a;
    public static int product_weight = 0x7f09008b;
    public static int quantity_apply = 0x7f09008c;
    public static int quantity_label = 0x7f09008d;
    public static int refresh = 0x7f090090;
    public static int resend_in = 0x7f090091;
    public static int search_hint = 0x7f090092;
    public static int send_code = 0x7f090094;
    public static int sending = 0x7f090095;
    public static int sign_in = 0x7f090096;
    public static int status_cancelled = 0x7f09009b;
    public static int status_confirmed = 0x7f09009c;
    public static int status_delivered = 0x7f09009d;
    public static int status_draft = 0x7f09009e;
    public static int status_in_progress = 0x7f09009f;
    public static int status_ready = 0x7f0900a0;
    public static int status_rejected = 0x7f0900a1;
    public static int status_submitted = 0x7f0900a2;
    public static int tab_cart = 0x7f0900a3;
    public static int tab_catalog = 0x7f0900a4;
    public static int tab_orders = 0x7f0900a5;
    public static int total = 0x7f0900a8;
    public static int unit_kg = 0x7f0900a9;
    public static int unit_pack = 0x7f0900aa;
    public static int unit_piece = 0x7f0900ab;
    public static int update_allow_install = 0x7f0900ac;
    public static int update_check = 0x7f0900ad;
    public static int update_downloading_title = 0x7f0900ae;
    public static int update_failed = 0x7f0900af;
    public static int update_install = 0x7f0900b0;
    public static int update_later = 0x7f0900b1;
    public static int update_latest = 0x7f0900b2;
    public static int update_now = 0x7f0900b3;
    public static int update_progress = 0x7f0900b4;
    public static int update_ready = 0x7f0900b5;
    public static int update_ready_title = 0x7f0900b6;
    public static int update_title = 0x7f0900b7;
    public static int update_version = 0x7f0900b8;
    private string() {}
  }

  public static final class style {
    public static int Theme_VtaStore = 0x7f0a000a;
    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f0c0000;
    public static int network_security_config = 0x7f0c0001;
    private xml() {}
  }
}
