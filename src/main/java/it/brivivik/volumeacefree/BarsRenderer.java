/*
 * Turns the current volume of six audio streams into bar images inside a RemoteViews.
 * getVolumeLevel maps a stream's volume to a level from 0 to 7. Each theme method then uses that
 * level as an index into a themed array of image resources: setBarsTheme picks the array from the
 * horizontal theme list and setVerticalBarsTheme from the vertical one. The AudioManager is
 * fetched once in the constructor and reused by every level lookup.
 */
package it.brivivik.volumeacefree;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.widget.RemoteViews;

// Widget bar rendering

class BarsRenderer {
    /**
     * Obtained once from the context passed to the constructor; every stream volume is read
     * through it.
     */
    AudioManager audioManager;

    /**
     * Used here only to reach the resources holding the theme arrays.
     */
    Context context;

    BarsRenderer(Context c)
    {
        audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        this.context = c;
    }

    /**
     * Linear remap of value from [min,max] to [newMin,newMax], truncated toward zero; e.g. value 4
     * in 1..7 mapped to 0..7 gives 3/6*7 = 3.5, returned as 3.
     */
    private int scale(float value, float min, float max, float newMin, float newMax)
    {
        return (int) ((value - min) / (max - min) * (newMax - newMin) + newMin);
    }

    int getVolumeLevel(int volStream)
    {
        int level;

        // On API 28 and later the alarm and voice-call streams are remapped using their minimum
        // volume too, so the lowest settable volume shows as level 0.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P && (volStream==AudioManager.STREAM_ALARM || volStream==AudioManager.STREAM_VOICE_CALL))
        {
            level = scale(audioManager.getStreamVolume(volStream),audioManager.getStreamMinVolume(volStream),audioManager.getStreamMaxVolume(volStream),0,7);
        } else {
            int tmpVolume = audioManager.getStreamVolume(volStream);
            int maxVolume = audioManager.getStreamMaxVolume(volStream);
            float offset = 0.0f;

            // With more than 7 steps the 0.6 offset pushes truncation partway up: max 15 and
            // volume 8 give 0.6 + 7/15*8 = 4.33, level 4; with 7 steps the volume passes through,
            // e.g. 5 stays 5.
            if (maxVolume>7)
            {
                offset = 0.6f;
                level = (int) (offset + 7f / maxVolume * tmpVolume);
            } else {
                level = (int) (offset + 7f / maxVolume * tmpVolume);
            }
        }

        // Clamp to the available bar images
        if (level<0)
            return 0;
        if (level>7)
            return 7;
        return level;
    }

    void setBarsTheme(RemoteViews rViews, int theme)
    {
        TypedArray mThemes = context.getResources().obtainTypedArray(R.array.arrOThemes);
        // Two-level lookup: the theme index picks from the outer array the id of an inner array,
        // whose entry at each level is that bar's image; a missing id yields 0.
        TypedArray imThemePiece = context.getResources().obtainTypedArray(mThemes.getResourceId(theme,0));
        
        rViews.setImageViewResource(R.id.bar00,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_RING),0)); // Ringer
        rViews.setImageViewResource(R.id.bar01,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_NOTIFICATION),0)); // Notification
        rViews.setImageViewResource(R.id.bar02,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_MUSIC),0)); // Media
        rViews.setImageViewResource(R.id.bar03,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_ALARM),0)); // Alarm
        rViews.setImageViewResource(R.id.bar04,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_VOICE_CALL),0)); // Call
        rViews.setImageViewResource(R.id.bar05,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_SYSTEM),0)); // System
        // Recycled only after all six reads, because a TypedArray must not be read once recycled.
        mThemes.recycle();
        imThemePiece.recycle();
    }

    /**
     * Same steps as setBarsTheme, but with the vertical theme list and the barv view ids.
     */
    void setVerticalBarsTheme(RemoteViews rViews, int theme)
    {
        TypedArray mThemes = context.getResources().obtainTypedArray(R.array.arrVThemes);
        TypedArray imThemePiece = context.getResources().obtainTypedArray(mThemes.getResourceId(theme,0));

        rViews.setImageViewResource(R.id.barv0,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_RING),0)); // Ringer
        rViews.setImageViewResource(R.id.barv1,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_NOTIFICATION),0)); // Notification
        rViews.setImageViewResource(R.id.barv2,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_MUSIC),0)); // Media
        rViews.setImageViewResource(R.id.barv3,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_ALARM),0)); // Alarm
        rViews.setImageViewResource(R.id.barv4,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_VOICE_CALL),0)); // Call
        rViews.setImageViewResource(R.id.barv5,imThemePiece.getResourceId(getVolumeLevel(AudioManager.STREAM_SYSTEM),0)); // System
        mThemes.recycle();
        imThemePiece.recycle();
    }
}
