/*
 * Shows whether DND access, system-settings write access and storage permission are granted, using
 * green or red buttons. It sends the user to the matching settings screens and reveals a continue
 * button once StartupGuard reports nothing missing. Each settings screen is opened for a result
 * (codes 10, 11, 12), and the return path refreshes the buttons and the continue button. An
 * integer extra named "class" picks which screen opens when this activity is destroyed with every
 * permission present. The button fields must be bound in onCreate before any helper that colours
 * them runs.
 */
package it.brivivik.volumeacefree;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionActivity extends AppCompatActivity {

    private TextView modifySettingsButton;
    private TextView dndButton;
    private TextView storageButton;
    private Button continueButton;
    /**
     * Read from the "class" extra. It stays 0 when the bundle or extra is absent, and onDestroy
     * treats 0 as no destination.
     */
    private int targetClass;

    /**
     * On API 23 and later, opens the DND access screen if that access is missing, except on API 23
     * itself, where it is counted as granted. It then opens the write-settings screen for this
     * package if that is missing, so both screens may launch back to back. Below API 23 it asks
     * for WRITE_SETTINGS as a runtime permission with code 631.
     */
    private void requestPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                startActivityForResult(intent, 10);
            }

            if(!Settings.System.canWrite(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 11);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, 631);
        }

    }

    /**
     * Returns true when any listed permission is not granted, meaning a request is needed, and
     * colours the storage button to match. Null or empty input counts as all granted. The storage
     * button is coloured whatever permissions are passed.
     */
    private boolean checkPermissions(String... permissions) {
        if(permissions != null) {
            for(String p: permissions) {
                if(ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    markStorageDenied();
                    return true;
                }
            }
        }
        markStorageGranted();
        return false;
    }

    /**
     * Colours the DND and system-settings buttons and returns true when either access is missing.
     * Below API 23, and on API 23 itself, DND counts as granted. Below 23, write access comes from
     * the WRITE_SETTINGS grant instead of Settings.System.canWrite.
     */
    private boolean updatePermissionButtons() {
        boolean hasDnD = false;
        boolean hasSystemSettings = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if(Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                hasDnD =  notificationManager.isNotificationPolicyAccessGranted();
                dndButton.setBackgroundResource(hasDnD ? R.drawable.btn_gengreen : R.drawable.btn_genred);
                dndButton.setCompoundDrawablesWithIntrinsicBounds(hasDnD ? R.drawable.btn_check_on : R.drawable.btn_check_off, 0, 0, 0);
            } else {
                hasDnD = true;
            }

            hasSystemSettings = Settings.System.canWrite(this);
            modifySettingsButton.setBackgroundResource(!hasSystemSettings ? R.drawable.btn_genred : R.drawable.btn_gengreen);
            modifySettingsButton.setCompoundDrawablesWithIntrinsicBounds(!hasSystemSettings ? R.drawable.btn_check_off : R.drawable.btn_check_on, 0, 0, 0);

        } else {
            hasDnD = true;
            hasSystemSettings = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
            modifySettingsButton.setBackgroundResource(!hasSystemSettings ? R.drawable.btn_genred : R.drawable.btn_gengreen);
            modifySettingsButton.setCompoundDrawablesWithIntrinsicBounds(!hasSystemSettings ? R.drawable.btn_check_off : R.drawable.btn_check_on, 0, 0, 0);
        }

        return !(hasSystemSettings && hasDnD);

    }

    private void markStorageDenied() {
        storageButton.setBackgroundResource(R.drawable.btn_genred);
        storageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_off,0,0,0);
    }

    private void markStorageGranted() {
        storageButton.setBackgroundResource(R.drawable.btn_gengreen);
        storageButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_check_on,0,0,0);
    }

    /**
     * Offers to open the settings screens. Cancel or dismiss leaves the screen as it is, so the
     * user can still use the buttons.
     */
    private void showPermissionWarning() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        requestPermissions();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // do not do anything
            }
        };

        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_warning)
                .setPositiveButton(R.string.common_ok, dialogClickListener)
                .setNegativeButton(R.string.common_cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 10 to 12 are the three settings screens opened here. The user may have changed any
        // permission there, so every button is refreshed.
        if(requestCode == 10 || requestCode == 11 || requestCode == 12) {
            updatePermissionButtons();
            checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // The continue button is shown or hidden on every result, not only for the three codes.
        boolean missingPermissions = StartupGuard.checkPermissions(this, 0, false);
        if(!missingPermissions)
            continueButton.setVisibility(View.VISIBLE);
        else
            continueButton.setVisibility(View.GONE);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_permission);

        // A missing bundle leaves targetClass at 0.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            targetClass = bundle.getInt("class");
        }

        modifySettingsButton = (TextView) findViewById(R.id.buttonModifySystemSettings);
        dndButton = (TextView) findViewById(R.id.buttonDNDAccess);
        storageButton = (TextView) findViewById(R.id.buttonStoragePermission);
        continueButton = (Button) findViewById(R.id.buttonPermissionContinue);

        // On API 23 DND access is counted as granted, as in updatePermissionButtons, so its button
        // is hidden.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            dndButton.setVisibility(View.GONE);
        }

        // Storage is requested with code 1, which onRequestPermissionsResult handles;
        // checkPermissions colours the button before the request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            boolean needed = checkPermissions(permissions);
            if(needed) {
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }

        // The warning dialog appears only when DND or write-settings access is missing; missing
        // storage alone does not trigger it.
        if(updatePermissionButtons()) {
            showPermissionWarning();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The target screen opens only when nothing is missing and the screen is not just being
        // recreated for a configuration change; otherwise the activity closes with no navigation.
        boolean krtPermission = StartupGuard.checkPermissions(this, 0, false);
        if(!krtPermission && !isChangingConfigurations()) {
            // Example: with nothing missing, class 3 opens MainKnobActivity, class 2 opens
            // VolumeAceFree, and class 1 reaches the default branch and opens ProfileActivity.
            // Class 0 or 4 only calls finish.
            if(targetClass >= 1 && targetClass <= 3) {
                Intent intent = new Intent();

                switch(targetClass) {
                    case 2:
                        intent.setClass(this, VolumeAceFree.class);
                        break;

                    case 3:
                        intent.setClass(this,MainKnobActivity.class);
                        break;

                    default:
                        intent.setClass(this, ProfileActivity.class);
                        break;
                }

                startActivity(intent);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each result overwrites the storage button's colour, so with several results the last one
        // decides; only one permission is requested under code 1. Other codes, such as 631, skip
        // straight to the continue check.
        if(requestCode == 1 && grantResults.length > 0) {
            for(int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    markStorageDenied();
                } else {
                    markStorageGranted();
                }
            }
        }

        // Unlike onActivityResult, this only shows the continue button and never hides it.
        boolean missingPermissions = StartupGuard.checkPermissions(this, 0, false);
        if(!missingPermissions)
            continueButton.setVisibility(View.VISIBLE);
    }

    // Click Handlers

    public void permissionDone(View view) {
        // Finishing leads to onDestroy, which opens the target screen when nothing is missing.
        finish();
    }

    public void requestDND(View view) {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        startActivityForResult(intent, 10);
    }

    public void requestModifySystemSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 11);
    }

    /**
     * Storage is changed through the app details screen. Returning with code 12 makes
     * onActivityResult check it again.
     */
    public void requestStorage(View view) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, 12);
    }
}
