package com.example.cocacalculator;

public final class BuildConfig {
   public static final String API_BASE_URL = "https://api.example";
   public static final String APPLICATION_ID = "com.example.cocacalculator";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final int VERSION_CODE = 2;
   public static final String VERSION_NAME = "1.0";
}
