/*
 * Wraps a single MediaPlayer that plays one sound at a time. The sound is either a raw resource,
 * found by name or id, or a file in the app's private files directory. Both playSound methods stop
 * and release any existing player first. So _mp is either null or the player of the latest sound.
 * Volume arrives on a 0-10 scale and is mapped to MediaPlayer's 0.0-1.0 range by setVol, which
 * only acts while a player exists.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundMng
{
    protected Context _context;

    protected MediaPlayer _mp;

    protected String  _name;

    protected float _vol;

    public SoundMng(Context con)
    {
        _context = con;
        _mp = null;
    }

    public void playSound(String name, boolean flg, float vol)
    {
        if (_mp != null) {
            stopSound();
        }

        // getIdentifier returns 0 when no raw resource has this name, which selects the file
        // branch below.
        int resID = _context.getResources().getIdentifier(name, "raw", _context.getPackageName());

        if(resID != 0)
        {
            playSound(resID, flg, vol);
        }
        else
        {
            // Not a bundled raw resource: fall back to a file in the app's private storage
            try
            {
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where openFileOutput writes.
                File file = _context.getFileStreamPath(name);
                // If the file is missing too, nothing plays, and _mp stays null from the stop
                // above.
                if (file.exists())
                {
                    _mp = new MediaPlayer();
                    // The descriptor may be closed once setDataSource returns, so the stream is
                    // closed before prepare, and also when setDataSource throws.
                    try (FileInputStream fileInputStream = new FileInputStream(file))
                    {
                        _mp.setDataSource(fileInputStream.getFD());
                    }
                    // prepare is synchronous and blocks until the file is ready to start.
                    _mp.prepare();
                    if (_mp != null)
                    {
                        _mp.setLooping(flg);
                        setVol(vol);
                        _mp.start();
                    }
                }
            }
            catch (IllegalStateException e)
            {
                // Failures are only printed, so the caller gets no signal that the sound did not
                // play.
                e.printStackTrace();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }


    public void playSound(int id, boolean flg, float vol)
    {
        if (_mp != null) {
            stopSound();
        }

        // create returns an already prepared player, so looping, volume and start can follow
        // directly.
        _mp = MediaPlayer.create(_context.getApplicationContext(), id);
        _mp.setLooping(flg);

        setVol(vol);
        _mp.start();
    }


    public void stopSound()
    {
        // stop runs only while playing, but release always runs. After release the player cannot
        // be reused, so the field is nulled.
        if (_mp != null)
        {
            if( _mp.isPlaying())
            {
                _mp.stop();
                _name = null;
            }
            _mp.release();
            _mp = null;
        }
    }

    public void setVol(float vol)
    {
        // With no player loaded the call does nothing and _vol keeps its previous value.
        if (_mp != null)
        {
            // Volume is given on a 0-10 scale and clamped to MediaPlayer's 0.0-1.0 range
            _vol = vol / 10.0f;

            // Examples: 5 gives 0.5, 12 gives 1.2 and is clamped to 1.0, -3 gives -0.3 and is
            // clamped to 0.0.
            if (_vol < 0.0f)
            {
                _vol = 0.0f;
            }
            else if (_vol > 1.0f)
            {
                _vol = 1.0f;
            }
            // The same level is applied to the left and right channels.
            _mp.setVolume(_vol, _vol);
        }
    }
}
