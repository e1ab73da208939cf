/*
 * Launches OverrideUnityActivity through its full setup (create, start, resume) with the package's
 * launch intent, and reads Robolectric's log by tag. Messages sent to Unity are whatever was
 * logged under the "Unity" tag.
 */
package com.dorvora.sunscoolplugin;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Plays Android's part for the tests: launches the app as the launcher does, and reads what Unity got. */
final class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launchIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static ActivityController<OverrideUnityActivity> launch(Intent intent) {
        return Robolectric.buildActivity(OverrideUnityActivity.class, intent).setup();
    }

    static OverrideUnityActivity launch() {
        return launch(launchIntent()).get();
    }

    static List<String> unityMessages() {
        return logs("Unity");
    }

    static List<String> logs(String tag) {
        // Returns every message for the tag since the test began, oldest first, so a later call
        // still sees earlier entries.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
