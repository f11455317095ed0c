/*
 * Shows a user's hoppy balance, its value in reais at the current rate, a redeem button, and a
 * list of monthly statements. The user and the rate (cotation) come first from the arguments and
 * are drawn by fillProfile. callWithPage then fetches fresh data from the statement API, replaces
 * both the rate and the statements, and draws again. The isUsingService flag lets one request run
 * at a time, so the calls from onActivityCreated, onResume and pull-to-refresh do not overlap.
 * Tapping a month opens its detail screen, and the redeem button shows a dialog chosen by the same
 * eligibility test that dims the button.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoCotation;
import cyrotec.behoppy.bean.HoStatement;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.ui.adapters.ExtratoAdapter;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.DateUtils;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.RootFragment;

public class ExtratoFragment extends RootFragment {
	private Context context;
	private SwipeRefreshLayout swipeContainer;
    private boolean isFirstTime;

    /**
     * True while a statement request is in flight. Calls made in that time only redraw the profile
     * and fetch nothing.
     */
    private boolean isUsingService;

    private TextView tvHoppy;
    private TextView tvHoppyConverted;
    private TextView tvHoppyCotationTitle;
    private TextView tvHoppyCotation;
    private Button btRedeem;

    private ExtratoAdapter extratoAdapter;
	private ArrayList<HoStatement> statements;
    private String orderBy;

	private ListView listView;

    private HoUser user;
    private HoCotation cotation;

    //Ciclo de Vida
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_extrato, container, false);
        loadComponents(convertView);
        loadActions();

        return convertView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();

        this.isFirstTime = true;
        this.orderBy = "monthly";
        this.statements = new ArrayList<HoStatement>();

        Bundle bundle = this.getArguments();
        if (bundle != null && bundle.getParcelable("user")!=null) {
            this.user = bundle.getParcelable("user");
        }
        if (bundle != null && bundle.getParcelable("cotation")!=null) {
            this.cotation = bundle.getParcelable("cotation");
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load happens only when a user came in the arguments, since fillProfile and the
        // request read user fields.
        if (this.user != null) {
            fillProfile();
            callInitialPage();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // On first display this follows the call in onActivityCreated. If that request is already
        // running, this one only redraws the profile.
        callInitialPage();
    }

    //Inicializacao
    private void loadComponents(View convertView) {
        this.tvHoppy = (TextView) convertView.findViewById(R.id.tvHoppy);
        this.tvHoppyConverted = (TextView) convertView.findViewById(R.id.tvHoppyConverted);
        this.tvHoppyCotationTitle = (TextView) convertView.findViewById(R.id.tvHoppyCotationTitle);
        this.tvHoppyCotation = (TextView) convertView.findViewById(R.id.tvHoppyCotation);
        this.btRedeem = (Button) convertView.findViewById(R.id.btRedeem);

        this.swipeContainer = (SwipeRefreshLayout) convertView.findViewById(R.id.swipeContainer);
        this.swipeContainer.setColorSchemeResources(R.color.orange);

        this.listView = (ListView) convertView.findViewById(R.id.listView);
        extratoAdapter = new ExtratoAdapter(context, this.statements);
        listView.setAdapter(extratoAdapter);
    }
    private void loadActions() {
    	 //pull to refresh
        this.swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callInitialPage();
            }
        });

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows of view type 0 are months. The tap passes the user, the whole
                // statements list and the row position to goToDetalheExtrato.
                if (listView.getAdapter().getItemViewType(position) == 0) {
                    HoStatement statement = extratoAdapter.getItem(position);
                    AnalyticsUtil.trackClick(ExtratoFragment.this, "Cell Month", DateUtils.getNomeMinMonth(statement.month));

                    goToDetalheExtrato(user, statements, position);
                }
            }
        });

        this.btRedeem.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRedeem));
        this.btRedeem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AnalyticsUtil.trackClick(ExtratoFragment.this, "Resgate");

                // The same test as in fillProfile: redeeming must be allowed, a rate must exist,
                // and the balance must reach the minimum. Worked example: 500 hoppys against a
                // minimum of 1000 fails, so the user's own redeem message is shown instead.
                if (user.canRedeem == true && cotation != null && cotation.hoppys >= cotation.minHoppys) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Atenção!");
                    builder.setMessage("O resgate dos Hoppys é feito em parceria com o site Empório da Cerveja! Clique em Cadastrar para criar uma conta no site ou Prosseguir para continuar o resgate");
                    builder.setPositiveButton("Prosseguir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            goToRedeem(user, cotation);
                        }
                    }).setNegativeButton("Cadastrar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (!cotation.urlEmporio.startsWith("http://") && !cotation.urlEmporio.startsWith("https://"))
                                cotation.urlEmporio = "http://" + cotation.urlEmporio;

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cotation.urlEmporio));
                            startActivity(browserIntent);
                        }
                    }).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Atenção!");
                    builder.setMessage(user.messageCanRedeem);
                    builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
                }
            }
        });
    }

    //Carregar Extrato
    private String toCurrencyString(double v) {
        // Formats the number with two decimals and thousands grouping, then places it in the
        // R.string.currency template.
        return this.getString(R.string.currency, CurrencyUtils.getThousandWithDecimalStringFormatted(v));
    }
    public void fillProfile() {
        if (this.cotation != null) {
            tvHoppy.setText(CurrencyUtils.getThousandNoDecimalStringFormatted(this.cotation.hoppys));

            // The money value is the rate times the balance. Worked example: a reference of 0.05
            // and 1000 hoppys gives 50.0, which is then formatted as currency.
            tvHoppyConverted.setText(toCurrencyString(this.cotation.reference * this.cotation.hoppys));
            tvHoppyCotation.setText("1 hoppy: R$ " + CurrencyUtils.getThousandWithDecimalStringFormatted(this.cotation.reference));
        } else {
            // Without a rate, fixed placeholder texts are shown instead of numbers.
            tvHoppy.setText("-");
            tvHoppyConverted.setText("R$ XX,xx");
            tvHoppyCotation.setText("1 hoppy: R$ XX,xx");
        }

        // When the test fails, the button is only dimmed to half opacity and stays clickable. Its
        // tap then shows the explanation dialog.
        if (this.user.canRedeem == true && this.cotation != null && this.cotation.hoppys >= this.cotation.minHoppys) {
            btRedeem.setAlpha(1.0f);
            tvHoppyConverted.setVisibility(View.VISIBLE);
            tvHoppyCotation.setVisibility(View.VISIBLE);
            tvHoppyCotationTitle.setVisibility(View.VISIBLE);
        } else {
            btRedeem.setAlpha(0.5f);
            tvHoppyConverted.setVisibility(View.GONE);
            tvHoppyCotation.setVisibility(View.GONE);
            tvHoppyCotationTitle.setVisibility(View.GONE);
        }
    }

    public void callInitialPage() {
    	// Simply delegates. Refresh, resume and first load all take the same path.
    	this.callWithPage();
    }
    public void callWithPage() {
        // Draws whatever rate is known now, before the reply arrives.
        fillProfile();

        if (!isUsingService) {
            if (NetworkUtils.isOnline(context)) {
                isUsingService = true;
                // The spinner is turned on here because this path can start without a pull
                // gesture.
                swipeContainer.setRefreshing(true);

                Api.getInstance().statement(context, user.objID, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            JSONObject dataDic = response.getJSONObject("data");

                            JSONObject redeemDic = dataDic.getJSONObject("redeem_info");
                            // getJSONObject throws when the key is missing instead of returning
                            // null. A reply without redeem_info therefore lands in the catch block
                            // and leaves the statements unchanged.
                            if (redeemDic != null) {
                                cotation = HoCotation.GetObjectJson(redeemDic);
                                fillProfile();
                            }

                            // A new list replaces the field and is handed to the adapter, so later
                            // month taps pass this fresh list to the detail screen.
                            statements = HoStatement.GetListJson(dataDic.getJSONArray("statements"));
                            extratoAdapter.statements = statements;
                            extratoAdapter.notifyDataSetChanged();

                            isUsingService = false;
                            swipeContainer.setRefreshing(false);

                            Api.getInstance().verifyMessages(context);
                        } catch (Exception ex) {
                            // Every outcome clears the busy flag and the spinner, so the next
                            // refresh can start a new request.
                            Log.e("Search", ex.getMessage());
                            isUsingService = false;
                            swipeContainer.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {
                        isUsingService = false;
                        swipeContainer.setRefreshing(false);

                        // Only the first error message from the reply is shown.
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));
                    }
                });
            } else {
                isUsingService = false;
                swipeContainer.setRefreshing(false);

                Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
            }
        }
    }

    //Analytics
    @Override
    public String gaScreenName() {
        return "Extrato";
    }
}
