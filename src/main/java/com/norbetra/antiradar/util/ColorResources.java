package com.norbetra.antiradar.util;

public abstract class ColorResources {

    public static int getColorResource(int index) {
        // Color resource id for the given index
        switch (index) {
            case 1:
                return 2131100626;
            case 2:
                return 2131100630;
            case 3:
                return 2131100629;
            case 4:
                return 2131100625;
            case 5:
                return 2131100624;
            case 6:
                return 2131100628;
            default:
                return 2131100627;
        }
    }
}
