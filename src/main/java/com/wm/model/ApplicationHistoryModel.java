/*
 * Wraps a backend response that lists an application's releases: BaseVo carries the shared status
 * and message, and Data holds the releases.
 */
package com.wm.model;

import com.wm.http.BaseVo;

import java.util.ArrayList;

public class ApplicationHistoryModel extends BaseVo
{
    private ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails> Data;

    public ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails> getData()
    {
        return Data;
    }

    public void setData(final ArrayList<ApplicationDetailsModel.ApplicationHistoryDetails> data)
    {
        this.Data = data;
    }

}
