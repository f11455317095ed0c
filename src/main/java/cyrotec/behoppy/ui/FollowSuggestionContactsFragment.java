/*
 * Pages through users recommended by the server, lets the user mark which of them to follow, and
 * submits those in one request before leaving the social flow. PaginationHelper drives loading
 * through the Paged callbacks, placing results in the adapter and showing a footer spinner and the
 * swipe-refresh layout while pages load. As in the Facebook step, adapter changes run update,
 * which recounts selected users and rewrites the header and the follow-all button. Both skipping
 * and a successful follow call skip on the hosting activity.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.CollectionUtils;
import cyrotec.behoppy.utils.Func1;
import cyrotec.behoppy.utils.ImageUtil;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.PaginationHelper;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.SpannedUtils;

public class FollowSuggestionContactsFragment extends SocialAfterLoginActivity.SocialAfterLoginFragment {
    private Api api;
    private Button btFollowAll,btSkip;
    private Adapter adapter;
    private Progress progress;
    private ListView lvItems;
    private TextView tvDetail;
    private SwipeRefreshLayout lRefresh;
    /**
     * Owns the paging state; it calls the Paged callbacks to fetch and parse each page and hands
     * the results to the adapter through setItems.
     */
    private PaginationHelper<HoUser> ph;

    public FollowSuggestionContactsFragment(){
        super();
    }

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);
        api=Api.getInstance();
        progress=new Progress(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle state){
        final View v=inflater.inflate(R.layout.fragment_follow_suggestion_contacts,container,false);

        loadComponents(v,inflater);
        loadActions();

        return v;
    }

    private void loadComponents(View convertView,LayoutInflater inflater){
        btFollowAll=(Button)convertView.findViewById(R.id.btFollowAll);
        btSkip=(Button)convertView.findViewById(R.id.btSkip);
        tvDetail=(TextView)convertView.findViewById(R.id.tvDetail);
        lRefresh=(SwipeRefreshLayout) convertView.findViewById(R.id.lRefresh);
        lRefresh.setColorSchemeResources(R.color.orange);

        adapter=new Adapter();
        lvItems=(ListView)convertView.findViewById(R.id.lvItems);
        lvItems.setAdapter(adapter);
        // Inflated with the list as parent so its layout params fit the list, and hidden until
        // PaginationHelper shows it during a load.
        final View vFooterProgress=inflater.inflate(R.layout.list_row_footer,lvItems,false);
        styleFooterProgress(vFooterProgress);
        lvItems.addFooterView(vFooterProgress);
        vFooterProgress.setVisibility(View.GONE);
        ph=new PaginationHelper<>(new PaginationHelper.Paged.ProgressPagedWrapper<>(new Paged(), adapter,vFooterProgress,lRefresh));

        // Runs once by hand because the adapter observer is registered later in loadActions;
        // without it the header and button would show no text until the first page arrives.
        update();
    }

    private void loadActions(){
        // Gives the list and the refresh layout to PaginationHelper so list scrolling and
        // pull-to-refresh can trigger page loads.
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnScroll(lvItems,ph);
        PaginationHelper.Paged.ProgressPagedWrapper.setLoadOnRefresh(lRefresh,ph);

        adapter.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged(){
                FollowSuggestionContactsFragment.this.update();
            }
        });
        btFollowAll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                FollowSuggestionContactsFragment.this.onFollowAllClick();
            }
        });
        btSkip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AnalyticsUtil.trackClick(FollowSuggestionContactsFragment.this,"Skip");
                goToNext();
            }
        });
    }

    private void update(){
        int followCount=0;
        for(final HoUser u:adapter.getItems()) followCount+=u.isFollowing?1:0;

        final CharSequence detailText;
        // The detail text is read with getText, not getString, so its style spans survive for the
        // mapping below.
        if(followCount<1) detailText=getText(R.string.fragment_follow_suggestion_contacts_detail);
        else detailText=getText(R.string.fragment_follow_suggestion_contacts_detail_selected);
        final ColorStateList boldCsl=ResourcesCompat.getColorStateList(getResources(),R.color.orange,null);
        // Converts 20sp to pixels for the current display, since TextAppearanceSpan takes its size
        // in pixels.
        final int textSizePx=(int)MyFunctions.pxFromSp(getContext(), 20);
        tvDetail.setText(SpannedUtils.mapSpans(detailText, new Func1<Object, Object>() {
            @Override
            public Object call(Object span) {
                // Each bold span becomes a larger orange span that keeps the original style bits;
                // for example, a span with BOLD_ITALIC (3) has the BOLD bit (1) set and is
                // replaced, while a plain italic span (2) is returned unchanged.
                if(span instanceof StyleSpan){
                    final StyleSpan ss=(StyleSpan)span;
                    if((ss.getStyle()&Typeface.BOLD)!=0) return new TextAppearanceSpan(null,ss.getStyle(),textSizePx,boldCsl,null);
                }
                return span;
            }
        }));

        final String followAllText;
        if(followCount<1) followAllText=getString(R.string.fragment_follow_suggestion_contacts_follow_all_button_empty);
        else followAllText=getString(R.string.fragment_follow_suggestion_contacts_follow_all_button_not_empty);
        btFollowAll.setText(followAllText);
    }

    /**
     * Toggles the shared HoUser's flag and redraws; the adapter observer also runs update.
     */
    public void onFollowClick(RowTag row){
        row.item.isFollowing=!row.item.isFollowing;
        adapter.notifyDataSetChanged();
        update();
    }

    public void onFollowAllClick(){
        AnalyticsUtil.trackClick(this,"Continue");
        final Context context=getContext();
        if(!NetworkUtils.isOnline(context)) api.createSimpleErrorMessage(context,getString(R.string.error_network_offline));
        else{
            final List<Long> userIds=CollectionUtils.map(adapter.getItems(),new Func1<HoUser,Long>(){
                @Override
                public Long call(HoUser u){
                    return u.isFollowing?u.objID:null; /* for each item, returns the id if it's isFollowing=true otherwise returns null  */
                }
            });
            // When the mapped list is empty, the follow request is skipped and the activity's skip
            // is called directly.
            if(userIds.size()<1) getSocialAfterLoginActivity().skip();
            else api.followUserWithUserIds(context, userIds, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    goToNext();
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    // Displays the first server message only; the screen stays put so the user can
                    // try again.
                    api.createSimpleErrorMessage(context, errs.get(0));
                }

                @Override
                public void onSuccess(String api, JSONObject j) {
                    onSuccess(j);
                }
            });
        }
    }

    private void goToNext(){
        getSocialAfterLoginActivity().skip();
    }

    private static class RowTag{
        HoUser item;
        Button btFollow;
        ImageView ivLevel, ivProfile;
        TextView tvDetail, tvName;

        static RowTag forView(View v){
            RowTag r=(RowTag)v.getTag();
            if(r==null){
                r=new RowTag();
                r.btFollow=(Button)v.findViewById(R.id.btFollow);
                r.ivLevel=(ImageView)v.findViewById(R.id.ivLevel);
                r.ivProfile=(ImageView)v.findViewById(R.id.ivProfile);
                r.tvDetail=(TextView)v.findViewById(R.id.tvDetail);
                r.tvName=(TextView)v.findViewById(R.id.tvName);
                v.setTag(r);
            }
            return r;
        }
    }

    /**
     * Also acts as the PagedAdapter that PaginationHelper fills, so each loaded page replaces the
     * contents through setItems.
     */
    private class Adapter extends BaseAdapter implements PaginationHelper.PagedAdapter<HoUser> {
        private List<HoUser> items=new ArrayList<>();

        @Override
        public void setItems(List<HoUser> items){
            // The list passed in must not be null; it is copied so the helper's own list cannot
            // change the rows behind the adapter's back.
            this.items=new ArrayList<>(items);
            notifyDataSetChanged();
        }

        public List<HoUser> getItems(){
            return Collections.unmodifiableList(items);
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public HoUser getItem(int pos){
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos){
            // Uses the server id, so ids stay tied to users as pages are added.
            return getItem(pos).objID;
        }

        @Override
        public View getView(int pos,View convertView,ViewGroup parent){
            final Context context=getContext();
            if(convertView==null) convertView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_row_follow_suggestion_contacts,parent,false);
            final RowTag r=RowTag.forView(convertView);
            // Replaced on each bind since holders are reused; r.item is updated below so the tap
            // toggles the user now in this row.
            r.btFollow.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    FollowSuggestionContactsFragment.this.onFollowClick(r);
                }
            });
            final HoUser item=getItem(pos);
            r.item=item;

            final LazyImage li=LazyImage.getInstance(context);
            ImageUtil.setImage(context,item.urlImage,r.ivProfile,R.drawable.user_placeholder);
            // Falls back to the empty level image when the user has no level image URL, so a
            // recycled row never keeps a previous user's level.
            if(!MyFunctions.isStringEmpty(item.urlImageLevel)) li.DisplayImage(item.urlImageLevel,r.ivLevel,R.drawable.profile_ranking_tips_copovazio);
            else r.ivLevel.setImageResource(R.drawable.profile_ranking_tips_copovazio);

            r.tvName.setText(item.name);
            final boolean hasBio=!MyFunctions.isStringEmpty(item.bio);
            // GONE removes the bio line entirely for users without a bio, and the text is cleared
            // so a recycled row shows no stale bio.
            r.tvDetail.setVisibility(hasBio?View.VISIBLE:View.GONE);
            r.tvDetail.setText(hasBio?item.bio:"");
            // INVISIBLE hides the follow action on the signed-in user's own row while keeping the
            // row layout.
            if(api.isMe(item)) r.btFollow.setVisibility(View.INVISIBLE);
            else if(item.isFollowing){
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_orange_pressed);
                r.btFollow.setText(R.string.following_button);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(),R.color.white,null));
            }
            else{
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
                r.btFollow.setText(R.string.follow_button);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(),R.color.orange,null));
            }

            return convertView;
        }
    }

    private class Paged implements PaginationHelper.Paged<HoUser> {

        @Override
        public void loadPage(int pageIndex, ApiResponseHandler handler) {
            // When offline, no request is made and the handler gets code -1 with a single message,
            // the same shape a server error has, so onError can show errs.get(0).
            if(!NetworkUtils.isOnline(getContext())) {
                handler.onError(-1, new ArrayList<String>() {{
                    add(getString(R.string.error_network_offline));
                }});
            }
            else api.recommendedUsersWithPage(getContext(),pageIndex+1,handler);
        }

        @Override
        public void onPageLoaded(int pageIndex,JSONObject resBody,PaginationHelper<HoUser> h){
            // Dismisses the progress dialog only if it is showing.
            if(progress.isShowing()) progress.dismiss();
        }

        @Override
        public void onError(int errno, ArrayList<String> errs) {
            if(progress.isShowing()) progress.dismiss();
            api.createSimpleErrorMessage(getContext(), errs.get(0));
        }

        @Override
        public List<HoUser> itemsForPage(JSONObject resBody){
            final ArrayList<HoUser> list;
            try{
                // Items are read from the response's "data" array.
                final JSONArray json=resBody.getJSONArray("data");
                list=HoUser.GetListJson(json);
            }catch(JSONException e){
                Log.e(FollowSuggestionContactsFragment.class.getSimpleName(),"parsing page json",e);
                // On malformed JSON the error is logged and an empty list returned, so the page
                // adds no users instead of failing the load.
                return new ArrayList<>();
            }
            return list;
        }
    }

    private void styleFooterProgress(View footerProgressView){
        final int color=ResourcesCompat.getColor(getResources(),R.color.gray3,null);
        ((ProgressBar)footerProgressView.findViewById(R.id.progress_bar)).getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public String gaScreenName(){
        return "Follow Contacts";
    }
}
