package com.norbetra.antiradar.util;

public abstract class PlaceholderUtilO {
}
