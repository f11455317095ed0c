/*
 * Shows the Facebook contacts passed in by the caller as a list with a per-row follow toggle, then
 * sends the chosen users to the server in one request. withArgs stores the users in the fragment
 * arguments, onCreate reads them back, and onCreateView loads them into the adapter. Every adapter
 * change runs update, which recounts the rows and the selected users and rewrites the header and
 * the follow-all button. A successful follow or the skip button pushes
 * FollowSuggestionContactsFragment onto the hosting social activity.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.CollectionUtils;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.Func1;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.SpannedUtils;

public class FollowFacebookContactsFragment extends SocialAfterLoginActivity.SocialAfterLoginFragment {
    private Api api;
    private Button btFollowAll, btSkip;
    private Adapter adapter;
    /**
     * Read from the arguments in onCreate and handed to the adapter in onCreateView; stays null if
     * the fragment was created without arguments.
     */
    private List<HoUser> fbUsers;
    private Progress progress;
    private ListView lvItems;
    private TextView tvDetail;

    public FollowFacebookContactsFragment(){
        super();
    }

    public static FollowFacebookContactsFragment withArgs(List<HoUser> fbUsers){
        final FollowFacebookContactsFragment f=new FollowFacebookContactsFragment();
        final Bundle args=new Bundle();
        // Copies into an ArrayList because putParcelableArrayList accepts only that type; the
        // users must be Parcelable so they can be restored with the fragment.
        args.putParcelableArrayList("fbUsers",new ArrayList<>(fbUsers));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle state){
        super.onCreate(state);
        api=Api.getInstance();
        progress=new Progress(getContext());

        final Bundle args=getArguments();
        if(args!=null) fbUsers=args.getParcelableArrayList("fbUsers");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle state){
        final View v=inflater.inflate(R.layout.fragment_follow_facebook_contacts,container,false);

        // Must run before loadActions, which attaches listeners to the adapter and buttons created
        // here.
        loadComponents(v,inflater);
        loadActions();
        // The observer from loadActions is already registered, so notifyDataSetChanged inside
        // setItems runs update and fills the header and button text on first display.
        adapter.setItems(fbUsers);

        return v;
    }

    private void loadComponents(View convertView,LayoutInflater inflater){
        adapter=new Adapter();
        btFollowAll=(Button)convertView.findViewById(R.id.btFollowAll);
        btSkip=(Button)convertView.findViewById(R.id.btSkip);
        lvItems=(ListView)convertView.findViewById(R.id.lvItems);
        tvDetail=(TextView)convertView.findViewById(R.id.tvDetail);
        lvItems.setAdapter(adapter);
    }

    private void loadActions(){
        // Makes any adapter change, including a follow toggle or the follow-all fallback, refresh
        // the counts in the header and button.
        adapter.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged(){
                FollowFacebookContactsFragment.this.update();
            }
        });
        btFollowAll.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                FollowFacebookContactsFragment.this.onFollowAllClick();
            }
        });
        btSkip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AnalyticsUtil.trackClick(FollowFacebookContactsFragment.this,"Skip");
                goToNext();
            }
        });
    }

    private void update(){
        final int userCount=adapter.getCount();
        // The row count drives both the plural form chosen and the number inserted into it, so one
        // user and many users get different wording.
        final String userCountText=CurrencyUtils.getThousandNoDecimalStringFormatted(userCount);
        CharSequence detailText=getResources().getQuantityText(R.plurals.fragment_follow_facebook_contacts__detail,userCount);
        detailText=SpannedUtils.v.formatSpanned(detailText,userCountText);
        tvDetail.setText(detailText);

        int followCount=0;
        // Counts only rows whose isFollowing flag is set; for example, 5 rows with 2 toggled on
        // give followCount 2.
        for(final HoUser u:adapter.getItems()) followCount+=u.isFollowing?1:0;
        final String followCountText=CurrencyUtils.getThousandNoDecimalStringFormatted(followCount);
        final String followAllText;
        // With nothing selected the button uses a separate fixed label instead of a plural with a
        // zero count.
        if(followCount<1) followAllText=getString(R.string.fragment_follow_facebook_contacts_follow_all_button_empty);
        else followAllText=getResources().getQuantityString(R.plurals.fragment_follow_facebook_contacts__follow_all_button,followCount,followCountText);
        btFollowAll.setText(followAllText);
    }

    /**
     * Toggles the bound user's flag in place; the adapter holds the same HoUser objects, so the
     * row redraws with the new state.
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
            // Maps every listed user to its objID when following, or to null otherwise.
            final List<Long> userIds=CollectionUtils.map(adapter.getItems(),new Func1<HoUser,Long>(){
                @Override
                public Long call(HoUser u){
                    return u.isFollowing?u.objID:null; /* for each item, returns the id if it's isFollowing=true otherwise returns null  */
                }
            });
            // When the mapped list is empty, no request is sent: every listed user is marked as
            // following and the adapter refresh relabels the button.
            if(userIds.size()<1){
                for(final HoUser u:adapter.getItems()) u.isFollowing=true;
                adapter.notifyDataSetChanged();
            }
            else api.followUserWithUserIds(context, userIds, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    goToNext();
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    // Shows only the first message of the error list; the screen stays put so the
                    // user can retry.
                    api.createSimpleErrorMessage(context, errs.get(0));
                }

                @Override
                public void onSuccess(String api, JSONObject j) {
                    // Routes the overload that also carries the endpoint name to the same handling
                    // as the plain success callback.
                    onSuccess(j);
                }
            });
        }
    }

    private void goToNext(){
        getSocialAfterLoginActivity().pushFragment(new FollowSuggestionContactsFragment());
    }

    /**
     * Row view holder cached in the view's tag so findViewById runs once per inflated row rather
     * than on every bind.
     */
    private static class RowTag{
        HoUser item;
        Button btFollow;
        ImageView ivProfile;
        TextView tvName;

        static RowTag forView(View v){
            // A recycled row already carries its holder; only a freshly inflated row has a null
            // tag.
            RowTag r=(RowTag)v.getTag();
            if(r==null){
                r=new RowTag();
                r.btFollow=(Button)v.findViewById(R.id.btFollow);
                r.ivProfile=(ImageView)v.findViewById(R.id.ivProfile);
                r.tvName=(TextView)v.findViewById(R.id.tvName);
                v.setTag(r);
            }
            return r;
        }
    }

    private class Adapter extends BaseAdapter{
        private ArrayList<HoUser> items=new ArrayList<>();

        public void setItems(List<HoUser> items){
            // A null list becomes an empty one, and the copy keeps later changes to the caller's
            // list from affecting the rows.
            this.items=new ArrayList<>(items==null?Collections.<HoUser>emptyList():items);
            notifyDataSetChanged();
        }

        public List<HoUser> getItems(){
            // The list cannot be modified through this view, but the HoUser objects inside it can,
            // which is how follow flags are toggled.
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
            // Uses the position as the id, so ids are not tied to a particular user.
            return pos;
        }

        @Override
        public View getView(int pos,View convertView,ViewGroup parent){
            if(convertView==null) convertView=((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_row_follow_facebook_contacts,parent,false);
            final RowTag r=RowTag.forView(convertView);
            // Reattached on every bind because the holder and its button are reused across
            // positions; r.item is reassigned just below, so a tap acts on the user currently
            // shown.
            r.btFollow.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    FollowFacebookContactsFragment.this.onFollowClick(r);
                }
            });
            final HoUser item=getItem(pos);
            r.item=item;

            final LazyImage li=LazyImage.getInstance(getContext());
            if(!MyFunctions.isStringEmpty(item.urlImage)) li.DisplayImage(item.urlImage,r.ivProfile,R.drawable.user_placeholder);
            else r.ivProfile.setImageResource(R.drawable.user_placeholder);

            r.tvName.setText(item.name);
            // INVISIBLE rather than GONE keeps the button's space, so the signed-in user's row
            // lines up with the others while offering no follow action.
            if(api.isMe(item)) r.btFollow.setVisibility(View.INVISIBLE);
            else if(item.isFollowing){
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_darkblue_pressed);
                r.btFollow.setText(R.string.following_button);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(),R.color.white,null));
            }
            else{
                r.btFollow.setVisibility(View.VISIBLE);
                r.btFollow.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_darkblue);
                r.btFollow.setText(R.string.follow_button);
                r.btFollow.setTextColor(ResourcesCompat.getColor(getResources(),R.color.dark_blue,null));
            }

            return convertView;
        }
    }

    @Override
    public String gaScreenName(){
        return "Follow Facebook Contacts";
    }
}
