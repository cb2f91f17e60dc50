/*
 * Adds only the abstract initViews to BaseH5Activity, so every concrete screen must implement it.
 */
package com.eltefen.h5.app.ui;

/**
 * Base of the app's own screens. BaseH5Activity holds every member they use (user, preferences,
 * permissions, network checks, the page message poller); each screen binds its views in
 * initViews().
 */
public abstract class BaseActivity extends BaseH5Activity {

    protected abstract void initViews();
}
