package com.guicedee.activitymaster.fsdm.client.services.administration;

/** Stand-in for the data warehouse's settings: the name of the application's enterprise (default "PelbeTo"). */
public class ActivityMasterConfiguration {
    private static final ActivityMasterConfiguration INSTANCE = new ActivityMasterConfiguration();

    private volatile String applicationEnterpriseName = "PelbeTo";

    public static ActivityMasterConfiguration get() {
        return INSTANCE;
    }

    public String getApplicationEnterpriseName() {
        return applicationEnterpriseName;
    }

    public ActivityMasterConfiguration setApplicationEnterpriseName(String applicationEnterpriseName) {
        this.applicationEnterpriseName = applicationEnterpriseName;
        return this;
    }
}
