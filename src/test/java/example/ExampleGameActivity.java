/*
 * Acts as a game screen for the Robolectric tests, and its public fields are the state those tests
 * read. initialized stays null until the SDK's init callback arrives, and then holds its outcome.
 * logins and registers collect every result the SDK reports, in the order they arrive. The
 * listener is registered before init starts, so a login begun from onInitialized reports back to
 * this screen.
 */
package example;

import android.content.Intent;
import android.os.Bundle;

import com.yr.gamesdk.QuitBaseActivity;
import com.yr.gamesdk.R;
import com.yr.gamesdk.bean.LoginResult;
import com.yr.gamesdk.bean.RegisterResult;
import com.yr.gamesdk.imp.GameSDKUserBehaviorListener;
import com.yr.gamesdk.manager.YRGameSDKManager;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game's screen: sets the SDK's listener, runs the server init and, when asked to
 * play as guest, opens the login view and taps its guest button. It prints what the SDK answers.
 */
public class ExampleGameActivity extends QuitBaseActivity
        implements GameSDKUserBehaviorListener, YRGameSDKManager.InitializeCallback {

    public static final String EXTRA_PLAY_AS_GUEST = "play_as_guest";

    public Boolean initialized;
    public final List<LoginResult> logins = new ArrayList<>();
    public final List<RegisterResult> registers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YRGameSDKManager.getInstance().setSdkUserBehaviorListener(this);
        YRGameSDKManager.getInstance().initCorrectionSDK(this, this);
    }

    @Override
    public void onInitialized(boolean isSuccess) {
        System.out.println("onInitialized(" + isSuccess + ")");
        initialized = isSuccess;
        // Without the extra, getBooleanExtra gives false, so a plain launch stops after init and
        // the test drives the dialogs itself; a failed init never opens the login view.
        if (isSuccess && getIntent().getBooleanExtra(EXTRA_PLAY_AS_GUEST, false)) {
            YRGameSDKManager.getInstance().openLoginView();
            // This looks only in the dialog Robolectric saw shown last, so it works only if
            // openLoginView has shown the login dialog by the time it returns.
            ShadowDialog.getLatestDialog().findViewById(R.id.yr_sdk_tv_tourist_login).performClick();
        }
    }

    @Override
    public void onLogin(LoginResult loginResult) {
        System.out.println("onLogin " + loginResult);
        logins.add(loginResult);
    }

    @Override
    public void onRegister(RegisterResult registerResult) {
        System.out.println("onRegister " + registerResult);
        registers.add(registerResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to the SDK manager, so activities it starts from this screen can
        // answer it.
        YRGameSDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
