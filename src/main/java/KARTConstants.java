public interface KARTConstants
{
  // Window title.
  public static String DEFAULT_WINDOW_TITLE = "Purchase From Kagi";
  
  // Default language.
  public static String DEFAULT_LANG = "en";
  
  // Defaults for showing RegCodes and using dual name fields (first and last).
  public static boolean DEFAULT_SHOW_REGCODES = true;
  public static boolean DEFAULT_USE_DUAL_NAME_FIELDS = true;

  // Number of allowable connection attempts before we give up.
  public static int DEFAULT_ALLOWED_CONNECTION_ATTEMPTS = 3;
  
  // Flag that determines whether or not to allow the order front (the main
  // KART screen) to be pre-loaded while the initialization thread is running.
  public static boolean ALLOW_ORDER_FRONT_WITH_SCREEN_LOAD = false;
  
  // Registration public key.
  public static String KEY = "11";
  public static String MODULUS = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFE6BFC40000000000000000000000000000000000000000000000000000000000000000000000000000005EB";
  
  // Paths for processing the regcodes.
  public static String USERNAME_PATH = "items/item/acg/acgOutput/acgCode/keywords";
  public static String USERNAME_8BIT_PATH = "items/item/acg/acgOutput/acgCode/keywords8Bit";
  public static String REGCODE_PATH = "items/item/acg/acgOutput/acgCode/activationCode";

  // Timeout length for the first URL.
  public static int FIRST_URL_TIMEOUT = 60*1000; // One minute in milliseconds.

  // Font size data.
  public static float WINDOW_WIDTH = 510.0f;
  public static float PIXELS_PER_LOW_UNICODE_CHAR = 6.125f;
  public static float DEFAULT_PIXELS_PER_CHAR = PIXELS_PER_LOW_UNICODE_CHAR;
  
  public static float PIXELS_OF_PADDING_PER_BUTTON_SIDE = 15.0f;
  
  // How many years to show for credit card expiry dates.
  public static int CREDIT_CARD_YEARS = 12;
  
  // Validation flags.
  public static boolean CREDIT_CARD_VALIDATION_IS_STRICT = false;
  public static boolean SECURITY_ID_VALIDATION_IS_STRICT = true;
  public static boolean EMAIL_VALIDATION_IS_STRICT = true;
  public static boolean ALLOW_MULTIPLE_EMAIL_ENTRIES = true;
  public static boolean CC_ZIPCODE_VALIDATION_IS_STRICT = true;
  public static boolean RECEIPT_ZIPCODE_VALIDATION_IS_STRICT = true;

  // Save/print footer for saved/printed KRMs.
  public static String KRM_SAVE_PRINT_FOOTER = "\n\n\n\nKRM Cocoa 2.1 - 20050503";

  // Constants required for the connection.
  public static String MESSAGE_TYPE = "100";
  public static String SOURCE_ID = "GONZO2000_20050503A";
  public static String MESSAGE_VERSION = "2.00";
  
  // Constants used for card type processing.
  public static String DINERS = "diners";
  public static String CARTE_BL = "carte";
  public static String AMEX = "amex";
  public static String OPTIMA = "optima";
  public static String NOVUS = "novus";
  public static String NOVUS_OR_DISCOVER = "novus_or_discover";
  public static String JCB = "jcb";
  public static String MASTERCARD = "mastercard";
  public static String SWITCH = "switch";
  public static String VISA = "visa";
  public static String[] POSSIBLE_CARD_TYPES = {DINERS, CARTE_BL, AMEX, OPTIMA, JCB, MASTERCARD,
                                                VISA, NOVUS_OR_DISCOVER};
  
  // Constant string used to represent a "no-receipt" order.
  public static String NO_RECEIPT = "none";
  
  // Array of strings used for processing during country checks on different
  // screens.
  public static String[] USA_LIST = { "USA", "US", "United States", "United States of America" };
  
  // Return code constants.
  public static int USER_CANCELED_STATUS = -1000;
  public static int UNKNOWN_CONNECTION_EXCEPTION = -10000;
  
  // The main URL (from the init page) must contain this string or else it
  // isn't valid.
  public static String VALID_MAIN_URL_DOMAIN = ".lorrofen.com";
}
