/*
 * Gives the app's main screens their shared behavior: the settings and about menu, reacting to
 * changed settings or theme, saving and sharing article images, and scheduling the daily
 * notification alarm. Returning from settings reloads the runtime values and bumps a global change
 * counter. onResume compares that counter, and the dark-theme flag, with the values it last saw,
 * then notifies the notification alarm, the fragments and the activity itself. Saving and sharing
 * both load image bytes in two stages: GlideHelper.loadImageBytes with true first, and only if
 * that fails a wait dialog and a second call with false. When a save waits on a runtime
 * permission, the image and prefix stay in fields until the permission result arrives.
 */
package com.calvovia.fireader;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.GlideHelper;
import com.calvovia.fireader.classes.NotificationHelper;
import com.calvovia.fireader.classes.NotificationService;
import com.calvovia.fireader.classes.Permissions;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.dialogs.ProfileDialog;
import com.calvovia.fireader.dialogs.WaitDialog;
import com.calvovia.fireader.interfaces.OnSettingsChangedListener;
import com.calvovia.fireader.interfaces.OnThemeChangedListener;
import com.calvovia.fireader.interfaces.SaveShareController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses can clear mShowSettingsMenuItem, and receive change callbacks by implementing
 * OnSettingsChangedListener or OnThemeChangedListener.
 */
public abstract class BaseMainActivity extends BaseEngineActivity implements SaveShareController {
    /**
     * Stays null until the first onResume, so the first resume only records the theme and never
     * reports a change.
     */
    private Boolean mLastUseDarkTheme;
    /**
     * -1 means the screen has not resumed yet, so the first resume only stores the counter.
     * Example: 3 is stored, settings return and bump it to 4, and the next resume sees 3 < 4 and
     * fires settingsChanged once.
     */
    private int mLastSettingsChangedCount = -1;

    /**
     * Holds the image and prefix of a save that is waiting on a permission request;
     * onRequestPermissionsResult reads them back and never clears them.
     */
    protected String mImagePrefixToSave;
    protected ArticleImage mImageToSave;

	/**
	 * Read in onCreateOptionsMenu, after inflation, to drop the settings item.
	 */
	protected boolean mShowSettingsMenuItem = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Handled whatever the resultCode is. The global counter is bumped here because
            // onActivityResult runs just before onResume, so the following resume sees the change.
            // The cache size passed on is the preference value times 1024, so 50 becomes 51200.
            case Vars.SHOW_SETTINGS: {
                RuntimeVars.init(this, mPrefManager);
                RuntimeVars.CACHE_MANAGER.setSize(mPrefManager.getCacheSize() * 1024);
                RuntimeVars.SETTINGS_CHANGED_COUNT++;
                break;
            }
            // Other request codes, including the about screen's, go to the base class.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.custom_main, menu);
		if (!mShowSettingsMenuItem) {
			menu.removeItem(R.id.action_settings);
		}
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Stays true only for the two items handled here; anything else returns the base class's
        // answer.
        boolean result = true;
        switch (id) {
            case R.id.action_settings: {
                openSettings();
                break;
            }
            case R.id.action_about: {
                openAbout();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The save goes ahead only if the number of results matches the requested permissions
            // and every one is granted. If the counts differ, allow stays true, so no save runs
            // and no toast is shown.
            case Vars.PERMISSIONS_SAVE_IMAGE: {
                boolean allow = true;
                if (grantResults.length == Permissions.SAVE_IMAGES_PERMISSIONS.length) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allow = false;
                            break;
                        }
                    }
                    if (allow) {
                        // With no pending image the result counts as a refusal, so the user still
                        // sees the permission toast.
                        if (mImageToSave != null) {
                            copyImageToGallery(mImageToSave, mImagePrefixToSave);
                        } else {
                            allow = false;
                        }
                    }
                }
                if (!allow) {
                    Toast.makeText(this, R.string.need_permissions_to_save_image, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked before the counter is stored, so a change made while this screen was paused
        // fires exactly once.
        if (mLastSettingsChangedCount >= 0 && mLastSettingsChangedCount < RuntimeVars.SETTINGS_CHANGED_COUNT) {
            settingsChanged();
        }
        mLastSettingsChangedCount = RuntimeVars.SETTINGS_CHANGED_COUNT;

        // Uses the same order: compare first, then record the new theme for the next resume.
        if (mLastUseDarkTheme != null && mLastUseDarkTheme != RuntimeVars.USE_DARK_THEME) {
            themeChanged();
        }
        mLastUseDarkTheme = RuntimeVars.USE_DARK_THEME;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void saveImage(ArticleImage image, String prefix) {
        trackEventSaveImage();
        // Before Marshmallow, permissions are granted at install, so the copy starts at once;
        // otherwise the image waits in the fields until the permission result.
        if (!Versions.isMarshmallow() || Permissions.canSaveImages(this)) {
            copyImageToGallery(image, prefix);
        } else {
            mImageToSave = image;
            mImagePrefixToSave = prefix;
            requestPermissions(Permissions.SAVE_IMAGES_PERMISSIONS, Vars.PERMISSIONS_SAVE_IMAGE);
        }
    }

    @Override
    public void shareImage(final ArticleImage image, final String title) {
        trackEventShareImage();
        // The toast covers the first load only and is cancelled when that load finishes either
        // way.
        final Toast toast = Toast.makeText(this, R.string.image_sharing_dialog, Toast.LENGTH_LONG);
        toast.show();
		final Runnable shareAsUrl = new Runnable() {
			@Override
			public void run() {
				shareText("http://" + image.name, title);
			}
		};
		final BaseMainActivity context = this;
        // The first load is tried with true; only if it fails is a wait dialog shown and the load
        // retried with false.
        GlideHelper.loadImageBytes(context, image, true, new GlideHelper.ImageBytesLoaderListener() {
            @Override
            public void onLoadFailed() {
                toast.cancel();

                final WaitDialog dialog = WaitDialog.createDialog(context, getResources().getString(R.string.image_sharing_dialog));
                dialog.show(getSupportFragmentManager(), null);

                GlideHelper.loadImageBytes(context, image, false, new GlideHelper.ImageBytesLoaderListener() {
                    @Override
                    public void onLoadFailed() {
                        dialog.dismiss();
						shareAsUrl.run();
                    }

                    @Override
                    public void onLoadOk(byte[] bytes) {
                        try {
                            // The file goes into the app's external files directory as "share"
                            // plus the name's extension. Each share reuses that name, so any old
                            // file is deleted first and a failed delete stops this share.
                            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                                throw new IOException("Can't get access to external storage.");
                            }

                            File rootDirFile = context.getExternalFilesDir(null);
                            if (rootDirFile == null) {
                                throw new IOException("Can't get access to external storage path");
                            }

                            File fileToShare = new File(rootDirFile, "share" + Utils.getFileExtension(image.name));
                            if (fileToShare.exists() && !fileToShare.delete()) {
                                throw new IOException("Can't delete already exists share file.");
                            }

                            File dir = fileToShare.getParentFile();
                            if (!dir.exists() && !dir.mkdirs()) {
                                throw new IOException("Can't create dirs for share file");
                            }

                            // try-with-resources closes the stream before the share intent points
                            // at the file.
                            try (FileOutputStream fos = new FileOutputStream(fileToShare)) {
                                fos.write(bytes);
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
                            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.action_share)));
                        } catch (Exception e) {
                            Log.e("FiReader", String.format("Exception occurred while saving and sharing image %s", image.name), e);
							shareAsUrl.run();
                        }
                        // The dialog is dismissed after both the file share and the URL fallback.
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onLoadOk(byte[] bytes) {
                try {
                    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        throw new IOException("Can't get access to external storage.");
                    }

                    File rootDirFile = context.getExternalFilesDir(null);
                    if (rootDirFile == null) {
                        throw new IOException("Can't get access to external storage path");
                    }

                    File fileToShare = new File(rootDirFile, "share" + Utils.getFileExtension(image.name));
                    if (fileToShare.exists() && !fileToShare.delete()) {
                        throw new IOException("Can't delete already exists share file.");
                    }

                    File dir = fileToShare.getParentFile();
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new IOException("Can't create dirs for share file");
                    }

                    try (FileOutputStream fos = new FileOutputStream(fileToShare)) {
                        fos.write(bytes);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.action_share)));
                } catch (Exception e) {
                    Log.e("FiReader", String.format("Exception occurred while saving and sharing image %s", image.name), e);
					shareAsUrl.run();
                }
                toast.cancel();
            }
        });
    }

    /**
     * Sends title as the subject and text as the body through a chooser titled with the share
     * string.
     */
    @Override
    public void shareText(String text, String title) {
        // create new Intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // set text plain mime type
        intent.setType("text/plain");
        // add text and title to intent
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // start activity
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.action_share)));
    }

    /**
     * Opens the profile dialog for userId with no tag.
     */
    public void showProfile(long userId) {
        trackEventShowProfile();
        ProfileDialog.createDialog(userId).show(getSupportFragmentManager(), null);
    }

    /**
     * Rebuilds the same PendingIntent as initNotification (same service and request code) so that
     * AlarmManager.cancel matches the scheduled alarm.
     */
    protected void deinitNotification() {
        NotificationHelper.hideNotification(this);
        Intent alarmIntent = new Intent(getApplicationContext(), NotificationService.class);
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), Vars.NOTIFICATION_SERVICE_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pintent);
    }

    /**
     * Schedules an inexact daily RTC alarm that starts the service. The first run is one day after
     * now, so each settings change pushes the next run 24 hours ahead. RTC alarms do not wake a
     * sleeping device.
     */
    protected void initNotification() {
        NotificationHelper.hideNotification(this);
        Intent alarmIntent = new Intent(getApplicationContext(), NotificationService.class);
        PendingIntent pintent = PendingIntent.getService(getApplicationContext(), Vars.NOTIFICATION_SERVICE_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pintent);
    }

    private void openAbout() {
        startActivityForResult(new Intent(this, AboutActivity.class), Vars.SHOW_ABOUT);
    }

    /**
     * Chooses the settings screen by API level; both return under SHOW_SETTINGS, which
     * onActivityResult handles.
     */
    private void openSettings() {
        startActivityForResult(new Intent(this, Versions.isHoneycomb()
                ? SettingsActivity.class
                : PreHoneycombSettingsActivity.class), Vars.SHOW_SETTINGS);
    }

    /**
     * The notification alarm is rescheduled or cancelled on every settings change. Then listeners
     * are notified, fragments first and then the activity.
     */
    private void settingsChanged() {
        if (mPrefManager.getShowNotifications()) {
            initNotification();
        } else {
            deinitNotification();
        }
        // Notify fragments
        FragmentManager fm = getSupportFragmentManager();
        // getFragments can return null, and any null entries fail the instanceof test and are
        // skipped.
        if (fm != null && fm.getFragments() != null) {
            for (Fragment fragment : fm.getFragments()) {
                if (fragment instanceof OnSettingsChangedListener) {
                    ((OnSettingsChangedListener) fragment).onSettingsChanged();
                }
            }
        }
        // Notify activity
        if (this instanceof OnSettingsChangedListener) {
            ((OnSettingsChangedListener) this).onSettingsChanged();
        }
    }

    private void themeChanged() {
        if (this instanceof OnThemeChangedListener) {
            ((OnThemeChangedListener) this).onThemeChanged();
        }
    }

    /**
     * The target path is PATH_FOR_SAVE_IMAGES, then the prefix and "_" if the prefix is non-empty,
     * then the last URL segment. Example: name "host/a/b.jpg" with prefix "post" gives
     * PATH_FOR_SAVE_IMAGES + "post_b.jpg"; a null or empty prefix gives just "b.jpg".
     */
    private void copyImageToGallery(final ArticleImage image, String prefix) {
        final String url = "http://" + image.name;
        final File fileToSave = new File(String.format("%s%s%s", Vars.PATH_FOR_SAVE_IMAGES,
                ((prefix != null && prefix.length() > 0) ? prefix + "_" : ""),
                url.substring(url.lastIndexOf('/') + 1)));

        final Toast toast = Toast.makeText(this, R.string.image_saving_dialog, Toast.LENGTH_LONG);
        toast.show();

        final BaseMainActivity context = this;
        // Uses the same two-stage load as shareImage. The toast is reused for the result message,
        // even after it was cancelled on the slow path.
        GlideHelper.loadImageBytes(this, image, true, new GlideHelper.ImageBytesLoaderListener() {
            @Override
            public void onLoadFailed() {
                toast.cancel();

                final WaitDialog dialog = WaitDialog.createDialog(context, getResources().getString(R.string.image_saving_dialog));
                dialog.show(getSupportFragmentManager(), null);

                GlideHelper.loadImageBytes(context, image, false, new GlideHelper.ImageBytesLoaderListener() {
                    @Override
                    public void onLoadFailed() {
                        toast.setText(R.string.image_unable_save);
                        toast.show();
                        dialog.dismiss();
                    }

                    @Override
                    public void onLoadOk(byte[] bytes) {
                        boolean saved = false;
                        // A save counts only if the write reports success and a regular file then
                        // exists at the path; otherwise the failure text is shown.
                        if (Utils.writeBytesToFile(bytes, fileToSave)) {
                            if (fileToSave.exists() && fileToSave.isFile()) {
                                // Make image visible in gallery
                                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileToSave)));
                                toast.setText(R.string.image_saved_to_gallery);
                                toast.show();
                                saved = true;
                            }
                        }
                        if (!saved) {
                            toast.setText(R.string.image_unable_save);
                            toast.show();
                        }
                        dialog.dismiss();
                    }
                });
            }

            // On the first-try path there is no dialog to dismiss; the progress toast just changes
            // to the result text.
            @Override
            public void onLoadOk(byte[] bytes) {
                boolean saved = false;
                if (Utils.writeBytesToFile(bytes, fileToSave)) {
                    if (fileToSave.exists() && fileToSave.isFile()) {
                        // Make image visible in gallery
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileToSave)));
                        toast.setText(R.string.image_saved_to_gallery);
                        toast.show();
                        saved = true;
                    }
                }
                if (!saved) {
                    toast.setText(R.string.image_unable_save);
                    toast.show();
                }
            }
        });
    }
}
