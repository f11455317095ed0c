/*
 * Lets a signed-in user write a review of one beer and post it through Api.review. onCreate reads
 * the beer and an optional earlier review from the fragment arguments, and onCreateView binds the
 * views and hooks up the listeners. onActivityCreated then fills in the beer image, the title and
 * any earlier comment. A text watcher keeps a counter of how many characters are still needed
 * against a 500-character minimum, and callSendReview applies the same minimum before posting. The
 * tab bar is hidden while the screen is resumed and shown again on detach.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.bean.HoReview;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class ReviewBeerFragment extends RootFragment {
    private Button btSend;
    private EditText etComment;
    private TextView tvNumber;
    private TextView tvTitle;
    private ImageView ivBeer;
    private Context context;
    /**
     * Shown only while a review is being posted, and dismissed on success, on a failed response
     * and on a caught exception.
     */
    Progress progress;
    /**
     * The beer being reviewed; its objID is what callSendReview posts, and its name and urlImage
     * feed the title, the image and the analytics label.
     */
    private HoBeer beer;
    /**
     * An earlier review, if one came in the arguments; a non-zero objID makes onActivityCreated
     * prefill the comment box with its text.
     */
    private HoReview review;
    private boolean isUsingService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Infla o layout neste fragment
        convertView = inflater.inflate(R.layout.fragment_review_beer, container, false);
        // Views must be bound before loadActions attaches listeners to btSend, and before
        // onActivityCreated writes into them.
        loadComponents(convertView);
        loadActions();

        return convertView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Carrega o contexto
        context = getContext();
        // Built here from the context just read, so it already exists before any click can reach
        // callSendReview.
        progress = new Progress(context);
        isUsingService = false;

        //Inicializa os objetos beer e review
        beer = new HoBeer();
        review = new HoReview();

        //Obtem os argumentos do fragment
        Bundle bundle = this.getArguments();
        // The arguments are read without a null check, so this fragment needs arguments; a full
        // "beer" parcel wins, otherwise only the id under "idBeer" is kept, defaulting to 0.
        if (bundle.getParcelable("beer") != null) {
            beer = bundle.getParcelable("beer");
        } else {
            beer.objID = bundle.getLong("idBeer", 0);
        }

        if (bundle.getParcelable("review") != null) {
            review = bundle.getParcelable("review");
        } else {
            review.objID = bundle.getLong("review", 0);
        }


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Carrega a imagem do beer
        LazyImage.getInstance(context).DisplayImage(beer.urlImage,ivBeer, R.drawable.ic_bottle);
        tvTitle.setText(MyFunctions.getTextStyleSpan("Conte abaixo sua experiência com a "+beer.name,beer.name));

        // Only a review with a non-zero id counts as an existing one; this setText also fires the
        // text watcher, which refreshes the counter.
        if (review.objID!= 0) {
            etComment.setText(review.comment);
        }

        //Atualiza quantos caracteres faltam
        updateLimitCharacters();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the tab bar each time the screen comes back; onDetach shows it again, so the two
        // calls stay paired.
        showTab(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        showTab(true);
    }

    private void loadComponents(View convertView) {
        //Seta os valores iniciais dos componentes do fragment

        btSend = (Button) convertView.findViewById(R.id.btSend);
        etComment = (EditText) convertView.findViewById(R.id.etComment);
        tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
        ivBeer = (ImageView) convertView.findViewById(R.id.ivBeer);

        // mTextEditorWatcher is set by a field initializer, so it already exists when onCreateView
        // runs.
        etComment.addTextChangedListener(mTextEditorWatcher);
    }

    private void loadActions() {
        //Define as ações dos componentes do fragment
        btSend.setOnTouchListener(new ButtonHighlighterOnTouchListener(btSend));
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracked on every tap, before any validation, so rejected attempts are counted
                // too.
                AnalyticsUtil.trackClick(ReviewBeerFragment.this,"Send Review", beer.name);

                //Chama API
                callSendReview();
            }
        });


    }

    @Override
    public String gaScreenName() {
        return "Review Beer";
    }

    /**
     * Every edit ends in afterTextChanged, which recomputes the counter; the other two callbacks
     * do nothing.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            //Atualiza quantos caracteres faltam
            updateLimitCharacters();
        }
    };

    /**
     * Measures the full text on each call. Example: 120 characters give "380 caracteres
     * faltantes", while 500 or more show "Suficiente para postar", matching the minimum that
     * callSendReview enforces.
     */
    public void updateLimitCharacters() {
        if (etComment.getText().toString().length() < 500) {
            tvNumber.setText(500-etComment.getText().toString().length() + " caracteres faltantes");
        } else {
            tvNumber.setText("Suficiente para postar");
        }
    }

    //Valida e envia a resenha
    public void callSendReview() {
        // Checks run in order: empty text, then fewer than 500 characters, then connectivity, then
        // a signed-in user in Api. The request is made only when all of them pass.
        if (etComment.getText().toString().isEmpty()) {
            Api.getInstance().createSimpleMessage(context, "error","Falta pouco!", "Por favor, preencha o campo com sua sugestão! =)");
        } else if (etComment.getText().toString().length() < 500) {
            Api.getInstance().createSimpleMessage(context, "error","Falta pouco!", "Por favor, preencha com o mínimo de 500 caracteres =)");
        } else {
            if (NetworkUtils.isOnline(context)) {
                if (Api.getInstance().user!= null) {
                    //Mostra um indicador de progresso
                    progress.show();

                    // Only the beer id and the comment text are sent; the review object's id is
                    // not part of the request.
                    Api.getInstance().review(context, beer.objID, etComment.getText().toString(), new ApiResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject j) {
                            try{
                                //Esconde indicadores
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }

                                // On success the user sees a toast, goBack leaves the screen, and
                                // only then are unread messages checked.
                                Toast.makeText(context, "Resenha realizada!",Toast.LENGTH_LONG).show();
                                goBack();
                                //Verifica mensagens não lidas
                                Api.getInstance().verifyMessages(context);

                            } catch (Exception e) {
                                Log.e("Report Error", e.getMessage());
                                //Esconde indicadores
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onError(int errno, ArrayList<String> errmsg) {
                            //Esconde indicadores
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                            //Mostra uma mensagem
                            Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                        }
                    });
                }
            } else {
                //Sem conexão
                //Esconde indicador de progresso
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                //Mensagem
                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }


    }


}
