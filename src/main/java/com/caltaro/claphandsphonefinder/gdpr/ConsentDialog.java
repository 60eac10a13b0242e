/*
 * Full-screen, non-cancelable dialog that shows an HTML message with tappable links, optional
 * bottom text and up to two buttons. The setters only store values, and onCreate reads them once
 * when the dialog is first shown. Because of this, setAgreeButton, setDisagreeButton and
 * setMessage must be called before show, or their values are not applied. A button whose text is
 * null is hidden. Tapping a visible button runs the caller's listener first and then dismisses the
 * dialog.
 */
package com.caltaro.claphandsphonefinder.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltaro.claphandsphonefinder.R;

public class ConsentDialog extends Dialog {
	
    /**
     * Each listener must be non-null whenever its button text is set, since the click handler
     * calls it without a check.
     */
    View.OnClickListener agreeListener;
    View.OnClickListener disagreeListener;
    String messageHtml;
    String bottomText;

    TextView messageView;
    String agreeText;
    String disagreeText;
    
    private Activity activity;
    
    public ConsentDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is added
        // makes the platform throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        Window window = getWindow();
        // The transparent background lets the layout draw its own backdrop across the full-screen
        // window sized by the next lines.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    	// Back presses and outside taps do not close the dialog, so only the two buttons can
    	// dismiss it.
    	setCancelable(false);

    	Button btnAgree = findViewById(R.id.dialog_btn_ok);
		if (agreeText != null) {
			btnAgree.setText(agreeText);
			btnAgree.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					agreeListener.onClick(v);
					dismiss();
				}
			});
		} else {
			btnAgree.setVisibility(View.GONE);
		}
		
		Button btnDisagree = findViewById(R.id.dialog_btn_cancel);
		if (disagreeText != null) {
			btnDisagree.setText(disagreeText);
			btnDisagree.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					disagreeListener.onClick(v);
					dismiss();
				}
			});
			// ORing keeps the button's existing paint flags while adding the underline.
			btnDisagree.setPaintFlags(btnDisagree.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		} else {
			btnDisagree.setVisibility(View.GONE);
		}

		// When no HTML is given, the layout's own text for this view stays as it is.
		if (messageHtml != null) {
	    	messageView = findViewById(R.id.dialog_msg);
	    	// Without LinkMovementMethod, links in the HTML would render but not respond to taps.
	    	messageView.setMovementMethod(LinkMovementMethod.getInstance());
	    	messageView.setText(Html.fromHtml(messageHtml));
		}

		if (bottomText != null) {
	    	TextView bottomMessageView = findViewById(R.id.dialog_msg_bottom);
	    	bottomMessageView.setText(bottomText);
		}
    }
    
	/**
	 * Has effect only before the dialog's first show, when onCreate reads these fields.
	 */
	public void setAgreeButton(String text, View.OnClickListener listener) {
		agreeText = text;
		agreeListener = listener;
	}
	
	public void setDisagreeButton(String text, View.OnClickListener listener) {
		disagreeText = text;
		disagreeListener = listener;
	}
	
	public void setMessage(String htmlText, String infoText) {
		messageHtml = htmlText;
		bottomText = infoText;
	}
}
