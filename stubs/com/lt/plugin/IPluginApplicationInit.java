// Stand-in for the web-app host's API (see README): the host calls initialize once at start.
package com.lt.plugin;

import android.app.Application;

public interface IPluginApplicationInit {
    void initialize(Application application);
}
