package ar.com.lorvilor.food.repartidor;

public final class BuildConfig {
    public static final String URL_BASE = "https://lorvilor.com.ar";
    public static final String APPLICATION_ID = "ar.com.lorvilor.food.repartidor";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "2.1";
    public static final boolean DEBUG = false;
}
