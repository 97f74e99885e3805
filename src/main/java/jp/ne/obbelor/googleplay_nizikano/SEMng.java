/*
 * Plays sound effects through SoundMng, reading the volume for each play from the default shared
 * preferences under key SEVol, on SoundMng's 0-10 scale.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SEMng extends SoundMng
{
    public SEMng(Context con)
    {
        super(con);
    }

    public void playSound(String name, boolean flg)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        // Read on every call so a changed setting applies to the next sound; the default 5 becomes
        // 0.5 after SoundMng divides it by 10.
        int vol = sp.getInt("SEVol", 5);
        super.playSound(name, flg, vol);
    }

    public void playSound(int id, boolean flg)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(_context);
        int vol = sp.getInt("SEVol", 5);
        super.playSound(id, flg, vol);
    }

    @Override
    public void stopSound()
    {
        super.stopSound();
    }

    @Override
    public void setVol(float vol)
    {
        super.setVol(vol);
    }

    public int getDuration()
    {
        // Returns 0 when no player is loaded, otherwise the current sound's length in
        // milliseconds.
        return _mp == null ? 0 : _mp.getDuration();
    }
}
