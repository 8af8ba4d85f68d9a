package llc.mis.progres;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "llc.mis.progres";
  public static final String BUILD_TYPE = "release";
  public static final String API_SECRET = "YOUR_API_SECRET";
  public static final String VERSION_NAME = "1.7.0";
  public static final String API_URL = "https://app-server.example";
  public static final String API_KEY = "YOUR_API_KEY";
  public static final int VERSION_CODE = 48;
}
