/*
 * A dialog with no title bar, built from the customdialog layout, that shows a title, a message
 * and one button that dismisses it. The constructor looks up the three views once, and the setters
 * pass text, colour and size straight to them.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends Dialog {
	private Button _button;
	private TextView _title, _text;

	
	public CustomDialog(Context context) {
	    // The one-argument form always applies R.style.MyTheme.
	    this(context, R.style.MyTheme);
	}

	public CustomDialog(Context context, int theme) {
	    super(context, theme);
	    // Android requires requestWindowFeature to be called before setContentView, so these two
	    // lines must keep this order.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setContentView(R.layout.customdialog);
	    _title = (TextView) findViewById(R.id.custom_title);
	    _text = (TextView) findViewById(R.id.custom_text);
	    _button = (Button) findViewById(R.id.custom_button);
	    _button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            CustomDialog.this.dismiss();
	        }
	    });
	}
	
	public void setTitle(String text){
	    _title.setText(text);
	}
	
	public void setText(String text){
	    _text.setText(text);
	}
	
	public void setButton(String text){
	    _button.setText(text);
	}
	
	public void setTitleColor(String val){
		// parseColor accepts forms like "#RRGGBB" and "#AARRGGBB" and throws
		// IllegalArgumentException for text it cannot read.
		_title.setTextColor(Color.parseColor(val));
	}
	
	public void setTextColor(String val){
		_text.setTextColor(Color.parseColor(val));
	}
	
	public void setTitleSize(int val){
		// setTextSize with a bare number uses scaled-pixel units.
		_title.setTextSize(val);
	}
	
	public void setTextSize(int val){
		_text.setTextSize(val);
	}
	
	/**
	 * Setting a new click listener on the returned button replaces the one that dismisses the
	 * dialog.
	 */
	public Button getButton(){
		return _button;
	}
}
