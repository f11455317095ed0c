/*
 * Shows a screen with one button for when permissions are missing. Pressing it checks the
 * permissions again: if any is still missing the fragment goes back, and once all are granted it
 * goes to the root of tab 2.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cyrotec.behoppy.R;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.PermissionUtil;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class NoPermissionFragment extends RootFragment {

    private Button btContinue;

    private Context context;
    Progress progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_no_permission, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the context is set before the click handler can
        // use it.
        context = getContext();
        progress = new Progress(context);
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
        btContinue = (Button) convertView.findViewById(R.id.btContinue);
    }

    private void loadActions() {
        btContinue.setOnTouchListener(new ButtonHighlighterOnTouchListener(btContinue));
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(NoPermissionFragment.this, "Ok");

                // The check runs at tap time, so permissions granted since the screen opened are
                // counted.
                if (!PermissionUtil.hasAllPermissions(context)) {
                    goBack();
                } else {
                    goToTabRoot(2);
                }
            }
        });
    }

    /**
     * Screen name reported to analytics.
     */
    @Override
    public String gaScreenName() {
        return "Permission";
    }
}
