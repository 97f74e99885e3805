/*
 * Shows a full-width, untitled dialog inflated from the pushdialog layout, with cancel and finish
 * buttons and three toggle buttons. One object is both the click listener for the buttons and the
 * checked-change listener for the toggles. pushOption() must fill the view and dialog fields
 * before those callbacks can fire. Either button dismisses the dialog. A toggle change only shows
 * a long toast naming the toggle and its new state.
 */
package jp.ne.obbelor.googleplay_nizikano;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

public class PushOption implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private Context _context;
    private Dialog dialog;
    private View pushView;
    private Button buttonCancel;
    private Button buttonFin;
    private ToggleButton toggle1;
    private ToggleButton toggle2;
    private ToggleButton toggle3;

    
    /**
     * The context is cast to Activity in pushOption(), so it must be an Activity, or that cast
     * throws ClassCastException.
     */
    public PushOption(Context context)
    {
        _context = context;
    }
    
    public void pushOption()
    {
        Activity activity = (Activity)_context;
        
        // Inflated with no parent, so the layout root's own layout params are dropped, and the
        // window size is set explicitly further down instead.
        pushView = activity.getLayoutInflater().inflate(R.layout.pushdialog, null);        
        
        //Listener
        buttonCancel = (Button)pushView.findViewById(R.id.buttonCancel);
        buttonFin = (Button)pushView.findViewById(R.id.buttonFin);
        buttonCancel.setOnClickListener(this);
        buttonFin.setOnClickListener(this);
        
        toggle1 = (ToggleButton)pushView.findViewById(R.id.push_content1);
        toggle2 = (ToggleButton )pushView.findViewById(R.id.push_content2);
        toggle3 = (ToggleButton)pushView.findViewById(R.id.push_content3);
        toggle1.setOnCheckedChangeListener(this);
        toggle2.setOnCheckedChangeListener(this);
        toggle3.setOnCheckedChangeListener(this);

        // Each call builds a new dialog and new views and overwrites the fields, so onClick
        // dismisses only the most recently shown dialog.
        dialog = new Dialog(_context);
        // requestWindowFeature must come before setContentView, or the dialog throws when the
        // feature is requested.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(pushView);

        // Set after the content is attached so the window spans the screen width and its height
        // fits the content.
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog.show(); 
    }

    @Override
    public void onClick(View v)
    {
        // Cancel and finish behave the same: both only dismiss the dialog.
        switch (v.getId()) {
        
        case R.id.buttonCancel:
            dialog.dismiss();
            break;
            
        case R.id.buttonFin:
            dialog.dismiss();
            break;
        
        default:
            break;
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {         
    	// All three toggles share this listener, so the view id picks the message; for example
    	// switching push_content2 on shows "clicked togglebutton2: true".
    	if(buttonView.getId() == R.id.push_content1){
            Toast.makeText(_context, "clicked togglebutton1: " + isChecked, Toast.LENGTH_LONG).show();
    	}else if(buttonView.getId() == R.id.push_content2){
    		 Toast.makeText(_context, "clicked togglebutton2: " + isChecked, Toast.LENGTH_LONG).show();
    	}else if(buttonView.getId() == R.id.push_content3){
    		 Toast.makeText(_context, "clicked togglebutton3: " + isChecked, Toast.LENGTH_LONG).show();
    	}
     }

}
