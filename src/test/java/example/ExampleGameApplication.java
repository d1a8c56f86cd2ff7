/*
 * Prepares the SDK in each Application's onCreate: it gives the SDK this context, configures it
 * with the app's ids and the address of a local GameServer, then initializes it. The server is
 * created and started on first use and kept in static fields, so every test in the same JVM shares
 * one server and its request counts.
 */
package example;

import android.app.Application;

import com.yr.gamesdk.config.GameSDKConfig;
import com.yr.gamesdk.manager.YRGameSDKManager;
import com.yr.gamesdk.utils.ContextUtil;

import java.io.IOException;

import standin.GameServer;

/**
 * The example game's Application: hands the SDK its context, configures it and starts it.
 * The game's server is the stand-in in stubs/, started once on 127.0.0.1.
 */
public class ExampleGameApplication extends Application {

    public static final String APP_ID = "10001";
    public static final String APP_KEY = "example-app-key";
    public static final String FB_APP_ID = "example-fb-app";

    private static GameServer server;
    private static String address;

    public static synchronized GameServer server() {
        if (server == null) {
            server = new GameServer(APP_ID, APP_KEY);
            try {
                // The address returned here becomes the SDK's server address in onCreate; a
                // failure to start becomes an unchecked exception.
                address = server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static String address() {
        server();
        return address;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContextUtil.setApplication(this);
        GameSDKConfig.getInstance().init(APP_ID, APP_KEY, address(), FB_APP_ID);
        YRGameSDKManager.sdkInitialize(this);
    }
}
