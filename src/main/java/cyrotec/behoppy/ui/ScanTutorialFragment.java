/*
 * Runs a two-step tutorial before the scanner. The Continue button's click listener checks the
 * isFirst flag. On the first tap it swaps the texts and fades the image to the second step. On the
 * next tap it records that the tutorial was shown and switches to tab 2. onCreate sets up the
 * context, the progress dialog and the flag before any view exists. onCreateView then inflates the
 * layout, looks up the views and only after that attaches the listeners.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cyrotec.behoppy.R;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.ScanUtils;

public class ScanTutorialFragment extends RootFragment {

    private Context context;
    Progress progress;

    private ImageView ivBeer;

    private TextView tvSmall;
    private TextView tvBig;

    private Button btContinue;

    /**
     * Set to true in onCreate and to false only after the first Continue tap, so it picks which
     * step the next tap runs.
     */
    private Boolean isFirst;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_scan_tutorial, container, false);

        // Must run before loadActions, which reads btContinue and would dereference null if the
        // views were not looked up yet.
        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        progress = new Progress(context);

        isFirst = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void loadComponents(View convertView) {
        ivBeer = (ImageView) convertView.findViewById(R.id.ivBeer);

        tvSmall = (TextView) convertView.findViewById(R.id.tvSmall);
        tvBig = (TextView) convertView.findViewById(R.id.tvBig);
        btContinue = (Button) convertView.findViewById(R.id.btContinue);
    }

    private void loadActions() {

        // The touch listener only handles the pressed highlight; the tutorial steps are driven by
        // the click listener below.
        btContinue.setOnTouchListener(new ButtonHighlighterOnTouchListener(btContinue));
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap shows the second tutorial step, second tap opens the scanner tab
                if (isFirst) {
                    AnalyticsUtil.trackClick(ScanTutorialFragment.this, "Continue");

                    tvSmall.setText("Enquadrou e clic!");
                    tvBig.setText("O rótulo deve estar visível, em foco e no centro da tela. Você também pode utilizar o scanner na sua cerveja em lata!");
                    btContinue.setText("OK, USAR SCANNER!");

                    // Layer 0 is drawn first and layer 1 fades in once startTransition runs, so
                    // over 500 ms the image changes from the first drawable to the second.
                    Drawable[] layers = new Drawable[2];
                    layers[0] = ContextCompat.getDrawable(context, R.drawable.scan_tutorial_wrong);
                    layers[1] = ContextCompat.getDrawable(context, R.drawable.scan_tutorial_right);

                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

                    ivBeer.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(500);

                    // Cleared only here, so every later tap takes the else branch and leaves the
                    // screen.
                    isFirst = false;
                } else {
                    AnalyticsUtil.trackClick(ScanTutorialFragment.this, "Go Scan");

                    // The flag is stored before navigating, so it is already saved when
                    // goToTabRoot switches to tab index 2.
                    ScanUtils.editShowedTutorial(getContext(), true);
                    goToTabRoot(2);
                }



            }
        });

    }

    @Override
    public String gaScreenName() {
        // Fixed screen name that this fragment returns from gaScreenName.
        return "Scan Tutorial";
    }
}
