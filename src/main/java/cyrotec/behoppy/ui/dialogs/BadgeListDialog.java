package cyrotec.behoppy.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBadge;
import cyrotec.behoppy.ui.adapters.BadgeListDialogAdapter;
import cyrotec.behoppy.ui.adapters.BadgeListDialogCallback;

/**
 * Dialog com os badges lado a lado
 */
public class BadgeListDialog extends Dialog implements BadgeListDialogCallback {

    private ImageButton btClose;
    private HListView listView;
    private BadgeListDialogAdapter badgeListDialogAdapter;
    private ArrayList<HoBadge> badges;
    private int selectedPosition;
    private Context context;

    public BadgeListDialog(Context context) {
        super(context, R.style.CustomDialog);

        WindowManager.LayoutParams wlmp = getWindow().getAttributes();
        wlmp.gravity = android.view.Gravity.CENTER;
        getWindow().setAttributes(wlmp);
        setTitle(null);

        this.setCancelable(false);
        this.setOnCancelListener(null);
        this.context = context;
        View layout = getLayoutInflater().inflate(R.layout.dialog_badge_list, null);

        //Views
        listView = (HListView)layout.findViewById(R.id.listView);
        btClose = (ImageButton)layout.findViewById(R.id.btClose);

        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

    }

    /**
     * Must run before show so the list has an adapter when onAttachedToWindow scrolls; each call
     * replaces the adapter.
     */
    public BadgeListDialog carregarBadges(ArrayList<HoBadge> badges, int selectedPosition){
        this.badges = badges;
        this.selectedPosition = selectedPosition;

        badgeListDialogAdapter = new BadgeListDialogAdapter(context, badges, this);
        listView.setAdapter(badgeListDialogAdapter);

        return this;
    }

    /**
     * Botão de fechar
     * @param click Ação do clique; ignorada se for nula
     * @return O próprio dialog
     */
    public BadgeListDialog setOnClickListener(View.OnClickListener click) {
        if(click != null)
            btClose.setOnClickListener(click);
        return this;
    }

    /**
     * Rola a lista até o badge selecionado logo após o dialog ser exibido
     */
    @Override
    public void onAttachedToWindow() {
        // The 10 ms delay lets the list lay out its items first; scrolling before that has no rows
        // to measure. The value read is whatever carregarBadges stored, 0 if it was never called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // A position outside the badge list is passed to the list as is; carregarBadges
                // does not check it against badges.size().
                listView.smoothScrollToPosition(selectedPosition);
            }
        }, 10);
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
            // Log.e rejects a null message, so an exception without one is logged as an empty
            // string.
            Log.e("OKDialog", ex.getMessage() == null ? "" : ex.getMessage());
        }
    }


    /**
     * Chamado pelo adapter para fechar o dialog
     */
    @Override
    public void clickedClose() {
        // Routes the adapter's close through the button so the same listener handles both paths;
        // with no listener set nothing happens.
        btClose.performClick();
    }
}
