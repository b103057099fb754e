/*
 * Holds one application as the backend lists it, together with its latest release, as plain fields
 * with getters and setters and no logic. The nested ApplicationHistoryDetails describes one
 * release: the outer model carries one in LastVersion, and ApplicationHistoryModel lists many.
 * Both classes implement Serializable so that an application and its release can be serialized
 * together.
 */
package com.wm.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationDetailsModel implements Serializable
{
    /**
     * Field names start with a capital letter; when Gson fills this object with its default
     * naming, each JSON key must match the field name exactly as spelled, so renaming a field
     * changes which key it reads.
     */
    private String ApplicationId;
    /**
     * UpdateAppListService sends this back as ApplicationToken when it reports the app as
     * installed.
     */
    private String ApplicationToken;
    /**
     * Kept as text; nothing here parses or checks its format.
     */
    private String CreatedDate;
    /**
     * UpdateAppListService checks this package name against the packages installed on the device
     * to decide whether to report the app.
     */
    private String PackageName;
    private String Title;
    private boolean IsActive;
    /**
     * Null when no release is set, so callers must check it before reading the release's tokens.
     */
    private ApplicationHistoryDetails LastVersion;

    public String getApplicationId()
    {
        return ApplicationId;
    }

    public void setApplicationId(final String applicationId)
    {
        this.ApplicationId = applicationId;
    }

    public String getApplicationToken()
    {
        return ApplicationToken;
    }

    public void setApplicationToken(final String applicationToken)
    {
        this.ApplicationToken = applicationToken;
    }

    public String getCreatedDate()
    {
        return CreatedDate;
    }

    public void setCreatedDate(final String createdDate)
    {
        this.CreatedDate = createdDate;
    }

    public String getPackageName()
    {
        return PackageName;
    }

    public void setPackageName(final String packageName)
    {
        this.PackageName = packageName;
    }

    public String getTitle()
    {
        return Title;
    }

    public void setTitle(final String title)
    {
        this.Title = title;
    }

    public boolean isActive()
    {
        return IsActive;
    }

    public void setIsActive(final boolean isActive)
    {
        this.IsActive = isActive;
    }

    public ApplicationHistoryDetails getLastVersion()
    {
        return LastVersion;
    }

    public void setLastVersion(final ApplicationHistoryDetails lastVersion)
    {
        this.LastVersion = lastVersion;
    }

    /**
     * Static and Serializable: the outer model holds one in LastVersion, and Java serialization
     * fails on any field whose type is not serializable.
     */
    public static class ApplicationHistoryDetails implements Serializable
    {
        private String AppHistoryToken;
        private String LogoName;
        private String ReleaseDate;
        private String SetupName;
        private String Version;
        private int AppHistoryId;
        /**
         * An int here, while the outer model keeps its ApplicationId as a String.
         */
        private int ApplicationId;
        private int VersionCode;
        private boolean Status;
        /**
         * A concrete ArrayList keeps the field serializable; it stays null until it is set.
         */
        private ArrayList<String> ChangeLog;

        public String getAppHistoryToken()
        {
            return AppHistoryToken;
        }

        public void setAppHistoryToken(final String appHistoryToken)
        {
            this.AppHistoryToken = appHistoryToken;
        }

        public String getLogoName()
        {
            return LogoName;
        }

        public void setLogoName(final String logoName)
        {
            this.LogoName = logoName;
        }

        public String getReleaseDate()
        {
            return ReleaseDate;
        }

        public void setReleaseDate(final String releaseDate)
        {
            this.ReleaseDate = releaseDate;
        }

        public String getSetupName()
        {
            return SetupName;
        }

        public void setSetupName(final String setupName)
        {
            this.SetupName = setupName;
        }

        public String getVersion()
        {
            return Version;
        }

        public void setVersion(final String version)
        {
            this.Version = version;
        }

        public int getAppHistoryId()
        {
            return AppHistoryId;
        }

        public void setAppHistoryId(final int appHistoryId)
        {
            this.AppHistoryId = appHistoryId;
        }

        public int getApplicationId()
        {
            return ApplicationId;
        }

        public void setApplicationId(final int applicationId)
        {
            this.ApplicationId = applicationId;
        }

        public int getVersionCode()
        {
            return VersionCode;
        }

        public void setVersionCode(final int versionCode)
        {
            this.VersionCode = versionCode;
        }

        public boolean isStatus()
        {
            return Status;
        }

        public void setStatus(final boolean status)
        {
            this.Status = status;
        }

        /**
         * Returns the stored list itself, so changes made through it show in this object.
         */
        public ArrayList<String> getChangeLog()
        {
            return ChangeLog;
        }

        public void setChangeLog(final ArrayList<String> changeLog)
        {
            this.ChangeLog = changeLog;
        }
    }
}
