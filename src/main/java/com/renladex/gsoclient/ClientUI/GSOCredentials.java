/*
 * Loads the remembered login and password from the app's default shared preferences at
 * construction, lets the UI change them and the two "remember" flags in memory, and writes them
 * back only when save() is called. The two static validators check input format and touch no
 * stored state.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class GSOCredentials {
    private String          _login = "";
    private boolean         _saveLogin = true;
    private String          _password = "";
    private boolean         _savePassword = true;
    private static final String _prefLogin = "login";
    private static final String _prefSaveLogin = "saveLogin";
    private static final String _prefPassword = "password";
    private static final String _prefSavePassword = "savePassword";
    private Context         _context = null;

    public GSOCredentials(Context context) {
        _context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);

        // Both flags default to true, so on first run both values are read, and each comes back as
        // "" because nothing is stored yet.
        _saveLogin = prefs.getBoolean(_prefSaveLogin, true);
        // When the flag is false, any stored login is ignored and _login stays "".
        if(_saveLogin) {
            _login = prefs.getString(_prefLogin, "");
        }
        _savePassword = prefs.getBoolean(_prefSavePassword, true);
        if(_savePassword) {
            _password = prefs.getString(_prefPassword, "");
        }
    }

    public String login() {
        return _login;
    }
    public boolean saveLogin() {
        return _saveLogin;
    }

    public void setSaveLogin(boolean b) {
        _saveLogin = b;
    }

    public void setLogin(String l) {
        _login = l;
    }

    public String password() {
        return _password;
    }

    public boolean savePassword() {
        return _savePassword;
    }

    public void setSavePassword(boolean b) {
        _savePassword = b;
    }

    public void setPassword(String p) {
        _password = p;
    }

    public void save() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(_context).edit();

        prefs.putBoolean(_prefSaveLogin, _saveLogin);
        // When saveLogin is false, an earlier stored login is left in preferences, unlike the
        // password below; the constructor then skips it because the saved flag is false.
        if(_saveLogin) {
            prefs.putString(_prefLogin, _login);
        }
        prefs.putBoolean(_prefSavePassword, _savePassword);
        if(_savePassword) {
            prefs.putString(_prefPassword, _password);
        } else {
            // An unremembered password is deleted from preferences, not just left unread.
            prefs.remove(_prefPassword);
        }
        // commit() writes synchronously and returns a success flag, which is not checked here.
        prefs.commit();
    }

    public static boolean validateUsername(String username) {
        // Only the empty string is rejected; a null argument throws NullPointerException.
        return (username.length() != 0);
    }

    public static boolean validatePassword(String password) {
        // For example, "abc12" fails because it has 5 characters, "secret:1" fails because it
        // contains a colon, and "secret" passes.
        if(password.length() < 6 || password.indexOf(':') >= 0) {
            return false;
        }
        return true;
    }
}
