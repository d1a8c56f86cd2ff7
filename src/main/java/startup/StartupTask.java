/*
 * Keeps one lazily created StartupTask. It is created under a class lock with a second null check,
 * so threads racing at first use still get one instance. start only calls AppsFlyerTracker's
 * initialize.
 */
package startup;

import attribution.AppsFlyerTracker;

/**
 * sdkInitialize 的最后一步，启动归因统计
 */
public class StartupTask {
    private static StartupTask instance;

    public static StartupTask getInstance() {
        if (instance == null) {
            synchronized (StartupTask.class) {
                if (instance == null) {
                    instance = new StartupTask();
                }
            }
        }
        return instance;
    }

    public void start() {
        AppsFlyerTracker.getInstance().initialize();
    }
}
