package com.norbetra.antiradar.widget.app;

/**
 * Camera statistics of the region around the device, as the regional statistics service sends
 * them. Fields not in the reply keep their defaults.
 */
public class RegionalStatistics {
    public String subject;
    public String stationaryModels;
    public String mobileModels;
    public int stationaryCount;
    public int mobileCount;
    public int liveCameraCount;
    public int livePostCount;
    public String objectOne;
    public int objectOneValue;
    public String objectTwo;
    public int objectTwoValue;
    public String objectThree;
    public int objectThreeValue;
    public String objectFour;
    public int objectFourValue;
    public String objectFive;
    public int objectFiveValue;
    public int votes;
    public int maxVotes;
    public boolean multa;
}
