/*
 * Build-wide constants: the production environment tag and four host base addresses, major and
 * minor format versions for the data, map, voice and model files, and the names of the package
 * file, the map image and its temporary file, and the map list files.
 */
package com.norbetra.antiradar;

public class AppDefines$App {

    public static final String HOST_ENV = "prod";

    public static final String HOST_ADDRESS_ONE = "http://speedwarn.example/speedwarnftp";
    public static final String HOST_ADDRESS_TWO = "http://speedwarn-org.example";
    public static final String HOST_ADDRESS_THREE = "http://appmaker-website.example";

    public static final String HOST_ADDRESS_FOUR = "http://speedwarn-website.example";

    /**
     * Versions pair by prefix: DATA_MAJOR_VERSION with DATA_MINOR_VERSION, MAP_ with MAP_, and so
     * on. Voice is at major 7, data and map at 6, models at 1, and every minor is 0.
     */
    public static final int DATA_MAJOR_VERSION = 6;
    public static final int MAP_DATA_FORMAT_MAJOR_VERSION = 6;
    public static final int VOICE_DATA_FORMAT_MAJOR_VERSION = 7;
    public static final int MODELS_DATA_FORMAT_MAJOR_VERSION = 1;

    public static final int DATA_MINOR_VERSION = 0;
    public static final int MAP_DATA_FORMAT_MINOR_VERSION = 0;
    public static final int VOICE_DATA_FORMAT_MINOR_VERSION = 0;
    public static final int MODELS_DATA_FORMAT_MINOR_VERSION = 0;

    public static final String VESTIGO_PACKAGE_NAME = "package.vpk";
    public static final String VESTIGO_MAP_IMAGE_NAME = "map.dat";
    public static final String VESTIGO_MAP_IMAGE_TEMP_NAME = "download.dat";


    /**
     * Map download list asset files.
     */
    public static final String ASSETS_LIST_FILENAME_TEMP = "maplst_temp.txt";
    /**
     * The plain list, the temporary list above and the utruck list differ only by file-name
     * suffix.
     */
    public static final String ASSETS_LIST_FILENAME = "maplst.txt";
    public static final String ASSETS_LIST_FILENAME_UTRUCK = "maplst_utruck.txt";
}
