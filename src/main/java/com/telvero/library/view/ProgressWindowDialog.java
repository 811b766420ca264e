/*
 * Shows a modal, non-cancelable loading dialog with a transparent window background, an optional
 * centered message and a running frame animation. The static show builds and displays the dialog
 * in one call, and the custom layout is only set inside show, so its views exist only after show
 * has run.
 */
package com.telvero.library.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvero.library.R;

public class ProgressWindowDialog extends AlertDialog{

    private String message = null;

	public static ProgressWindowDialog show(String message,Activity activity) {
		ProgressWindowDialog result = new ProgressWindowDialog(activity,message);
		result.show();
		return result;
	}
	
    public ProgressWindowDialog(Context context) {
        super(context);
    }

    public ProgressWindowDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void show() {
        // The layout is set after super.show(), so the findViewById calls below only find views
        // once this has run.
        super.show();
        setCancelable(false);
        this.getWindow().setBackgroundDrawable(this.getContext().getResources().getDrawable(R.color.transparent));
        this.setContentView(R.layout.custom_progress);
        // With no message the layout's text view keeps whatever text it already has.
        if (message != null) {
            final TextView mensaje = (TextView) this.findViewById(R.id.txtMensaje);
            mensaje.setText(message);
            mensaje.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        ImageView v = (ImageView)findViewById(R.id.animation);
        // The image's drawable must be an AnimationDrawable or this cast throws; start begins
        // cycling its frames.
        AnimationDrawable frameAnimation = (AnimationDrawable) v.getDrawable();
        frameAnimation.start();
    }
}
