package com.renladex.gsoclient.ClientUI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class GSOUtils {
	public static final String chalPrefix = "content://com.renladex.gso.chal/";
	public static final String pcPrefix = "content://com.renladex.gso.pc/";
	public static final String charPrefix = "content://com.renladex.gso.char/";
	public static final String facPrefix = "content://com.renladex.gso.fac/";
	public static final String helpPrefix = "content://com.renladex.gso.help/";
	/**
	 * Bundle keys for the long id and the int class that every launch helper stores.
	 */
	public static final String bundleId = "id";
	public static final String bundleClass = "class";

	public enum STANDING
	{
		ME,
		FRIENDLY,
		HOSTILE
	};
	
    @SuppressLint("ShowToast")
	public static void showMsg(Context ctx, String text, boolean alert)
    {
    	// True gives a dialog the user must dismiss; false gives a short toast that goes away by
    	// itself.
    	if (alert)
    		showAlert(ctx, text);
    	else
    		showMsg(ctx, text);
    }
    
    public static void showAlert(Context context, String msg)
    {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(msg);
		// Cancelable, so Back also closes the dialog, not only the OK button.
		ad.setCancelable(true);
		ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int id) {
				dlg.dismiss();
			}
		});
		ad.show();
    }
    
    @SuppressLint("ShowToast")
	public static void showMsg(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        showMsg(toast);
    }
    
    @SuppressLint("ShowToast")
	public static void showMsg(Context context, int msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        showMsg(toast);
    }

    private static void showMsg(Toast msg)
    {
        // Centres the toast and uses half of its default offsets.
        msg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, msg.getXOffset() / 2, msg.getYOffset() / 2);
        msg.show();
    }

    public static void LaunchActivity(Activity act, Context ctx, Class<?> cls, int classId, long id)
    {
    	Bundle b = new Bundle();
    	populateBundleWithIds(b, classId, id);
    	LaunchActivity(act, ctx, cls, b);
    }
    
    public static void LaunchActivity(Class<?> cls, int classId, long id)
    {
    	Bundle b = new Bundle();
    	populateBundleWithIds(b, classId, id);
    	// With no Activity given, the app instance serves as both the launcher and the context.
    	LaunchActivity(GSOClient.getInstance(), GSOClient.getInstance(), cls, b);
    }
    
    public static void LaunchActivity(Class<?> cls)
    {
    	// Passes class 0 and id 0, the same values getClass and getId return when the keys are
    	// absent.
    	LaunchActivity(cls, 0, 0);
    }

    public static void LaunchActivityForResult(Activity act, Context ctx, Class<?> cls, int classId, long id, int event)
    {
    	Bundle b = new Bundle();
    	populateBundleWithIds(b, classId, id);
        act.startActivityForResult(createIntent(ctx, cls, b), event);
    }

    public static void LaunchActivity(Activity act, Context ctx, Class<?> cls, 
    		int classId, long id, Bundle b)
    {
    	// Writes into the caller's bundle, replacing any class or id already there and keeping its
    	// other extras.
    	b.putInt(bundleClass, classId);
    	b.putLong(bundleId, id);
    	LaunchActivity(act, ctx, cls, b);
    }
    
    public static void LaunchActivity(Activity act, Context ctx, Class<?> cls, Bundle b)
    {
        act.startActivity(createIntent(ctx, cls, b));
    }
    
    public static Bundle createBundleWithIds(int clazz, long id)
    {
    	Bundle ret = new Bundle();
    	populateBundleWithIds(ret, clazz, id);
    	return ret;
    }
    
    public static void populateBundleWithIds(Bundle b, int clazz, long id)
    {
    	b.putInt(bundleClass, clazz);
    	b.putLong(bundleId, id);
    }
    
    public static long getId(Bundle b)
    {
    	return b.getLong(bundleId);
    }
    
    /**
     * Overloads Object.getClass by its parameter; Bundle.getInt gives 0 when the key is missing.
     */
    public static int getClass(Bundle b)
    {
    	return b.getInt(bundleClass);
    }
    
    public static Intent createIntent(Context ctx, Class<?> cls, int classId, long id)
    {
    	Bundle b = new Bundle();
    	b.putInt(bundleClass, classId);
    	b.putLong(bundleId, id);
    	
    	return createIntent(ctx, cls, b);
    }
    
    public static Intent createIntent(Context ctx, Class<?> cls, Bundle b)
    {
    	Intent ret = new Intent(ctx, cls);
    	// A null bundle gives an Intent with no extras.
    	if (b != null)
    		ret.putExtras(b);
    	return ret;
    }
    
    public static void LinkifyText(TextView tv)
    {
            // Builds one alternation of whole-word titles, e.g. titles "Help" and "Map" give
            // \bHelp\b|\bMap\b; titles go in unquoted, so their characters keep their regex
            // meaning.
            ArrayList<String> help = GSOHelpItems.titles();
            StringBuilder sb = new StringBuilder();
            boolean got_one = false;
            for (String s : help)
            {
                    if (got_one)
                            sb.append('|');
                    else
                            got_one = true;
                    sb.append("\\b");
                    sb.append(s);
                    sb.append("\\b");
            }
            
            Pattern p = Pattern.compile(sb.toString(),
                            Pattern.DOTALL);
            // Web and email links come first because the mask form of addLinks clears existing URL
            // spans, which would drop the help links if it ran second.
            Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            Linkify.addLinks(tv, p, helpPrefix);
    }
	
    public static void LinkifyAllText(TextView tv, String linkPrefix, long id)
    {
            // The whole text is matched literally
            Pattern p = Pattern.compile(Pattern.quote(tv.getText().toString()),
                            Pattern.DOTALL);
    		String linkStr = linkPrefix + Long.toString(id) + "/";
            Linkify.addLinks(tv, p, linkStr);
    }
    
    public static long idFromLink(String link, String prefix)
    {
        if (link.startsWith(prefix))
        {
            int start = prefix.length();
            int end = link.indexOf('/', start);
            String val = link.substring(start, end);
            
            try {
            	return Long.parseLong(val);
            } catch (NumberFormatException ex)
            {
            }
        }
        
        // 0 comes back both for a link with another prefix and for an id that is not a number.
        return 0;
    }
    
    public static void share(Context context, String extraSubject, String extraText)
    {
    	Intent i = new Intent(android.content.Intent.ACTION_SEND);
    	i.setType("text/plain");
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    	i.putExtra(android.content.Intent.EXTRA_SUBJECT, extraSubject);
    	i.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
    	// Shows a chooser each time rather than going straight to a default app.
    	context.startActivity(Intent.createChooser(i, context.getString(R.string.share_picker)));
    }

    public static boolean isDebug(Context context)
    {
    	boolean ret = false;
        try {
			// A build counts as debug when its version name ends in "d", e.g. "2.1d" is debug and
			// "2.1" is not; if the package cannot be found the result stays false.
			ret = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName.endsWith("d"));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
    	
    	return ret;
    }
    
    public static boolean allowTestServer(Context context)
    {
    	// The test server is offered only in debug builds.
    	return isDebug(context);
    }
}
