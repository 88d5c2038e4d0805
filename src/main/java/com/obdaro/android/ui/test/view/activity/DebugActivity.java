/*
 * Shows a debug screen with two switches and an information text. The first switch mirrors and
 * writes the session's debug mode, and the second does the same for the web view debug flag kept
 * by AppStateManager. Both switches route through one onCheckedChanged, which picks the handler by
 * view id.
 */
package com.obdaro.android.ui.test.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.obdaro.android.mln.application.MLNBaseActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.test.utils.DebugUtils;
import com.newssynergy.farm.R;

public class DebugActivity extends MLNBaseActivity implements CompoundButton.OnCheckedChangeListener
{
    Switch mDebugEnabled;
    TextView mDebugInfo;
    Switch mWebViewDebugEnabled;

    public static Intent newIntent(Context source)
    {
        return new Intent(source, DebugActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base activity may already be finishing after super.onCreate, and in that case the
        // layout is not set up at all.
        if (isFinishing()) return;

        setContentView(R.layout.debug_layout);
        mDebugEnabled = (Switch) findViewById(R.id.debug_enabled_switch);
        mDebugEnabled.setOnCheckedChangeListener(this);
        mWebViewDebugEnabled = (Switch) findViewById(R.id.webview_debug_switch);
        // This is set before the listener is attached, so the initial state does not fire
        // onWebViewDebugClick, and configureWebViewDebug later sets the same value, which fires no
        // change.
        mWebViewDebugEnabled.setChecked(AppStateManager.INSTANCE.getWebViewDebugEnabled());
        mWebViewDebugEnabled.setOnCheckedChangeListener(this);
        // The debug switch listener is already attached here, so if the session value differs from
        // the layout default, onDebugClick runs and writes that same value back to the session.
        configureDebug();
        configureWebViewDebug();

        mDebugInfo = findViewById(R.id.debug_information);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The text is rebuilt on each resume rather than once in onCreate, and then the scroll
        // view is reset to the top.
        mDebugInfo.setText(DebugUtils.getDebugTextBlob(this));
        ((ScrollView) findViewById(R.id.debug_scroll)).scrollTo(0, 0);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private void configureDebug()
    {
        boolean enabled = MLNSession.getExistingInstance(this).inDebugMode();
        mDebugEnabled.setChecked(enabled);
    }

    private void onDebugClick(boolean isChecked)
    {
        MLNSession.getExistingInstance(this).setDebugMode(isChecked);
    }


    private void configureWebViewDebug()
    {
        boolean enabled = AppStateManager.INSTANCE.getWebViewDebugEnabled();
        mWebViewDebugEnabled.setChecked(enabled);
    }

    private void onWebViewDebugClick(boolean isChecked)
    {
        AppStateManager.INSTANCE.setWebViewDebugEnable(isChecked);
        // When called from the listener, the switch already holds this value, so this fires no
        // further change event.
        mWebViewDebugEnabled.setChecked(isChecked);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        final int viewId = compoundButton.getId();
        // Dispatches by view id, and any button other than the two switches throws
        // IllegalStateException.
        if (viewId == mDebugEnabled.getId()) onDebugClick(checked);
        else if (viewId == mWebViewDebugEnabled.getId()) onWebViewDebugClick(checked);
        else throw new IllegalStateException("onCheckedChanged called for unknown view " + compoundButton);

    }
}
