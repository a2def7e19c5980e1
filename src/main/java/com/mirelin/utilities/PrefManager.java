/*
 * Keeps the app's login, provisioning, voucher, server-download and VPN connection state as
 * key-value pairs in one private SharedPreferences file, so the values survive restarts and are
 * seen by every PrefManager opened on the same file. Each setter takes a new editor, writes one
 * key and saves it. Each getter reads one key and falls back to a fixed default when the key is
 * absent, including after clearPreferenceData empties the file. Most values are plain booleans,
 * strings, ints and longs, but the connection state is stored as its integer id and turned back
 * into the enum on read. No setter depends on another, so the calls can come in any order.
 */
package com.mirelin.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirelin.NewDashboard.ConnectActivity;

public class PrefManager {
    // Shared preferences file name
    private static final String PREF_NAME = "vpn-welcome";
    /**
     * These strings are the stored key names. Renaming one leaves values saved earlier
     * unreachable, and its getter then returns its default.
     */
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    /**
     * IS_LOGGED_IN holds the first-time-login flag used by setFirstTimeLogin and isFirstTimeLogin.
     * The logged-in state itself lives under LOGGED_IN.
     */
    private static final String IS_LOGGED_IN = "IsLoggedIn";
    private static final String LOGGED_IN = "LoggedIn";
    private static final String IS_FIRST_TIME_SERVER_DOWNLOADED = "IsFirstTimeServerDownloaded";
    private static final String MOBILE_NUMBER = "mobile_number";
    private static final String KEY = "key";
    private static final String IS_VALIDITY_EXPIRED = "is_validity_expired";
    private static final String INVALID_PASSWORD = "invalid_password";
    private static final String MAX_FAILED_RE_ATTEMPT = "max_failed_re_attempt";
    private static final String KEEP_ALIVE = "keep_alive";
    private static final String DEACTIVATION_TIME = "deactivation_time";
    private static final String DEACTIVATION_TIME_STAMP = "deactivation_time_stamp";
    private static final String DOMAIN_NAME = "domain_name";
    private static final String LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP = "last_time_server_downloaded_timestamp";
    private static final String LAST_WRONG_ATTEMPT_TIMESTAMP = "last_wrong_attempt_timestamp";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String WRONG_VOUCHER_APPLIED_COUNT = "wrong_voucher_applied_count";
    // Shared Preferences
    private SharedPreferences pref;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;
    // Context
    private Context _context;
    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    private static final String IS_COUNTRY_SERVER_DOWNLOADE_ONCE = "is_country_server_downloaded_once";

    private static final String REMEMBER_ME = "remember_me";

    private static final String IS_UI_ENABLED = "is_ui_enabled";

    private static final String IS_PROVISINING_DONE = "is_provisining_done";

    private static final String CONNECTION_STATE = "connection_state";
    private static final String CONNECTION_WITH_SERVER = "connection_with_server";

    private static final String IS_LOGOUT_DONE = "is_logout_done";
    // Constructor
    public PrefManager(Context context) {
        this._context = context;
        // PRIVATE_MODE already holds MODE_PRIVATE here because field initializers run before the
        // constructor body. That mode limits the file to this app.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        // Every setter follows this pattern. It replaces the editor field with a new editor, so
        // the field carries nothing from one call to the next. After apply, later reads through
        // any PrefManager on this file see the new value at once.
        editor = pref.edit();
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.apply();
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install or a cleared file counts as a first launch until
        // false is stored.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLogin(boolean isFirstTime) {
        editor = pref.edit();
        // Writes IS_LOGGED_IN, which is the key isFirstTimeLogin reads and not the one isLoggedIn
        // reads.
        editor.putBoolean(IS_LOGGED_IN, isFirstTime);
        editor.apply();
        editor.commit();
    }

    public void setIsLogin(boolean isFirstTime) {
        editor = pref.edit();
        // Writes LOGGED_IN, the key read by isLoggedIn.
        editor.putBoolean(LOGGED_IN, isFirstTime);
        editor.apply();
        editor.commit();
    }

    public boolean isLoggedIn() {
        // Defaults to false, so with nothing stored the user counts as logged out.
        return pref.getBoolean(LOGGED_IN, false);
    }

    public boolean isFirstTimeLogin() {
        // Defaults to true, like isFirstTimeLaunch. Until setFirstTimeLogin(false) is saved, this
        // reports a first login.
        return pref.getBoolean(IS_LOGGED_IN, true);
    }

    public boolean getIsFirstTimeServerDownloaded(){

        // Defaults to false when no download has been recorded.
        return pref.getBoolean(IS_FIRST_TIME_SERVER_DOWNLOADED, false);
    }

    public void setIsFirstTimeServerDownloaded(boolean isFirstTime) {
        editor = pref.edit();
        editor.putBoolean(IS_FIRST_TIME_SERVER_DOWNLOADED, isFirstTime);
        editor.apply();
        editor.commit();
    }

    //To get the mobile number saved in preferences.
    public String getMobileNumber(){
        // Returns an empty string rather than null when no number was saved, so check with
        // isEmpty.
        return pref.getString(MOBILE_NUMBER, "");
    }
    //To set the mobile number
    public void setMobileNumber(String mobileNumber) {
        editor = pref.edit();
        editor.putString(MOBILE_NUMBER, mobileNumber);
        editor.apply();
        editor.commit();
    }
    //To get the key saved in preferences.
    public String getKey(){
        return pref.getString(KEY, "");
    }
    //To set the key
    public void setKey(String key) {
        editor = pref.edit();
        editor.putString(KEY, key);
        editor.apply();
        editor.commit();
    }

    //To set validity expired
    public void setIsValidityExpired(boolean isValidityExpired) {
        editor = pref.edit();
        editor.putBoolean(IS_VALIDITY_EXPIRED, isValidityExpired);
        editor.apply();
        editor.commit();
    }

    //To get validity expired
    public boolean isValidityExpired(){
        return pref.getBoolean(IS_VALIDITY_EXPIRED, false);
    }

    //To set invalid password
    public void setPasswordInvalid(boolean isPasswordInvalid) {
        editor = pref.edit();
        editor.putBoolean(INVALID_PASSWORD, isPasswordInvalid);
        editor.apply();
        editor.commit();
    }

    //To get invalid password
    public boolean isPasswordInvalid(){
        return pref.getBoolean(INVALID_PASSWORD, false);
    }

    //To set max failed re attempt
    public void setMaxFailedAttempt(int maxFailedAttempt) {
        editor = pref.edit();
        editor.putInt(MAX_FAILED_RE_ATTEMPT, maxFailedAttempt);
        editor.apply();
        editor.commit();
    }

    //To get max failed re attempt
    public int getMaxFailedAttempt(){
        // Returns 0 when no limit has been saved.
        return pref.getInt(MAX_FAILED_RE_ATTEMPT, 0);
    }

    //To set keep alive time
    public void setKeepAliveTime(int keepAlive) {
        editor = pref.edit();
        editor.putInt(KEEP_ALIVE, keepAlive);
        editor.apply();
        editor.commit();
    }

    //To set deactivation date
    public void setDeactivationDate(String deactivationTime) {
        editor = pref.edit();
        editor.putString(DEACTIVATION_TIME, deactivationTime);
        editor.apply();
        editor.commit();
    }

    //To get deactivation date
    public String getDeactivationDate(){
        return pref.getString(DEACTIVATION_TIME,"");
    }

    //To set deactivation date timestamp
    public void setDeactivationTimeStamp(long deactivationTimeStamp) {
        editor = pref.edit();
        editor.putLong(DEACTIVATION_TIME_STAMP, deactivationTimeStamp);
        editor.apply();
        editor.commit();
    }

    //To get deactivation date timestamp
    public long getDeactivationTimeStamp(){
        // With no stored timestamp this returns the current time in milliseconds, so an unset
        // deactivation reads as happening right now rather than at epoch 0. In that case the
        // result also differs on each call.
        return pref.getLong(DEACTIVATION_TIME_STAMP, System.currentTimeMillis());
    }

    //To set domain names
    public void setDomainNames(String domainName) {
        editor = pref.edit();
        editor.putString(DOMAIN_NAME, domainName);
        editor.apply();
        editor.commit();
    }

    //To get domain names
    public String getDomainNames(){
        // For an unset key this returns a built-in host name instead of the empty string the other
        // string getters use.
        return pref.getString(DOMAIN_NAME, "app.portal.example");
    }

    //To get keep alive time
    public int getKeepAliveTime(){
        // Returns 0 when no keep-alive time has been saved.
        return pref.getInt(KEEP_ALIVE,0);
    }
    //To set user name
    public void setUserName(String userName) {
        editor = pref.edit();
        editor.putString(USER_NAME, userName);
        editor.apply();
        editor.commit();
    }

    //To get user name
    public String getUserName(){
        // Returns an empty string when no user name is stored.
        return pref.getString(USER_NAME,"");
    }

    //To set password
    public void setPassword(String password) {
        editor = pref.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
        editor.commit();
    }

    //To get password
    public String getPassword(){
        return pref.getString(PASSWORD, "");
    }

    //To set wrong voucher count
    public void setWrongVoucherAppliedCount(int wrongVoucherAppliedCount) {
        editor = pref.edit();
        editor.putInt(WRONG_VOUCHER_APPLIED_COUNT, wrongVoucherAppliedCount);
        editor.apply();
        editor.commit();
    }

    //To get wrong voucher count
    public int getWrongVoucherAppliedCount(){
        // Starts at 0 when unset. There is no increment method, so a caller raises the count by
        // reading it, adding one and passing the sum to setWrongVoucherAppliedCount.
        return pref.getInt(WRONG_VOUCHER_APPLIED_COUNT, 0);
    }

    //To set last wrong voucher attempt timestamp
    public void setLastWrongAttemptTimestamp(long lastWrongAttemptTimestamp) {
        editor = pref.edit();
        editor.putLong(LAST_WRONG_ATTEMPT_TIMESTAMP, lastWrongAttemptTimestamp);
        editor.apply();
        editor.commit();
    }

    //To get last wrong voucher attempt timestamp
    public Long getLastWrongAttemptTimestamp(){
        // The primitive result of getLong is autoboxed into the Long return type, so this never
        // returns null and gives 0 when unset.
        return pref.getLong(LAST_WRONG_ATTEMPT_TIMESTAMP, 0);
    }



    //To set last time server downloaded
    public void setLastTimeServerDownloadedTimestamp(long lastTimeServerDownloadedTimestamp) {
        editor = pref.edit();
        editor.putLong(LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP, lastTimeServerDownloadedTimestamp);
        editor.apply();
        editor.commit();
    }

    //To get last time server downloaded
    public long getLastTimeServerDownloadedTimestamp(){
        // Returns 0 when no download is recorded. An elapsed-time check of now minus this value
        // then yields the whole current epoch time.
        return pref.getLong(LAST_TIME_SERVER_DOWNLOADED_TIMESTAMP, 0);
    }

    //To set is country server downloaded once
    public void setIsCountryServerDownloadeOnce(boolean isCountryServerDownloadeOnce){
        editor = pref.edit();
        editor.putBoolean(IS_COUNTRY_SERVER_DOWNLOADE_ONCE, isCountryServerDownloadeOnce);
        editor.apply();
        editor.commit();
    }

    //To get is country server downloaded once
    public boolean getIsCountryServerDownloadeOnce(){
        // Defaults to false.
        return pref.getBoolean(IS_COUNTRY_SERVER_DOWNLOADE_ONCE, false);
    }

    //To set is ui enabled
    public void setIsUiEnabled(boolean isUiEnabled){
        editor = pref.edit();
        editor.putBoolean(IS_UI_ENABLED, isUiEnabled);
        editor.apply();
        editor.commit();
    }

    //To get is ui enabled
    public boolean getIsUiEnabled(){
        // Defaults to false, so the UI counts as disabled until true is stored.
        return pref.getBoolean(IS_UI_ENABLED, false);
    }

    //To clear data from shared preference
    public void clearPreferenceData(){
        editor = pref.edit();
        // clear removes every key in this file. Afterwards isFirstTimeLaunch and isFirstTimeLogin
        // read true again, getDeactivationTimeStamp returns the current time and getDomainNames
        // returns its built-in host.
        editor.clear().apply();
        editor.commit();
    }

    //To get provisining status
    public boolean getIsProvisiningDone(){

        // Defaults to false until provisioning has been recorded.
        return pref.getBoolean(IS_PROVISINING_DONE, false);
    }

    public void setIsProvisiningDone(boolean isProvisiningDone) {
        editor = pref.edit();
        editor.putBoolean(IS_PROVISINING_DONE, isProvisiningDone);
        editor.apply();
        editor.commit();
    }

    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState(){

        // Reads the stored enum id, or -1 when none was saved. VPN_CONNECTION_STATE.getEnum
        // decides what both cases map to.
        return ConnectActivity.VPN_CONNECTION_STATE.getEnum(pref.getInt(CONNECTION_STATE, -1));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE connected_state) {
        editor = pref.edit();
        // Only the enum's id is persisted, so changing the ids in VPN_CONNECTION_STATE changes
        // what previously saved values decode to. Passing a null state throws NullPointerException
        // here.
        editor.putInt(CONNECTION_STATE, connected_state.getId());
        editor.apply();
        editor.commit();
    }

    //To get current connection server name
    public String getConnectionWithServer(){
        // Returns an empty string when no server is stored.
        return pref.getString(CONNECTION_WITH_SERVER,"");
    }

    public void setConnectionWithServer(String connectionWithServer) {
        editor = pref.edit();
        editor.putString(CONNECTION_WITH_SERVER, connectionWithServer);
        editor.apply();
        editor.commit();
    }

    public void setIsLogoutDone(boolean logOutDone) {
        editor = pref.edit();
        editor.putBoolean(IS_LOGOUT_DONE, logOutDone);
        editor.apply();
        editor.commit();
    }

    //To get logout done or not
    public boolean isLogOutDone(){
        // Defaults to false.
        return pref.getBoolean(IS_LOGOUT_DONE, false);
    }

    //To set remember me
    public void setRememberMe(boolean rememberMe){
        editor = pref.edit();
        editor.putBoolean(REMEMBER_ME, rememberMe);
        editor.apply();
        editor.commit();
    }

    //To get is remember me is on or off
    public boolean isRemeberMeOn(){
        // Defaults to false, so remember-me stays off until it is explicitly saved.
        return pref.getBoolean(REMEMBER_ME, false);
    }


}
