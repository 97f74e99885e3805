/*
 * Shows a borderless, title-less dialog with three seek bars for BGM, sound-effect and voice
 * volume. While a bar is dragged, its listener only caches the progress in a field. On release it
 * writes that value to the default shared preferences and gives audible feedback through the
 * managers reached via Nizikano. Each call to volChange reads the saved values back into the bars
 * before showing the dialog.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

//*********************************
// *
// * 音量変更クラス
// *
//*********************************

public class VolChange implements OnClickListener{
	private Context _context;
	private View _seekView;
	private Button _buttonFin;
	private SeekBar _seekBarBGM;
	private SeekBar _seekBarSE;
	private SeekBar _seekBarVoice;
	private int _BGMVol;
	private int _SEVol;
	private int _voiceVol;
	private Dialog _dialog;
	
	/**
	 * The context must be an Activity, because volChange casts it to inflate the layout.
	 */
	public VolChange(Context context) {
		_context = context;
	}
	
	/**
	 * Each call inflates a new view and creates a new dialog, overwriting the previous ones held
	 * in the fields; castId picks the raw resource named "title_<castId>" (e.g. 3 gives "title_3")
	 * as the voice sample.
	 */
	public void volChange(final int castId) {
        Activity activity = (Activity)_context;
        _seekView = activity.getLayoutInflater()
        		.inflate(R.layout.seekdialog, null);
        _buttonFin = (Button) _seekView.findViewById(R.id.buttonFin);
        _buttonFin.setOnClickListener(this);
        _seekBarBGM = (SeekBar) _seekView.findViewById(R.id.bgmVol);
        _seekBarSE = (SeekBar) _seekView.findViewById(R.id.seVol);
        _seekBarVoice = (SeekBar) _seekView.findViewById(R.id.VoiceVol);

        final SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(_context);
        final int voiceId = _context.getResources().getIdentifier("title_" + castId, "raw", _context.getPackageName());
        
        _seekBarBGM.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            //つまみがドラッグされると呼ばれる
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	   // Dragging only caches the value; preferences are written once, on release, rather
        	   // than on every step.
        	   _BGMVol = progress;
           }
           //つまみがタッチされた時に呼ばれる
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
              
           }
           //つまみがリリースされた時に呼ばれる
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
              
        	  // The stored value is applied to the BGM manager at once, so music changes as soon
        	  // as the thumb is released.
        	  _sp.edit().putInt("BGMVol", _BGMVol).commit();
        	  Nizikano.getBGMMng().setVol(_BGMVol);
           }
         });

        _seekBarSE.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            //つまみがドラッグされると呼ばれる
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	  _SEVol = progress; 
           }
           //つまみがタッチされた時に呼ばれる
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
              
           }
           //つまみがリリースされた時に呼ばれる
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
              
        	 _sp.edit().putInt("SEVol", _SEVol).commit();
        	 // Instead of calling a volume setter, a sample effect is played after the new level
        	 // is saved.
        	 Nizikano.getSEMng().playSound(R.raw.se_01, false);
           }
         });

        _seekBarVoice.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            //つまみがドラッグされると呼ばれる
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	   _voiceVol = progress;
               }
           //つまみがタッチされた時に呼ばれる
           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
              
           }
           //つまみがリリースされた時に呼ばれる
           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
              
        	 _sp.edit().putInt("VoiceVol", _voiceVol).commit();
        	 // voiceId is resolved once per dialog, so the preview always uses the cast given to
        	 // volChange.
        	 Nizikano.getVoiceMng().playSound(voiceId);
           }
         });
        
       // The key names must match those written by the listeners above; defaults are 5, 5 and 10
       // when nothing is saved yet.
       _BGMVol = _sp.getInt("BGMVol", 5); // 値が取得できなかった時は 5 を返す
       _SEVol = _sp.getInt("SEVol", 5);
       _voiceVol = _sp.getInt("VoiceVol", 10);
       // setProgress can fire onProgressChanged, which only re-caches the same value;
       // onStopTrackingTouch is not fired, so opening the dialog neither saves nor plays a sound.
       _seekBarBGM.setProgress(_BGMVol);
       _seekBarSE.setProgress(_SEVol);
       _seekBarVoice.setProgress(_voiceVol);

       _dialog = new Dialog(_context);
       _dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
       _dialog.setContentView(_seekView);
       // A transparent window background leaves only the inflated layout visible.
       _dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
       _dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only the finish button is registered with this listener; values are already saved on
		// each release, so closing needs no further writes.
		switch (v.getId()) {

		case R.id.buttonFin:
			_dialog.dismiss();
			break;

		default:
			break;
		}
		
	}
}
