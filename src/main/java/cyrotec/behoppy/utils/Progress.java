/*
 * A dialog that can't be cancelled and whose only content is an orange indeterminate ProgressBar,
 * 30 dp square, centered in a 50 dp frame. The constructor builds the whole view, converting dp to
 * pixels with MyFunctions.pxFromDp and rounding.
 */
package cyrotec.behoppy.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cyrotec.behoppy.R;

public class Progress extends Dialog {

    ProgressDialog dialog;
    private FrameLayout backlayout;
    ProgressBar progressBar;
    private FrameLayout whitelayout;
    private ImageView ivBox;

    public Progress(Context context) {

        super(context, R.style.CustomDialog);
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);
        setTitle(null);
        // Neither the back key nor a touch outside closes the dialog, so only dismiss hides it.
        setCancelable(false);
        setOnCancelListener(null);

        backlayout = new FrameLayout(context);
        // Example: at density 3.0 the frame is 150 px square and the bar 90 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(MyFunctions.pxFromDp(context,50)),
                Math.round(MyFunctions.pxFromDp(context,50))
        );

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          Math.round(MyFunctions.pxFromDp(context,30)),
          Math.round(MyFunctions.pxFromDp(context,30))
        );

        progressBar = new ProgressBar(context);
        // SRC_IN paints the spinner drawable's visible pixels orange while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_IN);

        layoutParams.gravity= Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        backlayout.addView(progressBar, layoutParams);
        // The 50 dp params size the frame in the dialog content.
        addContentView(backlayout, params);
    }

    @Override
    public void show() {
        super.show();
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
}
