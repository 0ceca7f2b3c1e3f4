package com.velnelin.cloud.core;

/**
 * This class is specifically created to be used to add any common
 * constants that are used across the Cloud library.
 */
public class TexaCloudConstants {

    /**
     * These two sections are not final, so any code can reassign them at runtime, unlike the three
     * below.
     */
    public static String TIMBER_SECTION_API = "API";

    public static String TIMBER_SECTION_UDM = "UDM";

    public static final String TIMBER_SECTION_UDM_PAHO = "UDM_PAHO_CLIENT";

    public static final String TIMBER_SECTION_UDM_MOSQUITTO = "UDM_MOSQUITTO_CLIENT";

    public static final String TIMBER_SECTION_UDM_AZURE = "UDM_AZURE_CLIENT";

    /** Topic Constants **/

    //Placeholder for the device identifier in topics.
    public static String TOPIC_DEVICE_IDENTIFIER_PLACEHOLDER = "_S_";

}
