/*
 * Constants for data and map handling: expected data and map-format version pairs, fixed file
 * names for the map image, its download file, the package file and the asset lists, an environment
 * tag, and two host base addresses.
 */
package com.norbetra.antiradar.util;

public class Defines$App {
	public static final int DATA_MAJOR_VERSION = 5;
	public static final int DATA_MINOR_VERSION = 4;

	public static final String VESTIGO_MAP_IMAGE_NAME = "map.dat";
	public static final String VESTIGO_MAP_IMAGE_TEMP_NAME = "download.dat";

	public static final int MAP_DATA_FORMAT_MAJOR_VERSION = 5;
	public static final int MAP_DATA_FORMAT_MINOR_VERSION = 0;

	public static final String VESTIGO_PACKAGE_NAME = "package.vpk";
	public static final String ASSETS_LIST_FILENAME = "maplst.txt";
	public static final String ASSETS_LIST_FILENAME_TEMP = "maplst_temp.txt";
	public static final String ASSETS_LIST_FILENAME_UTRUCK = "maplst_utruck.txt";

	public static final String HOST_ENV = "prod"; 

	/**
	 * Neither base address ends with a slash, so anything appended must bring its own leading
	 * slash.
	 */
	public final static String HOST_ADDRESS_ONE = "http://app-vendor.example/mapftp";
	public final static String HOST_ADDRESS_TWO = "http://app-mirror.example";

}
