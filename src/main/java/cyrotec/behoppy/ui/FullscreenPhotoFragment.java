/*
 * Shows one photo, given by URL through withArgs, over the whole screen, and closes by popping
 * itself. The URL is read from the arguments in onCreate and loaded in onActivityCreated, once the
 * views exist, with the user placeholder as the fallback image. The tab bar is hidden on create
 * and on resume and is restored on detach.
 */
package cyrotec.behoppy.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import cyrotec.behoppy.R;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.RootFragment;

/**
 * Shows a user's photo over the whole screen, with the tab bar hidden until it closes.
 */
public class FullscreenPhotoFragment extends RootFragment {

    private ImageView ivPhoto;
    private ImageButton btClose;
    private String url;

    /**
     * The URL travels in the arguments bundle so it survives the system recreating the fragment.
     */
    public static FullscreenPhotoFragment withArgs(String url) {
        FullscreenPhotoFragment fragment = new FullscreenPhotoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_fullscreen_photo, container, false);
        loadComponents(convertView);
        loadActions();
        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTab(false);
        url = getArguments().getString("url");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LazyImage.getInstance(getContext()).DisplayImage(url, ivPhoto, R.drawable.user_placeholder);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hiding the bar again on resume keeps it off when this screen comes back into view.
        showTab(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Restores the bar when the fragment leaves, whichever way it closes.
        showTab(true);
    }

    private void loadComponents(View convertView) {
        ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
        btClose = (ImageButton) convertView.findViewById(R.id.btClose);
    }

    private void loadActions() {
        btClose.setOnTouchListener(new ButtonHighlighterOnTouchListener(btClose));
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(FullscreenPhotoFragment.this, "Close");
                goBack();
            }
        });
    }

    @Override
    public String gaScreenName() {
        return "Photo Zoom";
    }
}
