package bible.lexicon;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "bible.lexicon";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 150;
  public final static String VERSION_NAME = "4.1.2";
}
