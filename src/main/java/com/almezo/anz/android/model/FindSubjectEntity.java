/*
 * Serializable holder for one discovery-channel subject: an id, a name and an icon value, filled
 * through setters.
 */
package com.almezo.anz.android.model;

import java.io.Serializable;

/**
 * 发现频道
 *
 */
public class FindSubjectEntity implements Serializable {
    /**
     * There are no Gson annotations here, so all three fields keep Java defaults (0, null, 0)
     * until their setters run.
     */
    private long mSubId;
    //专题id
    private String mSubName;
    //专题名称
    private int mSubIcon;
    //专题图标

    @Override
    public String toString() {
        // Wraps both the name and the numeric icon value in single quotes, and a null name prints
        // as 'null'.
        return "AreaEntity{" +
                "SubId=" + mSubId +
                ", SubName='" + mSubName + '\'' +
                ", SubIcon='" + mSubIcon + '\'' +
                '}';
    }

    public long getSubId() {
        return mSubId;
    }

    public void setSubId(long subId) {
        mSubId = subId;
    }

    public String getSubName() {
        return mSubName;
    }

    public void setSubName(String subName) {
        mSubName = subName;
    }

    public int getSubIcon() {
        return mSubIcon;
    }

    public void setSubIcon(int subIcon) {
        mSubIcon = subIcon;
    }
}
