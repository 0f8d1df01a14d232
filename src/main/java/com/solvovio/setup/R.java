package com.solvovio.setup;

public final class R {
  private R() {
  }

  public static final class color {
    public static final int black = 2131034145;

    public static final int solvovio_blue = 2131034208;

    public static final int purple_200 = 2131034870;

    public static final int purple_500 = 2131034871;

    public static final int purple_700 = 2131034872;

    public static final int teal_200 = 2131034885;

    public static final int teal_700 = 2131034886;

    public static final int warning = 2131034891;

    public static final int white = 2131034892;

    private color() {
    }
  }

  public static final class drawable {
    public static final int back = 2131165306;

    public static final int back_no_round = 2131165307;

    public static final int bluetooth = 2131165308;

    public static final int bluetooth_connected = 2131165309;

    public static final int bluetooth_connecting = 2131165310;

    public static final int bluetooth_disabled = 2131165311;

    public static final int din_relay = 2131165325;

    public static final int edit_text_border = 2131165326;

    public static final int ethernet = 2131165327;

    public static final int ic_launcher_background = 2131165338;

    public static final int ic_launcher_foreground = 2131165339;

    public static final int solvovio_icon = 2131165348;

    public static final int solvovio_logo = 2131165349;

    public static final int logout = 2131165350;

    public static final int plug = 2131165423;

    public static final int question_mark = 2131165424;

    public static final int settings = 2131165425;

    public static final int signal_1_bar = 2131165426;

    public static final int signal_2_bar = 2131165427;

    public static final int signal_3_bar = 2131165428;

    public static final int signal_4_bar = 2131165429;

    public static final int signal_5_bar = 2131165430;

    public static final int small_relay = 2131165431;

    public static final int tick = 2131165433;

    public static final int web = 2131165436;

    public static final int wifi_1_bar = 2131165437;

    public static final int wifi_1_bar_locked = 2131165438;

    public static final int wifi_2_bar = 2131165439;

    public static final int wifi_2_bar_locked = 2131165440;

    public static final int wifi_3_bar = 2131165441;

    public static final int wifi_3_bar_locked = 2131165442;

    public static final int wifi_4_bar = 2131165443;

    public static final int wifi_4_bar_locked = 2131165444;

    public static final int wifi_5_bar = 2131165445;

    public static final int wifi_5_bar_locked = 2131165446;

    public static final int wifi_not_connected = 2131165447;

    public static final int wifi_off = 2131165448;

    private drawable() {
    }
  }

  public static final class id {
    public static final int constraintLayout2 = 2131230846;

    public static final int container = 2131230848;

    public static final int dashboardInfoText = 2131230861;

    public static final int deviceNameFormText = 2131230874;

    public static final int deviceNameInput = 2131230875;

    public static final int deviceScanInfoLayout = 2131230876;

    public static final int deviceScanText = 2131230877;

    public static final int discoverButton = 2131230885;

    public static final int factoryResetButton = 2131230912;

    public static final int formConnectButton = 2131230927;

    public static final int formContinueButton = 2131230928;

    public static final int fragment_container = 2131230929;

    public static final int goBackButton = 2131230935;

    public static final int group = 2131230939;

    public static final int guideline = 2131230943;

    public static final int imageViewBluetooth = 2131230958;

    public static final int imageViewBluetoothStrength = 2131230959;

    public static final int imageViewDeviceType = 2131230960;

    public static final int imageViewWifi = 2131230961;

    public static final int imageViewWifiIcon = 2131230962;

    public static final int inputUserEmailOrUsername = 2131230967;

    public static final int inputUserPassword = 2131230968;

    public static final int linearLayoutDeviceName = 2131230985;

    public static final int linearLayoutWifiWarning = 2131230986;

    public static final int linkTextView = 2131230987;

    public static final int loginButton = 2131230990;

    public static final int loginLogo = 2131230991;

    public static final int loginText = 2131230992;

    public static final int logout = 2131230993;

    public static final int openDashboardButton = 2131231075;

    public static final int open_my_solvovio = 2131231076;

    public static final int passInput = 2131231100;

    public static final int passwordFormText = 2131231101;

    public static final int progressBar = 2131231112;

    public static final int progressText = 2131231113;

    public static final int recyclerView = 2131231119;

    public static final int recyclerViewWifi = 2131231120;

    public static final int registerLink = 2131231121;

    public static final int restartDeviceScan = 2131231123;

    public static final int selectedSsid = 2131231153;

    public static final int selectedSssidLabel = 2131231154;

    public static final int settingUpText = 2131231156;

    public static final int settings = 2131231157;

    public static final int setupDeviceButton = 2131231158;

    public static final int textView10 = 2131231218;

    public static final int textView11 = 2131231219;

    public static final int textView3 = 2131231220;

    public static final int textView6 = 2131231221;

    public static final int textView8 = 2131231222;

    public static final int textViewBluetoothInfo = 2131231223;

    public static final int textViewDeviceName = 2131231224;

    public static final int textViewDeviceVersion = 2131231225;

    public static final int textViewInfo = 2131231226;

    public static final int textViewName = 2131231227;

    public static final int textViewWifiName = 2131231228;

    public static final int textViewWifiWarning = 2131231229;

    public static final int toggleButton = 2131231244;

    public static final int toggle_test_mode = 2131231245;

    public static final int updateDeviceButton = 2131231261;

    public static final int welcome_layout = 2131231272;

    public static final int wifiConnectingImage = 2131231274;

    public static final int wifiConnectingText = 2131231275;

    public static final int wifiScanAgainButton = 2131231276;

    public static final int wifiScanText = 2131231277;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_main = 2131427356;

    public static final int main_menu = 2131427380;

    public static final int name_form = 2131427427;

    public static final int password_form = 2131427434;

    public static final int progress = 2131427435;

    public static final int recycler_item = 2131427436;

    public static final int recycler_item_wifi = 2131427437;

    public static final int scan = 2131427438;

    public static final int welcome = 2131427443;

    public static final int wifi_connecting = 2131427444;

    public static final int wifi_scan = 2131427445;

    private layout() {
    }
  }

  public static final class menu {
    public static final int main = 2131558400;

    private menu() {
    }
  }

  public static final class mipmap {
    public static final int ic_launcher = 2131623936;

    public static final int ic_launcher_solvovio = 2131623937;

    public static final int ic_launcher_solvovio_adaptive_back = 2131623938;

    public static final int ic_launcher_solvovio_adaptive_fore = 2131623939;

    public static final int ic_launcher_round = 2131623940;

    private mipmap() {
    }
  }

  public static final class raw {
    public static final int check_error_catch = 2131755008;

    public static final int device = 2131755009;

    public static final int error_catch = 2131755010;

    public static final int switch_recall = 2131755012;

    private raw() {
    }
  }

  public static final class string {
    public static final int app_name = 2131820572;

    public static final int com_google_firebase_crashlytics_mapping_file_id = 2131820593;

    public static final int gcm_defaultSenderId = 2131820603;

    public static final int google_api_key = 2131820604;

    public static final int google_app_id = 2131820605;

    public static final int google_crash_reporting_api_key = 2131820606;

    public static final int google_storage_bucket = 2131820607;

    public static final int project_id = 2131820722;

    private string() {
    }
  }

  public static final class style {
    public static final int SolvoVioTheme = 2131886373;

    public static final int OptionsMenuCustomStyle = 2131886394;

    private style() {
    }
  }

  public static final class xml {
    public static final int backup_rules = 2132017152;

    public static final int data_extraction_rules = 2132017153;

    public static final int network_security_config = 2132017155;

    private xml() {
    }
  }
}
