// Stand-in for the web-app host's API (see README): a view a plug-in puts on the page.
package core;

import android.content.res.Configuration;
import android.view.View;

public interface PluginView {
    View getView();

    void onConfigurationChanged(Configuration newConfig);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
