package com.obdaro.android.data.webservice.model;

/**
 * A set of magic strings whose only purpose is to specify arguments and substitution strings used
 * in {@see Web Service URI}s.
 */
public interface WebServiceTokens {

    /**
     * These tokens mark the places in a web service URI where real values are substituted.
     */
    String SUBCATEGORY_ID_TOKEN = "_SUBCATEGORY_ID_";
    String POSTAL_CODE_TOKEN = "_POSTAL_CODE_";

    /**
     * Used as the value for latitude or longitude when no location is known.
     */
    String DEFAULT_LAT_LNG = "-999";
    String DEFAULT_POSTAL_CODE_TOKEN = "_DEFAULT_POSTAL_CODE_";

    String LATITUDE_TOKEN = "_LATITUDE_";
    String LONGITUDE_TOKEN = "_LONGITUDE_";

    String CATEGORY_ID_TOKEN = "_CATEGORY_ID_";
    String DEVICE_TYPE_ID_TOKEN = "_DEVICE_TYPE_ID_";
    String AD_ID_TOKEN = "_AD_ID_";
    String APP_ID_TOKEN = "_APP_ID_";
    String CLICK_TYPE_ID_TOKEN = "_CLICK_TYPE_ID_";
    String AD_TYPE_ID_TOKEN = "_AD_TYPE_ID_";

    String RUN_ID_TOKEN = "_RUN_ID_";
    String WS_VERSION_TOKEN = "_WS_VERSION_";

    /**
     * Device type value that identifies an Android phone.
     */
    String ANDROID_PHONE_TYPE = "1";

    String UNITS_ARG = "units";

}
