/*
 * Turns the outcome of a server command (a COMMAND plus an ERROR) into user feedback: messages
 * through GSOUtils.showMsg, alert dialogs, or a jump to the login screen. showGSODataError posts
 * the work to a Handler. _showGSODataError then closes the tracked dialog on SUCCESS, lets
 * handleServerErrorMessage deal with generic server and network errors, and only otherwise picks a
 * per-command handler. Only dialogs from showErrorDialog are kept in the static _alertDialog.
 * Dialogs from _showError and the captive-portal dialog are not tracked, so dismissAlertDialog
 * cannot close them.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.WindowManager.BadTokenException;

import com.renladex.gsoclient.Data.GSOCallCommands.COMMAND;
import com.renladex.gsoclient.Data.GSODataError.ERROR;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class GSOErrorUtils {

    /**
     * Single shared slot for the dialog built by showErrorDialog; each new one replaces the old,
     * so at most one such dialog is tracked.
     */
    private static AlertDialog      _alertDialog = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that first initializes this class,
     * so every posted error display runs on that thread.
     */
    private static Handler _handler = new Handler();

    private static void dismissAlertDialog() {
        // A dialog the user already closed is not showing, so its reference is kept until the next
        // showErrorDialog overwrites it.
        if(_alertDialog != null && _alertDialog.isShowing()) {
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }

    public static void showGSODataError(final Context context, final COMMAND command, final ERROR error) {
        // The display is deferred through post, so it runs later even when the caller is already
        // on the handler's thread; the parameters are final so the Runnable can capture them.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _showGSODataError(context, command, error);
            }
        });
    }

    private static void _showGSODataError(final Context context, final COMMAND command, final ERROR error) {
        // A successful call closes any tracked error dialog. For example, a server-error dialog
        // disappears once a later command succeeds.
        if(error == ERROR.SUCCESS) {
            dismissAlertDialog();
        } else if(handleServerErrorMessage(context, error)) {
            // Done
        } else {
            // Commands without a case here show nothing. Several handlers below also ignore most
            // errors, so a non-SUCCESS result can pass silently.
            switch(command) {
                case PLANTSEED: {
                    showPlantErrorMessage(context, error);
                }
                break;

                case LISTMYPLANTS: {
                    showListMyPlantsErrorMessage(context, error);
                }
                break;

                case RENAMEITEM: {
                    showRenameErrorMessage(context, error);
                }
                break;

                case CREATECHAR: {
                    showCreateCharacterErrorMessage(context, error);
                }
                break;

                case LOGIN: {
                    GSOErrorUtils.showLoginErrorMessage(context, error);
                }
                break;

                case REMINDPASSWORD: {
                    GSOErrorUtils.showRemindPasswordErrorMessage(context,  error);
                }
                break;

                case CHANGEEMAIL: {
                    GSOErrorUtils.showChangeEmailErrorMessage(context, error);
                }
                break;

                case CHANGEPASSWORD: {
                    GSOErrorUtils.showChangePasswordErrorMessage(context, error);
                }
                break;

                case FEEDBACK: {
                    GSOUtils.showMsg(context, R.string.error_couldntsendmessage);
                }
                break;

                case RENAMEREGION: {
                    showRenameErrorMessage(context, error);
                }
                break;
            }
        }
    }

    /**
     * The Yes button has a null listener and just closes the dialog. No sends an
     * ACTION_MAIN/CATEGORY_HOME intent, which puts the app in the background without ending it.
     */
    private static void showErrorDialog(final Context c, int titleResID, int errorMsgResID) {
        dismissAlertDialog();
        _alertDialog = new AlertDialog.Builder(c)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(titleResID)
                .setMessage(errorMsgResID)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        c.startActivity(startMain);
                    }
                })
                .create();
        // show() throws BadTokenException when the context's window is gone. It is caught and
        // logged, leaving _alertDialog pointing at a dialog that never appeared.
        try { // android.view.WindowManager$BadTokenException: Unable to add window -- token android.os.BinderProxy@259dad08 is not valid; is your activity running?
            _alertDialog.show();
        } catch (BadTokenException e) {
            e.printStackTrace();
        }
    }
    private static boolean handleServerErrorMessage(final Context context, final ERROR error) {
        // Returns true when the error is one of the generic kinds handled here, which tells the
        // caller to skip the per-command messages.
        boolean handledError = true;
        switch(error) {
            case SERVER_ERROR: {
                // The same SERVER_ERROR gives a dismissible dialog while the provider reports
                // ready(). Otherwise it gives a fatal dialog whose OK goes to the home screen.
                if(GSODataProvider.getInstance().ready()) {
                    showErrorDialog(context, R.string.error_title_server, R.string.error_server);
                } else {
                    showFatalError(context, R.string.error_title_server, R.string.error_server_unrecoverable);
                }
            }
            break;

            case CLIENTOUTOFDATE: {
                showFatalError(context, R.string.error_title_client_out_of_date, R.string.error_client_out_of_date);
            }
            break;

            case NET_TIMEOUT: {
                GSOUtils.showMsg(context, R.string.error_net_timeout);
            }
            break;

            case OUTOFMEMORY: {
                showErrorDialog(context, R.string.error_title_datatoobig, R.string.error_datatoobig);
            }
            break;

            case CAPTIVEPORTAL: {
                _showCaptivePortalError(context);
            }
            break;

            default:
                handledError = false;
                break;
        }
        return handledError;
    }

    public static void showPlantErrorMessage(Context context, ERROR error) {
        switch(error) {
            // SUCCESS shows nothing; any error other than OVERLAP or OUTOFRANGE gets the generic
            // unexpected message.
            case SUCCESS:
                break;

            case OVERLAP: {
                GSOUtils.showMsg(context, R.string.error_plant_overlap);
            }
            break;

            case OUTOFRANGE: {
                GSOUtils.showMsg(context, R.string.error_plant_out_of_range);
            }
            break;

            default: {
                GSOUtils.showMsg(context, R.string.error_plant_unexpected);
            }
            break;
        }
    }

    public static void showRenameErrorMessage(Context context, ERROR error) {
        switch(error) {
            case SUCCESS:
                break;

            default: {
                GSOUtils.showMsg(context, R.string.error_rename_unexpected);
            }
            break;
        }
    }

    public static void showRemindPasswordErrorMessage(final Context context, ERROR error) {
        switch(error) {
            // Only MAIL_ERROR produces a message; every other result, failures included, shows
            // nothing.
            case MAIL_ERROR: {
                GSOUtils.showMsg(context, R.string.error_email_error);
            }
            break;

            default:
                break;
        }
    }

    public static void showChangeEmailErrorMessage(Context context, ERROR error) {
        switch(error) {
            case SUCCESS:
                break;

            default: {
                GSOUtils.showMsg(context, R.string.error_cant_change_email);
            }
            break;
        }
    }

    public static void showChangePasswordErrorMessage(Context context, ERROR error) {
        switch(error) {
            // Unlike the other handlers, SUCCESS here does show a message, using the resource
            // named error_password_changed.
            case SUCCESS: {
                GSOUtils.showMsg(context, R.string.error_password_changed);
            }
            break;

            default: {
                GSOUtils.showMsg(context, R.string.error_cant_change_password);
            }
            break;
        }
    }

    public static void showLoginErrorMessage(final Context context, ERROR error) {
        switch(error) {
            case AUTH_ERROR: {
                // Uses the GSOClient singleton as launcher instead of the passed context, and
                // hands the CHARACTER class id and this error's id to GSOUtils.LaunchActivity.
                // Errors other than AUTH_ERROR show nothing.
                GSOUtils.LaunchActivity(GSOClient.getInstance(), GSOClient.getInstance(), LoginActivity.class, GSOClasses.ITEMCLASS.CHARACTER.id(), error.id());
            }
            break;

            default:
                break;
        }
    }

    public static void showCreateCharacterErrorMessage(Context context, ERROR error) {
        switch(error) {
            case SUCCESS:
                break;

            case DUPLICATE: {
                GSOUtils.showMsg(context, R.string.error_create_char_duplicate);
            }
            break;

            default: {
                GSOUtils.showMsg(context, R.string.error_create_char_unexpected);
            }
            break;
        }
    }

    public static void showListMyPlantsErrorMessage(Context context, ERROR error) {
        switch(error) {
            case SUCCESS:
                break;

            default: {
                GSOUtils.showMsg(context, R.string.error_listmyplants_unexpected);
            }
            break;
        }
    }

    /**
     * killApp decides what OK does: go to the home screen, or just dismiss. The dialog is not
     * stored in _alertDialog, and a BadTokenException is logged the same way as in
     * showErrorDialog.
     */
    private static void _showError(Context context, int titleID, int errorMsgID, boolean killApp) {
        final Context c = context;
        final boolean kill = killApp;
        try {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(titleID)
                    .setMessage(errorMsgID)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (kill) {
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                c.startActivity(startMain);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    })
                    .show();
        } catch (BadTokenException e) { // android.view.WindowManager$BadTokenException: Unable to add window -- token android.os.BinderProxy@2488deeb is not valid; is your activity running?
            e.printStackTrace();
        }
    }

    private static void _showCaptivePortalError(Context context) {
        final Context c = context;
        try {
            new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.error_title_captiveportal)
                .setMessage(R.string.error_captiveportal)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens the site in a browser through ACTION_VIEW, then closes the
                            // dialog; No only closes it.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gamesite.example/"));
                            c.startActivity(i);
                            dialog.dismiss();
                        }
                    })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                .show();
        } catch (BadTokenException e) { // android.view.WindowManager$BadTokenException: Unable to add window -- token android.os.BinderProxy@2488deeb is not valid; is your activity running?
            e.printStackTrace();
        }
    }

    /**
     * Non-fatal variant: OK simply dismisses the dialog.
     */
    public static void showError(Context context, int titleID, int errorMsgID) {
        _showError(context, titleID, errorMsgID, false);
    }

    /**
     * Fatal variant: OK sends the user to the home screen.
     */
    public static void showFatalError(Context context, int titleID, int errorMsgID) {
        _showError(context, titleID, errorMsgID, true);
    }

}
