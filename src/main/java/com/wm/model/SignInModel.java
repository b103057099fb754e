package com.wm.model;

import android.content.Context;

import com.google.gson.Gson;
import com.wm.http.BaseVo;
import com.wm.utility.Constant;

import java.util.ArrayList;

/**
 * Answer of the _Login service: the customer in Data and the applications published for them.
 * Saved as JSON under app_data, from where the other screens and the service parse it back.
 */
public class SignInModel extends BaseVo
{
    /**
     * Field names match the JSON keys because Gson maps by field name, so renaming a field changes
     * the saved and parsed JSON.
     */
    private CustomerData Data;
    private ArrayList<ApplicationDetailsModel> ApplicationList;

    public CustomerData getData()
    {
        return Data;
    }

    public ArrayList<ApplicationDetailsModel> getApplicationList()
    {
        return ApplicationList;
    }

    public void save(Context context)
    {
        // commit writes before returning, so the JSON can be read back as soon as save returns.
        context.getSharedPreferences(Constant.PrefName, Context.MODE_PRIVATE).edit()
                .putString(Constant.APP_DATA, new Gson().toJson(this)).commit();
    }

    public static class CustomerData
    {
        private String CustomerToken;

        public String getCustomerToken()
        {
            return CustomerToken;
        }
    }
}
