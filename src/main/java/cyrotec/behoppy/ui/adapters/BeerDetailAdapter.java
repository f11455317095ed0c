/*
 * Presents one beer as a pinned-header list: a detail card at position 0, a tab header at 1 that
 * stays pinned, a slot at 2 for the signed-in user's own rating or review, then the beer's ratings
 * or reviews, and a footer last. Which list is shown is chosen by isRating. getCount, getItem,
 * getItemViewType and getView all compute positions the same way, so they must be changed
 * together. getView inflates a recycled row per view type and hands it to one of the get*Cell
 * binders. Every tap is logged through AnalyticsUtil under the screen "Beer" and reported to
 * BeerDetailAdapterCallback; the adapter never changes its own state flags.
 */
package cyrotec.behoppy.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.whinc.widget.ratingbar.RatingBar;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoCup;
import cyrotec.behoppy.bean.HoMatch;
import cyrotec.behoppy.bean.HoRating;
import cyrotec.behoppy.bean.HoReview;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.ImageUtil;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.PinnedSectionListView;

public class BeerDetailAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

    /**
     * Analytics screen shared by every trackClick call in this adapter, so all taps in the list
     * are reported under the same screen name.
     */
    private final AnalyticsUtil.GaScreen gaScreen = new AnalyticsUtil.GaScreen() {
        @Override
        public String gaScreenName() {
            return "Beer";
        }
    };

    /**
     * Line limit for a collapsed text block, used both for the beer description and for each
     * review comment; hitting it is what makes "Ler Mais" worth showing.
     */
    private static final int MAX_LINES_DESCRIPTION = 4;

    /**
     * View type ids. They must stay contiguous from 0, because ListView requires each value
     * returned by getItemViewType to be below getViewTypeCount.
     */
    public static final int TYPE_BEER_DETAIL = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_MY_RATING = 2;
    public static final int TYPE_RATING = 3;
    public static final int TYPE_MY_REVIEW = 4;
    public static final int TYPE_REVIEW = 5;
    public static final int TYPE_FOOTER = 6;
    /**
     * Derived from the highest id, so a new type added after TYPE_FOOTER has to be placed last or
     * this count will be too small.
     */
    public static final int TYPE_MAX_COUNT = TYPE_FOOTER + 1;

    private LayoutInflater mInflater;

    private Context context;

    /**
     * Public and mutable so the owning screen can swap in a new beer or flip a flag; the adapter
     * only reads them.
     */
    public HoBeer beer;
    /**
     * Boxed Booleans are unboxed in every condition below, so none of them may be null once a row
     * is bound. isRating picks the ratings list or the reviews list, isExpanded opens the extra
     * detail sections, and isDescriptionExpanded lifts the description line limit.
     */
    public Boolean isRating, isExpanded, isDescriptionExpanded;

    /**
     * Receiver for every user action in the list. It is called with no null check, so a listener
     * has to be passed in.
     */
    BeerDetailAdapterCallback adapterListener;

    /**
     * Takes the state it needs for binding, plus the callback that reports user actions back to
     * the owning screen.
     */
    public BeerDetailAdapter(Context context, HoBeer beer, Boolean isRating, Boolean isExpanded, Boolean isDescriptionExpanded, BeerDetailAdapterCallback listener) {
        this.context = context;
        this.beer = beer;
        this.isRating = isRating;
        this.isExpanded = isExpanded;
        this.isDescriptionExpanded = isDescriptionExpanded;
        this.adapterListener = listener;

        // Looked up once here and reused by getView for every inflation.
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Four fixed rows: detail card, tab header, own-entry slot and footer. The list for the
        // active tab is added to them. With 2 ratings and isRating true the count is 6: 0 detail,
        // 1 header, 2 own rating, 3 and 4 ratings, 5 footer.
        int cellsCount = 4;
        // With an empty list nothing is added, so the count stays 4 and the footer falls at
        // position 3. That matches size + 3 with a size of 0.
        if (isRating && beer.ratings.size() > 0)
            cellsCount += beer.ratings.size();
        else if(!isRating && beer.reviews.size() > 0)
            cellsCount += beer.reviews.size();
        return cellsCount;
    }

    @Override
    public Object getItem(int position) {
        // Detail card and footer have no data item. The footer sits at size + 3 of the active
        // list. Position 2 gives the user's own entry, which may be null. Positions from 3 map to
        // list index position - 3, so position 3 is ratings.get(0).
        if (position == 0 || ((position == beer.ratings.size() + 3) && isRating) || ((position == beer.reviews.size() + 3) && !isRating))
            return null;
        else if (position == 2)
            return isRating ? beer.myRating : beer.myReview;
        else
            return isRating ? beer.ratings.get(position - 3) : beer.reviews.get(position - 3);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids; rows have no stable identity of their own.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // The order of checks matches getView. The footer test runs before the position-2 test,
        // but the footer is never below 3, so they cannot collide. At position 2 the prompt type
        // is chosen when the user has no entry yet; otherwise their entry uses the normal rating
        // or review layout.
        if (position == 0)
            viewType = TYPE_BEER_DETAIL;
        else if (position == 1)
            viewType = TYPE_HEADER;
        else if ((position == beer.ratings.size() + 3 && isRating) || (position == beer.reviews.size() + 3 && !isRating))
            viewType = TYPE_FOOTER;
        else if (position == 2)
            viewType = isRating ? (beer.myRating == null ? TYPE_MY_RATING : TYPE_RATING) : (beer.myReview == null ? TYPE_MY_REVIEW : TYPE_REVIEW);
        else
            viewType = isRating ? TYPE_RATING : TYPE_REVIEW;
        return viewType;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only the tab header stays pinned at the top while the rest scrolls.
        return viewType == TYPE_HEADER;
    }

    @Override
    public int getViewTypeCount() {
        // Seven distinct layouts, so ListView keeps one recycle pool per type and a recycled
        // convertView always matches the type for its position.
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // A layout is inflated only when ListView has no recycled view of this type. A reused view
        // already has the correct layout, because recycling is done per view type.
        if (convertView == null) {
            switch (type) {
                case TYPE_BEER_DETAIL:
                    convertView = mInflater.inflate(R.layout.list_row_beer_detail, parent, false);
                    break;
                case TYPE_HEADER:
                    convertView = mInflater.inflate(R.layout.list_header_beer_detail, parent, false);
                    break;
                case TYPE_MY_RATING:
                    convertView = mInflater.inflate(R.layout.list_row_my_rating, parent, false);
                    break;
                case TYPE_RATING:
                    convertView = mInflater.inflate(R.layout.list_row_rating, parent, false);
                    break;
                case TYPE_MY_REVIEW:
                    convertView = mInflater.inflate(R.layout.list_row_my_review, parent, false);
                    break;
                case TYPE_REVIEW:
                    convertView = mInflater.inflate(R.layout.list_row_review, parent, false);
                    break;
                case TYPE_FOOTER:
                    convertView = mInflater.inflate(R.layout.list_row_beer_detail_footer, parent, false);
                    break;
                default:
                    break;
            }
            // Tags the view with its type id. getItemViewType returns only the seven constants, so
            // one of the cases above has always inflated a view by this point.
            convertView.setTag(type);
        }

        // Same branch order as getItemViewType, so each binder receives a view inflated from the
        // layout it expects.
        if (position == 0)
            convertView = getBeerDetailCell(position, convertView, parent);
        else if (position == 1)
            convertView = getHeaderCell(position, convertView, parent);
        else if ((position == beer.ratings.size() + 3 && isRating) || (position == beer.reviews.size() + 3 && !isRating))
            convertView = getFooterCell(position, convertView, parent);
        else if (position == 2)
            convertView = isRating ? (beer.myRating == null ? getMyRatingCell(position, convertView, parent) : getRatingCell(position, convertView, parent)) : (beer.myReview == null ? getMyReviewCell(position, convertView, parent) : getReviewCell(position, convertView, parent));
        else
            convertView = isRating ? getRatingCell(position, convertView, parent) : getReviewCell(position, convertView, parent);
        return convertView;
    }

    /**
     * Binds one rating row, either someone else's or the user's own shown at position 2. It relies
     * on list_row_rating containing every view id looked up below.
     */
    public View getRatingCell(int position, View convertView, ViewGroup parent) {

        ImageView ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        View vFilter = convertView.findViewById(R.id.vFilter);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvComment = (TextView) convertView.findViewById(R.id.tvComment);
        TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
        RatingBar myRating = (RatingBar) convertView.findViewById(R.id.myRating);
        final TextView tvUpVote = (TextView) convertView.findViewById(R.id.tvUpVote);
        final ImageButton btUpVote = (ImageButton) convertView.findViewById(R.id.btUpVote);
        final HoRating rating;

        // At position 2 the rating is beer.myRating, which getView only routes here when it is
        // non-null; further down the row comes from getItem.
        if (position == 2)
            rating = beer.myRating;
        else
            rating = (HoRating) getItem(position);

        // Recycled rows may still carry another user's click handlers. Clearing them first means
        // the user's own row ends up with no profile links.
        ivUser.setOnClickListener(null);
        tvName.setOnClickListener(null);

        // The user's own rating is marked with a visible filter, the label "Você" in orange and a
        // bold italic comment. Its upvote button is always shown as selected.
        if(Api.getInstance().isMe(rating.user)) {
            vFilter.setVisibility(View.VISIBLE);
            tvName.setText("Você");
            tvName.setTextColor(ContextCompat.getColor(context, R.color.orange));
            tvComment.setTypeface(null, Typeface.BOLD_ITALIC);

            btUpVote.setSelected(true);
        } else {
            vFilter.setVisibility(View.GONE);
            tvName.setText(rating.user.name);
            tvName.setTextColor(ContextCompat.getColor(context, R.color.black));
            tvComment.setTypeface(null, Typeface.ITALIC);

            // For other users the upvote state comes from the rating itself, and the photo and
            // name open that user's profile through clickedUser.
            btUpVote.setSelected(rating.voted);

            ivUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Rate User Photo Cell");
                    adapterListener.clickedUser(rating.user);
                }
            });

            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Rate User Name Cell");
                    adapterListener.clickedUser(rating.user);
                }
            });
        }

        // A zero vote count shows as blank rather than "0"; any other count is turned into its
        // decimal text.
        tvUpVote.setText(rating.numberVotes == 0 ? "" : "" + rating.numberVotes);
        myRating.setCount(rating.score);
        // An empty comment or a lone "-" counts as no comment and shows "Sem comentário." in gray.
        // Because isEmpty is called directly, comment must not be null.
        if (!rating.comment.isEmpty() && !rating.comment.equalsIgnoreCase("-")) {
            tvComment.setText(rating.comment);
            tvComment.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            tvComment.setText("Sem comentário.");
            tvComment.setTextColor(ContextCompat.getColor(context, R.color.gray3));
        }
        tvDate.setText(rating.date);

        LazyImage.getInstance(context);
        // User photo and level badge load from URLs, each with its own placeholder drawable.
        ImageUtil.setImage(context, rating.user.urlImage, ivUser, R.drawable.user_placeholder);
        ImageUtil.setImage(context, rating.user.urlImageLevel, ivBadge, R.drawable.profile_ranking_tips_copovazio);

        // The vote button is wired for every row, including the user's own; the callback gets the
        // rating itself so it can apply the vote.
        btUpVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(gaScreen, "Upvote", beer.name);
                adapterListener.clickedVoteRating(rating);
            }
        });

        // Only the user's own row is tappable as a whole, and a tap opens editing of that rating
        // through clickedAvaliar. Every other row has its listener cleared so a recycled handler
        // cannot fire.
        if(Api.getInstance().isMe(rating.user)) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Rate Cell", beer.name);
                    adapterListener.clickedAvaliar(rating);
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Prompt row shown at position 2 when the signed-in user, or a guest, has not rated this beer
     * yet.
     */
    public View getMyRatingCell(int position, View convertView, ViewGroup parent) {

        ImageView ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        View vFilter = convertView.findViewById(R.id.vFilter);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        // With no user logged in, a generic invitation is shown. The placeholder is drawn as a
        // circular bitmap with a purple border, and the level badge is hidden.
        if(Api.getInstance().user == null) {
            tvName.setText("Conte para todos o que você achou dessa cerveja!");
            Bitmap bigImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_placeholder);
            ivUser.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(bigImage, 0, context.getResources().getColor(R.color.purple)));
            ivBadge.setVisibility(View.GONE);
        } else {
            // A signed-in user's name is put in front of the invitation, and their own photo and
            // badge are loaded; the badge is made visible again in case this view was recycled
            // from the guest state.
            tvName.setText(Api.getInstance().user.name + ", conte para todos o que você achou dessa cerveja!");
            ImageUtil.setImage(context, Api.getInstance().user.urlImage, ivUser, R.drawable.user_placeholder);
            ImageUtil.setImage(context, Api.getInstance().user.urlImageLevel, ivBadge, R.drawable.profile_ranking_tips_copovazio);
            ivBadge.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Binds one review row. It works like getRatingCell with no star score, and adds a comment
     * that can be expanded or collapsed per review.
     */
    public View getReviewCell(int position, View convertView, ViewGroup parent) {

        ImageView ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        View vFilter = convertView.findViewById(R.id.vFilter);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        final TextView tvComment = (TextView) convertView.findViewById(R.id.tvComment);
        TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
        final Button btLerMaisDescricao = (Button) convertView.findViewById(R.id.btLerMaisDescricao);
        final TextView tvUpVote = (TextView) convertView.findViewById(R.id.tvUpVote);
        final ImageButton btUpVote = (ImageButton) convertView.findViewById(R.id.btUpVote);
        final HoReview review;

        // At position 2 this is beer.myReview, non-null whenever getView routes here; further down
        // the row comes from getItem.
        if (position == 2)
            review = beer.myReview;
        else
            review = (HoReview) getItem(position);

        // Handlers left from a recycled row are cleared before the user's own row is bound, so
        // that row ends up with no profile links.
        ivUser.setOnClickListener(null);
        tvName.setOnClickListener(null);

        if(Api.getInstance().isMe(review.user)) {
            vFilter.setVisibility(View.VISIBLE);
            tvName.setText("Você");
            tvName.setTextColor(ContextCompat.getColor(context, R.color.orange));
            tvComment.setTypeface(null, Typeface.BOLD_ITALIC);

            btUpVote.setSelected(true);
        } else {
            vFilter.setVisibility(View.GONE);
            tvName.setText(review.user.name);
            tvName.setTextColor(ContextCompat.getColor(context, R.color.black));
            tvComment.setTypeface(null, Typeface.ITALIC);

            btUpVote.setSelected(review.voted);

            ivUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Review User Photo Cell");
                    adapterListener.clickedUser(review.user);
                }
            });

            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Review User Name Cell");
                    adapterListener.clickedUser(review.user);
                }
            });
        }

        // Blank for zero votes; the same comment fallback rule as the rating row follows.
        tvUpVote.setText(review.numberVotes == 0 ? "" : "" + review.numberVotes);
        if (!review.comment.isEmpty() && !review.comment.equalsIgnoreCase("-")) {
            tvComment.setText(review.comment);
            tvComment.setTextColor(ContextCompat.getColor(context, R.color.black));
        } else {
            tvComment.setText("Sem comentário.");
            tvComment.setTextColor(ContextCompat.getColor(context, R.color.gray3));
        }
        tvDate.setText(review.date);

        ImageUtil.setImage(context, review.user.urlImage, ivUser, R.drawable.user_placeholder);
        ImageUtil.setImage(context, review.user.urlImageLevel, ivBadge, R.drawable.profile_ranking_tips_copovazio);

        // Unlike the other buttons, this vote tap is not logged to analytics; it only notifies the
        // callback.
        btUpVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.clickedVoteReview(review);
            }
        });

        // The expanded state is kept on each review object, so every review opens and closes on
        // its own. Expanded removes the line limit and offers "Ler Menos".
        if (review.isExpanded) {
            tvComment.setMaxLines(Integer.MAX_VALUE);
            btLerMaisDescricao.setText("Ler Menos");
        } else {
            tvComment.setMaxLines(MAX_LINES_DESCRIPTION);
            btLerMaisDescricao.setText("Ler Mais");

            // getLayout is null until the TextView has been laid out. In that case the button's
            // visibility is left as it was.
            Layout layout = tvComment.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
               if (lines <= MAX_LINES_DESCRIPTION && layout.getEllipsisCount(lines-1) == 0) {
                    btLerMaisDescricao.setVisibility(View.INVISIBLE);
                } else {
                    btLerMaisDescricao.setVisibility(View.VISIBLE);
                }
            }
        }

        // Tapping the comment text and tapping the button both toggle the same review through
        // clickedLerMaisReview.
        tvComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.clickedLerMaisReview(review);
            }
        });

        btLerMaisDescricao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.clickedLerMaisReview(review);
            }
        });

        // Only the user's own review is tappable as a whole, and a tap opens it for editing
        // through clickedResenhar. Other rows are reset to no listener.
        if (Api.getInstance().isMe(review.user)) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapterListener.clickedResenhar(review);
                }
            });
        } else {
            convertView.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Prompt row at position 2 for the reviews tab when the user has not written a review of this
     * beer yet.
     */
    public View getMyReviewCell(int position, View convertView, ViewGroup parent) {

        ImageView ivUser = (ImageView) convertView.findViewById(R.id.ivUser);
        ImageView ivBadge = (ImageView) convertView.findViewById(R.id.ivBadge);
        View vFilter = convertView.findViewById(R.id.vFilter);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);

        // With no user logged in, a generic invitation, a bordered placeholder and a hidden badge
        // are shown. A signed-in user gets their name, photo and badge, and the badge is made
        // visible again for recycled views.
        if(Api.getInstance().user == null) {
            tvName.setText("Conte-nos a sua história com essa cerveja.");
            Bitmap bigImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_placeholder);
            ivUser.setImageBitmap(ImageUtil.getCircularBitmapWithWhiteBorder(bigImage, 0, context.getResources().getColor(R.color.purple)));
            ivBadge.setVisibility(View.GONE);
        } else {
            tvName.setText(Api.getInstance().user.name + ", conte-nos a sua história com essa cerveja!");
            ImageUtil.setImage(context, Api.getInstance().user.urlImage, ivUser, R.drawable.user_placeholder);
            ImageUtil.setImage(context, Api.getInstance().user.urlImageLevel, ivBadge, R.drawable.profile_ranking_tips_copovazio);
            ivBadge.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Footer under the active list, with a button to load more entries and a button to report an
     * error.
     */
    public View getFooterCell(int position, View convertView, ViewGroup parent) {

        Button btLoadMore = (Button) convertView.findViewById(R.id.btLoadMore);
        Button btReportError = (Button) convertView.findViewById(R.id.btReportError);

        // The label follows the active tab: "VER MAIS AVALIAÇÕES" for ratings, "VER MAIS RESENHAS"
        // for reviews.
        if(isRating)
            btLoadMore.setText("VER MAIS AVALIAÇÕES");
        else
            btLoadMore.setText("VER MAIS RESENHAS");

        // Listeners are attached only when a beer is present, because each click logs beer.name.
        if(beer != null) {
            btLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Load More", beer.name);
                    adapterListener.clickedLoadMore();
                }
            });

            btReportError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Report Error", beer.name);
                    adapterListener.clickedReport();
                }
            });
        }

        return convertView;
    }

    /**
     * Binds the pinned tab bar that switches between the ratings list and the reviews list.
     */
    public View getHeaderCell(int position, View convertView, ViewGroup parent) {

        Button btHeaderRating = (Button) convertView.findViewById(R.id.btHeaderRating);
        Button btHeaderReview = (Button) convertView.findViewById(R.id.btHeaderReview);

        // Each total is shown in parentheses only when above zero. For example, 12 ratings read
        // "Avaliações (12)" and 0 ratings read "Avaliações".
        if(beer.numberOfRatings == 0)
            btHeaderRating.setText("Avaliações");
        else
            btHeaderRating.setText("Avaliações (" + beer.numberOfRatings + ")");

        if (beer.numberOfReviews == 0)
            btHeaderReview.setText("Resenhas");
        else
            btHeaderReview.setText("Resenhas (" + beer.numberOfReviews + ")");

        // The active tab gets the white rounded-top background and the other tab becomes
        // transparent. Switching tabs is left to the callback.
        if(isRating) {
            btHeaderRating.setBackgroundResource(R.drawable.shape_rounded_corner_top_white);
            btHeaderReview.setBackgroundResource(android.R.color.transparent);
        } else {
            btHeaderRating.setBackgroundResource(android.R.color.transparent);
            btHeaderReview.setBackgroundResource(R.drawable.shape_rounded_corner_top_white);
        }

        // A touch highlighter and a click handler are both set; the click only reports which tab
        // was chosen.
        btHeaderRating.setOnTouchListener(new ButtonHighlighterOnTouchListener(btHeaderRating));
        btHeaderRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(gaScreen, "Rate Tab", beer.name);
                adapterListener.clickedAvaliacaoTab();
            }
        });

        btHeaderReview.setOnTouchListener(new ButtonHighlighterOnTouchListener(btHeaderReview));
        btHeaderReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(gaScreen, "Review Tab", beer.name);
                adapterListener.clickedResenhaTab();
            }
        });

        return convertView;
    }

    /**
     * Binds the beer summary card. All its sections come from the fields of beer, and isExpanded
     * and isDescriptionExpanded decide how much is shown. Every view id looked up below must exist
     * in list_row_beer_detail.
     */
    public View getBeerDetailCell(int position, View convertView, ViewGroup parent) {
        ImageButton tbExpanded = (ImageButton) convertView.findViewById(R.id.tbExpanded);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        TextView tvCompany = (TextView) convertView.findViewById(R.id.tvCompany);
        ImageView ivBeer = (ImageView) convertView.findViewById(R.id.ivBeer);
        View vExpanded = convertView.findViewById(R.id.vExpanded);
        TextView tvAvaliacao = (TextView) convertView.findViewById(R.id.tvAvaliacao);
        FrameLayout containerAvaliarContent = (FrameLayout) convertView.findViewById(R.id.containerAvaliarContent);
        TextView tvNoRating = (TextView) convertView.findViewById(R.id.tvNoRating);
        RatingBar ratingGeneralSmall = (RatingBar) convertView.findViewById(R.id.ratingGeneralSmall);
        TextView tvRatingNumber = (TextView) convertView.findViewById(R.id.tvRatingNumber);
        TextView tvAlcool = (TextView) convertView.findViewById(R.id.tvAlcool);
        ImageView ivOrigem = (ImageView) convertView.findViewById(R.id.ivOrigem);
        TextView tvOrigem = (TextView) convertView.findViewById(R.id.tvOrigem);
        TextView tvStyle = (TextView) convertView.findViewById(R.id.tvStyle);
        TextView tvIBU = (TextView) convertView.findViewById(R.id.tvIBU);
        TextView tvNoIBU = (TextView) convertView.findViewById(R.id.tvNoIBU);
        LinearLayout containerContentIBU = (LinearLayout) convertView.findViewById(R.id.containerContentIBU);
        FrameLayout containerTemperature = (FrameLayout) convertView.findViewById(R.id.containerTemperature);
        TextView tvTemperature = (TextView) convertView.findViewById(R.id.tvTemperature);
        TextView tvNoColor = (TextView) convertView.findViewById(R.id.tvNoColor);
        ImageView ivColorDetail = (ImageView) convertView.findViewById(R.id.ivColorDetail);
        ImageView ivColor = (ImageView) convertView.findViewById(R.id.ivColor);
        FrameLayout containerSeason = (FrameLayout) convertView.findViewById(R.id.containerSeason);
        TextView tvSeason = (TextView) convertView.findViewById(R.id.tvSeason);
        TextView tvAble = (TextView) convertView.findViewById(R.id.tvAble);
        FrameLayout containerCup = (FrameLayout) convertView.findViewById(R.id.containerCup);
        TextView tvNoCups = (TextView) convertView.findViewById(R.id.tvNoCups);
        FrameLayout containerCup1 = (FrameLayout) convertView.findViewById(R.id.containerCup1);
        ImageView ivCup1 = (ImageView) convertView.findViewById(R.id.ivCup1);
        TextView tvCup1 = (TextView) convertView.findViewById(R.id.tvCup1);
        FrameLayout containerCup2 = (FrameLayout) convertView.findViewById(R.id.containerCup2);
        ImageView ivCup2 = (ImageView) convertView.findViewById(R.id.ivCup2);
        TextView tvCup2 = (TextView) convertView.findViewById(R.id.tvCup2);
        FrameLayout containerCup3 = (FrameLayout) convertView.findViewById(R.id.containerCup3);
        ImageView ivCup3 = (ImageView) convertView.findViewById(R.id.ivCup3);
        TextView tvCup3 = (TextView) convertView.findViewById(R.id.tvCup3);
        FrameLayout containerFood = (FrameLayout) convertView.findViewById(R.id.containerFood);
        TextView tvNoFood = (TextView) convertView.findViewById(R.id.tvNoFood);
        FrameLayout containerFood1 = (FrameLayout) convertView.findViewById(R.id.containerFood1);
        ImageView ivFood1 = (ImageView) convertView.findViewById(R.id.ivFood1);
        TextView tvFood1 = (TextView) convertView.findViewById(R.id.tvFood1);
        FrameLayout containerFood2 = (FrameLayout) convertView.findViewById(R.id.containerFood2);
        ImageView ivFood2 = (ImageView) convertView.findViewById(R.id.ivFood2);
        TextView tvFood2 = (TextView) convertView.findViewById(R.id.tvFood2);
        FrameLayout containerFood3 = (FrameLayout) convertView.findViewById(R.id.containerFood3);
        ImageView ivFood3 = (ImageView) convertView.findViewById(R.id.ivFood3);
        TextView tvFood3 = (TextView) convertView.findViewById(R.id.tvFood3);
        FrameLayout containerRating = (FrameLayout) convertView.findViewById(R.id.containerRating);
        TextView tvRatingGeneral = (TextView) convertView.findViewById(R.id.tvRatingGeneral);
        RatingBar ratingGeneralBig = (RatingBar) convertView.findViewById(R.id.ratingGeneralBig);
        TextView tvRatingAroma = (TextView) convertView.findViewById(R.id.tvRatingAroma);
        RatingBar ratingAroma = (RatingBar) convertView.findViewById(R.id.ratingAroma);
        TextView tvRatingAparencia = (TextView) convertView.findViewById(R.id.tvRatingAparencia);
        RatingBar ratingAparencia = (RatingBar) convertView.findViewById(R.id.ratingAparencia);
        TextView tvRatingSabor = (TextView) convertView.findViewById(R.id.tvRatingSabor);
        RatingBar ratingSabor = (RatingBar) convertView.findViewById(R.id.ratingSabor);
        TextView tvRatingCorpo = (TextView) convertView.findViewById(R.id.tvRatingCorpo);
        RatingBar ratingCorpo = (RatingBar) convertView.findViewById(R.id.ratingCorpo);
        TextView tvDescricao = (TextView) convertView.findViewById(R.id.tvDescricao);
        Button btLerMaisDescricao = (Button) convertView.findViewById(R.id.btLerMaisDescricao);
        Button btQuero = (Button) convertView.findViewById(R.id.btQuero);
        Button btJaBebi = (Button) convertView.findViewById(R.id.btJaBebi);
        Button btComprar = (Button) convertView.findViewById(R.id.btComprar);
        Button btRate = (Button) convertView.findViewById(R.id.btRate);
        FrameLayout containerMyRating = (FrameLayout) convertView.findViewById(R.id.containerMyRating);
        RatingBar myRating = (RatingBar) convertView.findViewById(R.id.myRating);

        // Everything except the return is skipped when no beer is set, leaving the inflated layout
        // as it is.
        if (beer != null) {

            // Missing nested objects fall back to "-". Text fields go through formattedEmptyString
            // before display.
            tvName.setText(MyFunctions.formattedEmptyString(beer.name));
            tvCompany.setText(beer.brand == null ? "-" : MyFunctions.formattedEmptyString(beer.brand.name));
            // A null image URL is replaced by an empty string, so LazyImage shows the profile
            // placeholder.
            LazyImage.getInstance(context).DisplayImage(beer.urlImage == null ? "" : beer.urlImage, ivBeer, R.drawable.ic_profile);

            // The toggle's selected state is the inverse of isExpanded, so the icon appears
            // selected while the card is collapsed.
            tbExpanded.setSelected(!isExpanded);
            tbExpanded.setOnTouchListener(new ButtonHighlighterOnTouchListener(tbExpanded));
            tbExpanded.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Expand", beer.name);
                    adapterListener.clickedExpand();
                }
            });

            // With at least one rating, the average is shown as text and as stars, and the "no
            // rating" label is hidden. With none, only that label is shown.
            if (beer.numberOfRatings > 0) {
                tvAvaliacao.setText("Avaliação (" + beer.numberOfRatings + ")");
                tvRatingNumber.setText(beer.descAverageRating);
                containerAvaliarContent.setVisibility(View.VISIBLE);
                // The cast truncates the average, so 3.8 shows as 3 stars; the exact value comes
                // from descAverageRating as text.
                ratingGeneralSmall.setCount((int) beer.averageRating);
                tvNoRating.setVisibility(View.GONE);
            } else {
                tvAvaliacao.setText("Avaliação");
                containerAvaliarContent.setVisibility(View.GONE);
                tvNoRating.setVisibility(View.VISIBLE);
            }

            tvAlcool.setText(beer.alcohol == null ? "-" : MyFunctions.formattedEmptyString(beer.alcohol.name));
            tvOrigem.setText(beer.origin == null ? "-" : MyFunctions.formattedEmptyString(beer.origin.name));
            LazyImage.getInstance(context).DisplayImage(beer.origin == null ? "" : beer.origin.urlImage, ivOrigem, R.drawable.ic_profile);
            tvStyle.setText(beer.style == null ? "-" : MyFunctions.formattedEmptyString(beer.style.name));

            // An IBU index of -1 means no value. In that case the "no IBU" label replaces the
            // number container, and the same applies to a missing ibu object.
            if (beer.ibu != null && beer.ibu.index_IBU != -1) {
                tvIBU.setText(beer.ibu.index_IBU + "");
                tvNoIBU.setVisibility(View.GONE);
                containerContentIBU.setVisibility(View.VISIBLE);
            } else {
                tvNoIBU.setVisibility(View.VISIBLE);
                containerContentIBU.setVisibility(View.GONE);
            }

            // Color uses -1 as its no-value marker as well. A known color shows the scale image
            // with a marker placed along it.
            if (beer.color != null && beer.color.indexColor != -1) {
                tvNoColor.setVisibility(View.GONE);
                ivColor.setVisibility(View.VISIBLE);
                ivColorDetail.setVisibility(View.VISIBLE);
                // Sizes are converted from dp to pixels: a marker 30 dp wide on a scale 110 dp
                // wide.
                int widthColorDetail = (int) MyFunctions.pxFromDp(context, 30);
                int widthColor = (int) MyFunctions.pxFromDp(context, 110);
                // The marker is centred on indexColor's share of the scale: scale / maxColor *
                // index, minus half the marker width. At a density of 1 with maxColor 40 and index
                // 20, that is 110 / 40 * 20 = 55, minus 15, giving 40.
                int newXVColor = (int) (((double) widthColor / beer.color.maxColor) * beer.color.indexColor) - (widthColorDetail/2);
                // The result is clamped so the marker stays on the scale. Index 0 gives -15 and is
                // raised to 0; index 40 gives 95 and is lowered to 110 - 30 = 80.
                if (newXVColor < 0)
                    newXVColor = 0;
                else if (newXVColor > widthColor-widthColorDetail)
                    newXVColor = widthColor-widthColorDetail;
                // The cast assumes the marker's parent uses margin-aware layout params, since the
                // offset is applied as a left margin.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ivColorDetail.getLayoutParams();
                params.leftMargin = newXVColor;
                ivColorDetail.setLayoutParams(params);
            } else {
                tvNoColor.setVisibility(View.VISIBLE);
                ivColor.setVisibility(View.GONE);
                ivColorDetail.setVisibility(View.GONE);
            }

            // "ºC" is appended to the temperature name before formatting; a missing temperature
            // object shows "-".
            tvTemperature.setText(beer.temperature == null ? "-" : MyFunctions.formattedEmptyString(beer.temperature.name + "ºC"));

            // With no season, "-" is shown and the availability badge is hidden. Otherwise the
            // badge reads "Disponível" or "Indisponível" with its own colors.
            if (beer.season == null) {
                tvSeason.setText("-");
                tvAble.setVisibility(View.GONE);
            } else {
                tvSeason.setText(MyFunctions.formattedEmptyString(beer.season.name));
                tvAble.setVisibility(View.VISIBLE);
                if (beer.season.available) {
                    tvAble.setText("Disponível");
                    tvAble.setTextColor(ContextCompat.getColor(context, R.color.dark_blue_app));
                    // setBackground exists only from API 16 (Jelly Bean). Older devices use the
                    // older setBackgroundDrawable call to set the same drawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        tvAble.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_rounded_corner7_white));
                    } else {
                        tvAble.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded_corner7_white));
                    }
                } else {
                    tvAble.setText("Indisponível");
                    tvAble.setTextColor(ContextCompat.getColor(context, R.color.white));
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        tvAble.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.shape_rounded_corner7_dark_blue));
                    } else {
                        tvAble.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_rounded_corner7_dark_blue));
                    }
                }
            }

            // Up to three serving cups can be shown. A null or empty list shows the "no cups"
            // label instead, and any entries after the third are not displayed.
            if (beer.cups == null || beer.cups.size() == 0) {
                tvNoCups.setVisibility(View.VISIBLE);
                containerCup1.setVisibility(View.GONE);
                containerCup2.setVisibility(View.GONE);
                containerCup3.setVisibility(View.GONE);
            } else {
                // Each count gets its own branch, so slots not used by the current beer are hidden
                // again in a reused layout.
                if (beer.cups.size() == 1) {
                    tvNoCups.setVisibility(View.GONE);
                    containerCup1.setVisibility(View.VISIBLE);
                    containerCup2.setVisibility(View.GONE);
                    containerCup3.setVisibility(View.GONE);

                    HoCup cup1 = beer.cups.get(0);

                    LazyImage.getInstance(context).DisplayImage(cup1.urlImage, ivCup1, R.drawable.ic_profile);
                    tvCup1.setText(cup1.name);
                } else if (beer.cups.size() == 2) {
                    tvNoCups.setVisibility(View.GONE);
                    containerCup1.setVisibility(View.VISIBLE);
                    containerCup2.setVisibility(View.VISIBLE);
                    containerCup3.setVisibility(View.GONE);

                    HoCup cup1 = beer.cups.get(0);

                    LazyImage.getInstance(context).DisplayImage(cup1.urlImage, ivCup1, R.drawable.ic_profile);
                    tvCup1.setText(cup1.name);

                    HoCup cup2 = beer.cups.get(1);

                    LazyImage.getInstance(context).DisplayImage(cup2.urlImage, ivCup2, R.drawable.ic_profile);
                    tvCup2.setText(cup2.name);
                } else if (beer.cups.size() >= 3) {
                    tvNoCups.setVisibility(View.GONE);
                    containerCup1.setVisibility(View.VISIBLE);
                    containerCup2.setVisibility(View.VISIBLE);
                    containerCup3.setVisibility(View.VISIBLE);

                    HoCup cup1 = beer.cups.get(0);

                    LazyImage.getInstance(context).DisplayImage(cup1.urlImage, ivCup1, R.drawable.ic_profile);
                    tvCup1.setText(cup1.name);

                    HoCup cup2 = beer.cups.get(1);

                    LazyImage.getInstance(context).DisplayImage(cup2.urlImage, ivCup2, R.drawable.ic_profile);
                    tvCup2.setText(cup2.name);

                    HoCup cup3 = beer.cups.get(2);

                    LazyImage.getInstance(context).DisplayImage(cup3.urlImage, ivCup3, R.drawable.ic_profile);
                    tvCup3.setText(cup3.name);
                }
            }

            // Food pairings follow the same layout as cups: at most three slots, each with an
            // image and name, and a label when the list is null or empty.
            if (beer.matchs == null || beer.matchs.size() == 0) {
                tvNoFood.setVisibility(View.VISIBLE);
                containerFood1.setVisibility(View.GONE);
                containerFood2.setVisibility(View.GONE);
                containerFood3.setVisibility(View.GONE);

            } else {
                if (beer.matchs.size() == 1) {
                    tvNoFood.setVisibility(View.GONE);
                    containerFood1.setVisibility(View.VISIBLE);
                    containerFood2.setVisibility(View.GONE);
                    containerFood3.setVisibility(View.GONE);

                    HoMatch match1 = beer.matchs.get(0);

                    LazyImage.getInstance(context).DisplayImage(match1.urlImage, ivFood1, R.drawable.ic_profile);
                    tvFood1.setText(match1.name);
                } else if (beer.matchs.size() == 2) {
                    tvNoFood.setVisibility(View.GONE);
                    containerFood1.setVisibility(View.VISIBLE);
                    containerFood2.setVisibility(View.VISIBLE);
                    containerFood3.setVisibility(View.GONE);

                    HoMatch match1 = beer.matchs.get(0);

                    LazyImage.getInstance(context).DisplayImage(match1.urlImage, ivFood1, R.drawable.ic_profile);
                    tvFood1.setText(match1.name);

                    HoMatch match2 = beer.matchs.get(1);

                    LazyImage.getInstance(context).DisplayImage(match2.urlImage, ivFood2, R.drawable.ic_profile);
                    tvFood2.setText(match2.name);
                } else if (beer.matchs.size() >= 3) {
                    tvNoFood.setVisibility(View.GONE);
                    containerFood1.setVisibility(View.VISIBLE);
                    containerFood2.setVisibility(View.VISIBLE);
                    containerFood3.setVisibility(View.VISIBLE);

                    HoMatch match1 = beer.matchs.get(0);

                    LazyImage.getInstance(context).DisplayImage(match1.urlImage, ivFood1, R.drawable.ic_profile);
                    tvFood1.setText(match1.name);

                    HoMatch match2 = beer.matchs.get(1);

                    LazyImage.getInstance(context).DisplayImage(match2.urlImage, ivFood2, R.drawable.ic_profile);
                    tvFood2.setText(match2.name);

                    HoMatch match3 = beer.matchs.get(2);

                    LazyImage.getInstance(context).DisplayImage(match3.urlImage, ivFood3, R.drawable.ic_profile);
                    tvFood3.setText(match3.name);
                }
            }

            // Each category shows a star bar, truncated to a whole star, and a label. The count is
            // added in parentheses only when above zero, for example "Aroma (5)".
            ratingGeneralBig.setCount((int) beer.averageRating);
            tvRatingGeneral.setText(beer.numberOfRatings > 0 ? ("Avaliação geral (" + beer.numberOfRatings + ")") : "Avaliação geral");
            ratingAroma.setCount((int) beer.averageAroma);
            tvRatingAroma.setText(beer.numberOfAroma > 0 ? ("Aroma (" + beer.numberOfAroma + ")") : "Aroma");
            ratingAparencia.setCount((int) beer.averageAppearance);
            tvRatingAparencia.setText(beer.numberOfAppearance > 0 ? ("Aparência (" + beer.numberOfAppearance + ")") : "Aparência");
            ratingSabor.setCount((int) beer.averageFlavor);
            tvRatingSabor.setText(beer.numberOfFlavor > 0 ? ("Sabor (" + beer.numberOfFlavor + ")") : "Sabor");
            ratingCorpo.setCount((int) beer.averageBody);
            tvRatingCorpo.setText(beer.numberOfBody > 0 ? ("Corpo (" + beer.numberOfBody + ")") : "Corpo");

            // The collapsed card hides temperature, season, cups, food and per-category ratings,
            // and shows vExpanded in their place; expanding reverses all six visibilities.
            if (isExpanded) {
                containerTemperature.setVisibility(View.VISIBLE);
                containerSeason.setVisibility(View.VISIBLE);
                containerCup.setVisibility(View.VISIBLE);
                containerFood.setVisibility(View.VISIBLE);
                containerRating.setVisibility(View.VISIBLE);
                vExpanded.setVisibility(View.GONE);
            } else {
                containerTemperature.setVisibility(View.GONE);
                containerSeason.setVisibility(View.GONE);
                containerCup.setVisibility(View.GONE);
                containerFood.setVisibility(View.GONE);
                containerRating.setVisibility(View.GONE);
                vExpanded.setVisibility(View.VISIBLE);
            }

            // The description uses the same line-limit rule as a review comment, but its state is
            // the adapter-wide isDescriptionExpanded flag instead of a per-item one.
            tvDescricao.setText(beer.desc);
            if (isDescriptionExpanded) {
                tvDescricao.setMaxLines(Integer.MAX_VALUE);
                btLerMaisDescricao.setText("Ler Menos");
            } else {
                tvDescricao.setMaxLines(MAX_LINES_DESCRIPTION);
                btLerMaisDescricao.setText("Ler Mais");

                // No layout yet means the view has not been measured, so the button is left as
                // inflated or recycled.
                Layout layout = tvDescricao.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    // Here the button can only be hidden: when the text fits in four lines and the
                    // last line is not ellipsized. This branch never sets it to VISIBLE.
                    if (lines <= MAX_LINES_DESCRIPTION && layout.getEllipsisCount(lines-1) == 0) {
                        btLerMaisDescricao.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Tapping the text and tapping the button both send clickedLerMais; they differ only
            // in the analytics label.
            tvDescricao.setOnTouchListener(new ButtonHighlighterOnTouchListener(tvDescricao));
            tvDescricao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Ler Mais Text", beer.name);
                    adapterListener.clickedLerMais();
                }
            });

            btLerMaisDescricao.setOnTouchListener(new ButtonHighlighterOnTouchListener(btLerMaisDescricao));
            btLerMaisDescricao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Ler Mais Button", beer.name);
                    adapterListener.clickedLerMais();
                }
            });

            // A wanted beer shows a filled orange button with a check icon and white text.
            // Otherwise the button is outlined, with orange text and no icon.
            if (beer.wanted) {
                btQuero.setBackgroundResource(R.drawable.shape_rounded_corner_orange);
                btQuero.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.arrow_check), null, null, null);
                btQuero.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                btQuero.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
                btQuero.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                btQuero.setTextColor(ContextCompat.getColor(context, R.color.orange));
            }
            btQuero.setOnTouchListener(new ButtonHighlighterOnTouchListener(btQuero));
            btQuero.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Wanted", beer.name);
                    adapterListener.clickedWanted();
                }
            });

            // The "tasted" button uses the same filled-or-outlined style, driven by beer.tasted.
            if (beer.tasted) {
                btJaBebi.setBackgroundResource(R.drawable.shape_rounded_corner_orange);
                btJaBebi.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.arrow_check), null, null, null);
                btJaBebi.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                btJaBebi.setBackgroundResource(R.drawable.shape_rounded_corner_white_border_orange);
                btJaBebi.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                btJaBebi.setTextColor(ContextCompat.getColor(context, R.color.orange));
            }
            btJaBebi.setOnTouchListener(new ButtonHighlighterOnTouchListener(btJaBebi));
            btJaBebi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Tasted", beer.name);
                    adapterListener.clickedTasted();
                }
            });

            // With no purchase URL, the buy button is dimmed to half opacity and no touch or click
            // listener is attached here. A URL restores full opacity and wires the buy callback.
            if (beer.urlBuy == null || beer.urlBuy.isEmpty()) {
                btComprar.setAlpha(0.5f);
            } else {
                btComprar.setAlpha(1.0f);
                btComprar.setOnTouchListener(new ButtonHighlighterOnTouchListener(btComprar));
                btComprar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.trackClick(gaScreen, "Buy", beer.name);
                        adapterListener.clickedBuy();
                    }
                });
            }

            // With no rating from the user, the button invites them to rate. With one, their score
            // is shown in containerMyRating and the button text is cleared.
            if (beer.myRating == null) {
                containerMyRating.setVisibility(View.GONE);
                btRate.setText("JÁ BEBEU ESSA CERVEJA? AVALIE!");
            } else {
                containerMyRating.setVisibility(View.VISIBLE);
                myRating.setCount(beer.myRating.score);
                btRate.setText("");
            }

            btRate.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRate));
            // The same tap works in both states; it passes beer.myRating, which is null when the
            // user has not rated yet, so the callback can tell a new rating from an edit.
            btRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsUtil.trackClick(gaScreen, "Rate", beer.name);
                    adapterListener.clickedAvaliar(beer.myRating);
                }
            });
        }
        return convertView;
    }
}
