/*
 * Contact screen offering a phone call, a call through an external app found by package and
 * activity name, and a route map. onCreate inflates the layout, probes for that app through
 * checkSkype (which also builds skypeIntent), and shows the call buttons only under conditions;
 * onClick then dispatches on the view id. The options menu offers a reset that deletes the local
 * database files that DBClient opens.
 */
package ua.zp.zounb.readersroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

public class Contacts extends Activity implements View.OnClickListener {

    private String phoneNum = "0610000000";
    private String skypeAddr = "library_example";
    /**
     * Built by checkSkype during onCreate and reused by onClick; it is null until checkSkype runs.
     */
    Intent skypeIntent;
    private static final String SKYPE_PATH_NEW = "com.skype.raider.Main";
    private static final String SKYPE_PATH_OLD = "com.skype.raider.contactsync.ContactSkypeOutCallStartActivity";
    private static final String SKYPE_PATH_GENERAL = "com.skype.raider";
    private ImageView callPhone, skypeBtn, callSkype;
    private boolean skypePresent = false;
    private Button showPath;
    private Button btn;
    private double libLat = 47.826273;
    private double libLng = 35.166770;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts);


        skypeBtn = (ImageView) findViewById(R.id.skype_call);
        skypePresent = checkSkype();
        // The button is made visible only when the probe finds a matching activity; otherwise it
        // keeps the visibility the layout gives it.
        if (skypePresent) {
            skypeBtn.setVisibility(View.VISIBLE);
        }

        showPath = (Button) findViewById(R.id.pathBtn);
        callPhone = (ImageView) findViewById(R.id.call_img);
        // Looked up from the same id as skypeBtn, so both fields hold one view, and the listener
        // set below serves it.
        callSkype = (ImageView) findViewById(R.id.skype_call);
        // The phone button is made visible only when Checker.checkSimCard finds a ready SIM card.
        if (Checker.checkSimCard(this)) {
            callPhone.setVisibility(View.VISIBLE);
        }

        showPath.setOnClickListener(this);
        callPhone.setOnClickListener(this);
        callSkype.setOnClickListener(this);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reboot_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.reset_all:
                try {
                    // Both names are tried, and "readers_room" matches DATABASE_NAME in DBClient.
                    // deleteDatabase reports a missing file by returning false, and any exception
                    // is swallowed so the menu handling still continues.
                    deleteDatabase("readers_room");
                    deleteDatabase("readers_room.db");
                } catch (Exception ignored) {
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.call_img:
                try {

                    // ACTION_CALL dials at once rather than opening the dialer. Without the call
                    // permission, or with no handling app, startActivity throws and the catch
                    // shows a toast.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum)));
                } catch (Exception e) {
                    Toast.makeText(this, "Ошибка вызова", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.skype_call:
                try {
                    // Uses the intent as checkSkype left it; if no activity resolves it, the
                    // exception is caught and a toast is shown.
                    startActivity(skypeIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Ошибка при попытке звонка Skype", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.pathBtn:
                try {
                    Intent pathMap = new Intent(this, PathMap.class);
                    pathMap.putExtra("lat", libLat);
                    pathMap.putExtra("lng", libLng);
                    startActivity(pathMap);
                } catch (Exception e) {
                    Log.d("myLogs", (e.getMessage()));
                }
                break;
        }
    }


    /**
     * Returns true when the package manager finds at least one activity that accepts the intent as
     * a default-category match.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public boolean checkSkype() {
        boolean availalbe;
        skypeIntent = new Intent().setAction(Intent.ACTION_CALL_PRIVILEGED);
        skypeIntent.setData(Uri.parse("tel:" + skypeAddr));
        try {
            // setClassName changes skypeIntent in place and returns it, and || stops at the first
            // hit. If SKYPE_PATH_NEW resolves, the intent keeps that class; otherwise it is left
            // pointing at SKYPE_PATH_OLD, whether or not that one resolves.
            availalbe = isIntentAvailable(this, skypeIntent.setClassName(SKYPE_PATH_GENERAL, SKYPE_PATH_NEW)) ||
                    isIntentAvailable(this, skypeIntent.setClassName(SKYPE_PATH_GENERAL, SKYPE_PATH_OLD));
        } catch (Exception e) {
            availalbe = false;
        }
        return availalbe;
    }

}
