/*
 * Runs a test-mode login that fetches the list of apps for a tester and launches the chosen one.
 * onCreate wires the views, builds an AppLoginPresenter around a network-backed interactor and the
 * current app id, and asks it for apps with credentials cached in shared preferences. The
 * presenter drives the screen through the View callbacks: loading text, login prompt and app
 * selection. It is attached between onStart and onStop. The selection fragment reads the fetched
 * list back through getLoginInteractor, and a chosen domain goes to the presenter, whose startApp
 * callback stores the app id and opens the root screen.
 */
package com.obdaro.android.ui.test.view.activity;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obdaro.android.domain.AppListLoginInteractor;
import com.obdaro.android.domain.test.GetCurrentAppIdUseCase;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.navigation.MlnUriIntents;
import com.obdaro.android.ui.test.view.fragment.AppSelectionFragment;
import com.obdaro.android.ui.test.viewmodel.AppLoginPresenter;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.newssynergy.farm.R;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

@AndroidEntryPoint(AppCompatActivity.class)
public class TesterLoginActivity extends Hilt_TesterLoginActivity implements AppLoginPresenter.View, AppSelectionFragment.Host
{
    public static final String TAG = "TesterLoginActivity";
    /**
     * Both keys are prefixed with TAG, which keeps them distinct from other entries in the shared
     * preferences file.
     */
    private static final String PREFS_KEY_USERNAME = TAG + ".PREFS_KEY_USERNAME";
    private static final String PREFS_KEY_PASSWORD = TAG + ".PREFS_KEY_PASSWORD";
    private View loginRoot;
    private TextInputLayout usernameLayout;
    private TextInputEditText usernameEditText;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordEditText;
    private Button submitButton;
    private AppLoginPresenter presenter;
    private TextView statusTextView;
    private Subscription statusSub;
    /**
     * This starts empty, so the interactor from getLoginInteractor reports no apps until
     * showAppSelection fills it.
     */
    private List<AppDescription> infoList = Collections.emptyList();

    @Inject
    GetCurrentAppIdUseCase getCurrentAppIdUseCase;

    public static Intent newIntent(Context context)
    {
        return new Intent(context, TesterLoginActivity.class);
    }

    /**
     * Returns absent when no username has been saved yet, for example before the first submit.
     */
    public static Optional<String> getCachedUser(SharedPreferences source)
    {
        return Optional.fromNullable(source.getString(PREFS_KEY_USERNAME, null));
    }

    public static Optional<String> getCachedPassword(SharedPreferences source)
    {
        return Optional.fromNullable(source.getString(PREFS_KEY_PASSWORD, null));
    }

    private void saveUsernamePassword(String username, String password)
    {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        AppStateManager.INSTANCE.getSharedPreferences(this)
                .edit()
                .putString(PREFS_KEY_USERNAME, username)
                .putString(PREFS_KEY_PASSWORD, password)
                .apply();
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Throws IllegalStateException when the build is not in test mode, before any layout is
        // set.
        Preconditions.checkState(BuildConfig.TEST_MODE, "Unable to run login activity if not in test mode");

        setContentView(R.layout.activity_tester_login);

        loginRoot = findViewById(R.id.login_root);
        statusTextView = (TextView) findViewById(R.id.loading_title);

        usernameLayout = (TextInputLayout) findViewById(R.id.enter_username_layout);
        usernameEditText = (TextInputEditText) findViewById(R.id.enter_username);

        passwordLayout = (TextInputLayout) findViewById(R.id.enter_password_layout);
        passwordEditText = (TextInputEditText) findViewById(R.id.enter_password);
        submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitRequest();
            }
        });
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Submits on the keyboard's Done action, or on a key-down with IME_NULL, as a
                // hardware Enter key sends. Returning true consumes the event, and other actions
                // fall through to default handling.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null
                        && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (actionId == EditorInfo.IME_NULL)))
                {
                    submitRequest();
                    return true;
                }
                return false;
            }
        });

        SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(this);

        AppListLoginInteractor.Impl interactor = new AppListLoginInteractor.Impl(AppStateManager.networkService);
        presenter = new AppLoginPresenter(interactor, getCurrentAppIdUseCase.invoke(this));

        // Either value is null when nothing has been saved, and it is passed to the presenter as
        // null.
        final String cachedUser = getCachedUser(prefs).orNull();
        final String cachedPassword = getCachedPassword(prefs).orNull();

        presenter.requestApps(cachedUser, cachedPassword);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The presenter is given this view on each start and released on each stop.
        presenter.attachView(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        presenter.detachView();
        // Stops the rotating status text so its timer no longer writes to the text view after the
        // activity stops.
        if (statusSub != null) statusSub.unsubscribe();
    }

    @Override
    public void showLoading()
    {
        statusTextView.setVisibility(View.VISIBLE);
        startStatusText();
    }

    @Override
    public void hideLoading()
    {
        stopStatusText();
        statusTextView.setVisibility(View.GONE);
    }

    @Override
    public void showAppSelection(List<AppDescription> info)
    {
        // The list is copied into an immutable list, which the interactor from getLoginInteractor
        // later hands to the selection fragment. copyOf throws on null elements.
        infoList = ImmutableList.copyOf(info);

        final Fragment fragment = AppSelectionFragment.newFragment(false, null, null);

        // The fragment is added to activity_root, the same container that hideAppSelection looks
        // up to remove it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.activity_root, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    @Override
    public void hideAppSelection()
    {
        final FragmentManager fm = getSupportFragmentManager();

        final Fragment fragment = fm.findFragmentById(R.id.activity_root);

        if (fragment != null)
        {
            fm.beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    @Override
    public void showLoginPrompt(String username, String password, boolean errorInLogin)
    {
        // A failed login shows its message on the username field, and otherwise any earlier error
        // is cleared.
        if (errorInLogin) usernameLayout.setError(getString(R.string.no_results_status));
        else usernameLayout.setError(null);

        usernameEditText.setText(username);
        passwordEditText.setText(password);
        loginRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoginPrompt()
    {
        hideInputMethod(this);
        loginRoot.setVisibility(View.GONE);
    }

    @Override
    public void startApp(String selectedAppDescription)
    {
        AppStateManager.INSTANCE.setAppId(this, selectedAppDescription);
        startActivity(MlnUriIntents.forRoot(this));
        // Finishing takes the login screen off the back stack, so Back from the root screen does
        // not return to it.
        finish();
    }

    @Override
    public AppListLoginInteractor getLoginInteractor()
    {
        // Serves the already fetched infoList synchronously instead of going to the network. So
        // there is never a request to cancel, and isRequesting is always false.
        return new AppListLoginInteractor()
        {
            @Override
            public void requestApps(String username, String password, AppListLoginInteractor.Receiver receiver)
            {
                receiver.onLoginSuccess(infoList);
            }

            @Override
            public void cancelRequest()
            {
            }

            @Override
            public boolean isRequesting()
            {
                return false;
            }
        };
    }

    @Override
    public void onAppSelected(String domain)
    {
        presenter.setApp(domain);
    }

    @Override
    public void removeSearch()
    {
        //do nothing
    }

    private void submitRequest()
    {
        // Credentials are cached before the request, so they are kept whether or not the login
        // succeeds, and the next onCreate sends them in its first request.
        saveUsernamePassword(usernameEditText.getText().toString(), passwordEditText.getText().toString());
        presenter.requestApps(usernameEditText.getText().toString(), passwordEditText.getText().toString());
    }

    private void startStatusText()
    {
        // Any earlier timer is cancelled first, so two rotations never run at once.
        if (statusSub != null) statusSub.unsubscribe();

        // The nextInt call below throws if this array resource is empty.
        final String[] stringArray = getResources().getStringArray(R.array.login_progress);

        final Random rand = new Random();
        // A random starting point means each loading run may begin with any message in the array.
        final int start = rand.nextInt(stringArray.length);

        // The text stays blank until the first tick, three seconds after subscribing.
        statusTextView.setText(null);

        // Ticks are observed on the main thread because each one sets the text view.
        statusSub = Observable.interval(3, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>()
        {
            @Override
            public void call(Long aLong)
            {
                // Ticks count 0, 1, 2 and so on, offset by start and wrapped by the array length.
                // For example, with four strings and start 2, successive ticks show entries 2, 3,
                // 0, 1.
                long index = aLong + start;
                final String status = stringArray[(int) (index % stringArray.length)];
                statusTextView.setText(status);
            }
        });
    }

    private void stopStatusText()
    {
        if (statusSub != null) statusSub.unsubscribe();
    }

    private void hideInputMethod(Context context)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // getSystemService may return null, and then the keyboard is left as it is.
        if (inputMethodManager != null)
        {
            // Uses the login root's window token to identify the window whose soft keyboard is
            // hidden.
            inputMethodManager.hideSoftInputFromWindow(loginRoot.getWindowToken(), 0);
        }
    }
}
