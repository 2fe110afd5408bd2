/*
 * Read-only pair of a push notification system label and its token, exposed through two getters.
 */
package com.jallazo.inblue.sdk.lib;

public class NotificationInfo
{
    private String system;
    private String token;

    public NotificationInfo(String system, String token)
    {
        this.system = system;
        this.token = token;
    }

    public String getSystem()
    {
        return system;
    }

    public String getToken()
    {
        return token;
    }
}
