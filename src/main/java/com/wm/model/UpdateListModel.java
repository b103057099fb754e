/*
 * Wraps a backend response that lists applications, with BaseVo carrying the shared status fields.
 */
package com.wm.model;

import com.google.gson.annotations.SerializedName;
import com.wm.http.BaseVo;

import java.util.ArrayList;

public class UpdateListModel extends BaseVo
{
    /**
     * The annotation makes Gson read the JSON key Data into this field; without it, Gson would
     * look for a key named ApplicationList.
     */
    @SerializedName(value = "Data")
    private ArrayList<ApplicationDetailsModel> ApplicationList;

    public ArrayList<ApplicationDetailsModel> getApplicationList()
    {
        return ApplicationList;
    }

    public void setApplicationList(final ArrayList<ApplicationDetailsModel> applicationList)
    {
        this.ApplicationList = applicationList;
    }

}
