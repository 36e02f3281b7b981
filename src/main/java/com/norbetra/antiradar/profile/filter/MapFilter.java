package com.norbetra.antiradar.profile.filter;

/**
 * Filter of map objects handed to AuthService.applyFilter.
 */
public class MapFilter {
}
