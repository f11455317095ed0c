/*
 * Shows one badge's title and image in a centered dialog that the user cannot cancel. The
 * constructor inflates the layout and keeps its views. carregarBadge fills those views from a
 * HoBadge, and setOnClickListener wires the close button. Both return the dialog so the calls can
 * be chained before show.
 */
package cyrotec.behoppy.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.utils.ImageUtil;

/**
 * Dialog genérico para exibir badges
 */
public class BadgeDialog extends Dialog {

    private ImageButton btClose;
    private ImageView ivBadge;
    private TextView tvBadgeTitle;

    public BadgeDialog(Context context) {
        super(context, R.style.CustomDialog);

        // The attributes are changed and then written back with setAttributes, which centers the
        // dialog.
        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = android.view.Gravity.CENTER;
        getWindow().setAttributes(wlmp);
        setTitle(null);

        // Back presses do not dismiss the dialog, so closing depends on the listener given to
        // setOnClickListener.
        this.setCancelable(false);
        this.setOnCancelListener(null);
        View layout = getLayoutInflater().inflate(R.layout.dialog_badge, null);

        //Views
        ivBadge = (ImageView)layout.findViewById(R.id.ivBadge);
        tvBadgeTitle = (TextView)layout.findViewById(R.id.tvBadgeTitle);
        btClose = (ImageButton)layout.findViewById(R.id.btClose);

        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Needs the views bound by the constructor; image loading is handed to ImageUtil.
     */
    public BadgeDialog carregarBadge(HoBadge badge){
        tvBadgeTitle.setText(badge.title);
        ImageUtil.setImage(getContext(), badge.urlImage, ivBadge);

        return this;
    }

    /**
     * Botão de fechar
     * @param click Ação do clique; ignorada se for nula
     * @return O próprio dialog
     */
    public BadgeDialog setOnClickListener(View.OnClickListener click) {
        // With a null listener, any listener set earlier stays in place.
        if(click != null)
            btClose.setOnClickListener(click);
        return this;
    }

    /**
     * Mostra o dialog com base na configuração definida no construtor e o método SetOnClickListener
     */
    @Override
    public void show(){
        try {
            super.show();
        }
        catch (Exception ex) {
            // Any exception from super.show is logged and not rethrown, with an empty string in
            // place of a null message.
            Log.e("OKDialog", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }
}
