/*
 * Plain data holder for a profile's configuration and statistics. The configuration fields, from
 * id down to maxItems, each have a setter and a getter that store and return the value unchanged,
 * with no validation or range checks. The statistics fields below the block comment have getters
 * only, so this class by itself cannot move them from their Java defaults of 0 or null.
 */
package com.norbetra.antiradar.profile;

import java.util.List;

public class ProfileConfig {
    private int id;
    private boolean enabled;
    private int group;
    private int level;
    private int offset;
    private int flags;
    private int total;
    private String title;
    private int timeout;
    /**
     * Raw List, so the compiler does not check the element type and callers must cast each element
     * they read.
     */
    private List items;

    private int status;
    private String label;
    private int priority;
    private String subtitle;
    private String iconUrl;
    private int index;
    private int size;

    private int layout;
    private int mask;
    private int updateCount;
    private int sortOrder;
    private int maxItems;

    /**
     * The profile's statistics: payments (count text, highlighted payment, total; pending and
     * completed) and, per kind of object, the number near the user and in the whole base.
     */
    private String count;
    private int highlightIndex;
    private int totalPayments;
    private int pendingCount;
    private int completedCount;
    private int speedCamCount;
    private int speedCamTotal;
    private int averageCamCount;
    private int averageCamTotal;
    private int radarCount;
    private int radarTotal;
    private int hazardTotal;
    private int poiTotal;
    private int trafficTotal;
    private int alertTotal;
    private int warningTotal;

    /**
     * Setters do no checking: negative, zero or out-of-range ints are stored as given, and String
     * arguments may be null.
     */
    public void setId(int value) { id = value; }
    public void setEnabled(boolean value) { enabled = value; }
    public void setGroup(int value) { group = value; }
    public void setLevel(int value) { level = value; }
    public void setOffset(int value) { offset = value; }
    public void setFlags(int value) { flags = value; }
    public void setTotal(int value) { total = value; }
    public void setTitle(String value) { title = value; }
    public void setTimeout(int value) { timeout = value; }
    /**
     * Stores the caller's list itself, not a copy, and accepts null, so later changes to that list
     * show through getItems.
     */
    public void setItems(List value) { items = value; }

    public void setStatus(int value) { status = value; }
    public void setLabel(String value) { label = value; }
    public void setPriority(int value) { priority = value; }
    public void setSubtitle(String value) { subtitle = value; }
    public void setIconUrl(String value) { iconUrl = value; }
    public void setIndex(int value) { index = value; }
    public void setSize(int value) { size = value; }

    public void setLayout(int value) { layout = value; }
    public void setMask(int value) { mask = value; }
    public void setUpdateCount(int value) { updateCount = value; }
    public void setSortOrder(int value) { sortOrder = value; }
    public void setMaxItems(int value) { maxItems = value; }

    /**
     * Getters return the fields as stored; a field that was never set reads 0, false or null.
     */
    public int getId() { return id; }
    public boolean isEnabled() { return enabled; }
    public int getGroup() { return group; }
    public int getLevel() { return level; }
    public int getOffset() { return offset; }
    public int getFlags() { return flags; }
    public int getTotal() { return total; }
    public String getTitle() { return title; }
    public int getTimeout() { return timeout; }
    /**
     * Returns the same list reference that setItems stored, so changes made through it reach this
     * object.
     */
    public List getItems() { return items; }

    public int getStatus() { return status; }
    public String getLabel() { return label; }
    public int getPriority() { return priority; }
    public String getSubtitle() { return subtitle; }
    public String getIconUrl() { return iconUrl; }
    public int getIndex() { return index; }
    public int getSize() { return size; }

    public int getLayout() { return layout; }
    public int getMask() { return mask; }
    public int getUpdateCount() { return updateCount; }
    public int getSortOrder() { return sortOrder; }
    public int getMaxItems() { return maxItems; }

    /**
     * count is text while the other statistics are ints, and none of them has a setter in this
     * class.
     */
    public String getCount() { return count; }
    public int getHighlightIndex() { return highlightIndex; }
    public int getTotalPayments() { return totalPayments; }
    public int getPendingCount() { return pendingCount; }
    public int getCompletedCount() { return completedCount; }
    public int getSpeedCamCount() { return speedCamCount; }
    public int getSpeedCamTotal() { return speedCamTotal; }
    public int getAverageCamCount() { return averageCamCount; }
    public int getAverageCamTotal() { return averageCamTotal; }
    public int getRadarCount() { return radarCount; }
    public int getRadarTotal() { return radarTotal; }
    public int getHazardTotal() { return hazardTotal; }
    public int getPoiTotal() { return poiTotal; }
    public int getTrafficTotal() { return trafficTotal; }
    public int getAlertTotal() { return alertTotal; }
    public int getWarningTotal() { return warningTotal; }
}
