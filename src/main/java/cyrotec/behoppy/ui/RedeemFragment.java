/*
 * Shows the user's hoppy balance, what it is worth at the current rate and the allowed redeem
 * range, then sends a redeem request. onCreate reads the user and cotation from the arguments, and
 * onCreateView binds the views and fills every text from the cotation through updateRateAndBalance
 * and updateLimit. The cotation field is shared state read by every display method and by
 * submitRedeem, and a successful redeem replaces it. Edits to the amount field recompute the limit
 * line as the user types, while the CPF field reformats itself on each edit.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoCotation;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.CurrencyUtils;
import cyrotec.behoppy.utils.Func1;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.SpannedUtils;
import cyrotec.behoppy.utils.Verificador;

public class RedeemFragment extends RootFragment {

    /////////////
    // Members //
    /////////////
    private ImageButton btHelp;//to GanharHoppys
    /**
     * etStoreLogin must hold an e-mail address and etCpf a valid CPF before submitRedeem sends
     * anything.
     */
    private EditText etRedeem, etStoreLogin, etCpf;
    private Button btRedeem;
    private TextView tvRate, tvBalance, tvBalanceDetail, tvLimit, tvRedeem0, tvRedeem1, tvRegister, tvMaxMin;
    /**
     * Set only from the arguments; when it stays null, submitRedeem refuses to send and shows the
     * offline message instead.
     */
    private HoUser user;
    /**
     * Holds the rate (reference), the balance (hoppys) and the min/max limits. The view setup
     * reads it without a null check, so the "cotation" argument is required.
     */
    private HoCotation cotation;
    private Progress progress;
    private Api api;

    ///////////////////////////////
    // Base Class Implementation //
    ///////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        convertView = inflater.inflate(R.layout.fragment_redeem, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        api = Api.getInstance();
        progress = new Progress(getContext());
        //get arguments
        Bundle args = getArguments();
        // Without arguments, or with a missing parcelable, the fields keep their previous values,
        // which start as null.
        if (args != null) {
            HoUser user = args.getParcelable("user");
            if (user != null)
                this.user = user;

            HoCotation cotation = args.getParcelable("cotation");
            if (cotation != null)
                this.cotation = cotation;
        }
    }

    /**
     * Rebuilds every rate and balance text. It is called once while the views are bound and again
     * after a successful redeem brings a new cotation.
     */
    private void updateRateAndBalance()
    {
        final double rate = cotation.reference;
        final double hoppys = cotation.hoppys;
        // The money value of the whole balance, for example a rate of 0.05 and 2000 hoppys gives
        // 100.0.
        final double balance = rate * hoppys;

        String urlForRegister = cotation.urlEmporio;
        if(!cotation.urlEmporio.startsWith("http://") && !cotation.urlEmporio.startsWith("https://"))
            urlForRegister = "http://" + cotation.urlEmporio;
        // A final copy is needed because the anonymous span mapper below captures it.
        final String emporioUrl = urlForRegister;

        { //Rate
            CharSequence text = getText(R.string.fragment_redeem_rate_rate);
            text = SpannedUtils.v.formatSpanned(text, toCurrencyString(rate));
            tvRate.setText(text);
        }

        //Balance
        tvBalance.setText(formatNumber(hoppys));

        { //Balance Detail
            CharSequence text = getText(R.string.fragment_redeem_balance_detail);
            text = SpannedUtils.v.formatSpanned(text, toCurrencyString(balance));
            tvBalanceDetail.setText(text);
        }

        updateLimit();

        { //Register

            CharSequence text = getText(R.string.fragment_redeem_register);
            // The mapper swaps any URLSpan in the resource text for one that points at the store
            // URL and passes other spans through unchanged, so the link target comes from the
            // cotation and not from the resource.
            text = SpannedUtils.mapSpans(text, new Func1<Object,Object>(){
                @Override
                public Object call(Object obj) {
                    if(obj instanceof URLSpan)
                        return new URLSpan(emporioUrl);
                    return obj;
                }
            });
            tvRegister.setText(text);
        }

    }

    /**
     * Runs from updateRateAndBalance and after every edit of the amount field, so it must only run
     * once the views are bound.
     */
    private void updateLimit()
    {
        final double rate = cotation.reference;
        final int minHoppys = cotation.minHoppys;
        final int maxHoppys = cotation.maxHoppys;
        final int minBuy = cotation.minBuy;

        //Redeem
        String redeemStr = etRedeem.getText().toString().trim();
        int redeem = redeemTextToInt(redeemStr);
        // A positive amount shows its total value, for example 500 hoppys at 0.05 shows the
        // currency text for 25.0. An empty field, zero or text with no digits shows the allowed
        // range instead.
        if(redeem > 0)
        {
            String text = toCurrencyString(redeem * rate);
            tvLimit.setText(getString(R.string.fragment_redeem_total, text));
        }else{
            CharSequence text = getText(R.string.fragment_redeem_limit);
            text = SpannedUtils.v.formatSpanned(text, formatNumber(minHoppys), formatNumber(maxHoppys));
            tvLimit.setText(text);
        }

        // This line is written on every call, whatever the amount field holds.
        CharSequence text = getText(R.string.fragment_redeem_maxmin);
        text = SpannedUtils.v.formatSpanned(text, formatNumber(minHoppys), formatNumber(maxHoppys), toCurrencyString(minBuy));
        tvMaxMin.setText(text);
    }

    //////////////////////
    // IBH Methods //
    //////////////////////
    private void loadComponents(View convertView) {
        // The views must be bound before updateRateAndBalance runs at the end of this method,
        // because it writes into them.
        btHelp = (ImageButton) convertView.findViewById(R.id.btHelp);
        etRedeem = (EditText) convertView.findViewById(R.id.etRedeem);
        etStoreLogin = (EditText) convertView.findViewById(R.id.etStoreLogin);
        etCpf = (EditText) convertView.findViewById(R.id.etCpf);
        btRedeem = (Button) convertView.findViewById(R.id.btRedeem);
        tvRate = (TextView) convertView.findViewById(R.id.tvRate);
        tvBalance = (TextView) convertView.findViewById(R.id.tvBalance);
        tvBalanceDetail = (TextView) convertView.findViewById(R.id.tvBalanceDetail);
        tvLimit = (TextView) convertView.findViewById(R.id.tvLimit);
        tvRedeem0 = (TextView) convertView.findViewById(R.id.tvRedeem0);
        tvRedeem1 = (TextView) convertView.findViewById(R.id.tvRedeem1);
        tvRegister = (TextView) convertView.findViewById(R.id.tvRegister);
        tvMaxMin = (TextView) convertView.findViewById(R.id.tvMaxMin);

        // Split the redeem label around the marker where the input field sits
        {
            CharSequence text = getText(R.string.fragment_redeem_redeem);
            // The resource is formatted with this marker as its argument so that the marker's
            // position shows where to split the text between the two labels.
            String marker = "^^^^";
            text = SpannedUtils.v.formatSpanned(text, marker);
            int indexEdit = TextUtils.indexOf(text, marker);

            // When the formatted text has no marker, all of it goes in the first label and the
            // second is cleared.
            if(indexEdit >= 0){
                tvRedeem0.setText(text.subSequence(0, indexEdit));
                tvRedeem1.setText(text.subSequence(indexEdit+marker.length(), text.length()));
            }else{
                tvRedeem0.setText(text);
                tvRedeem1.setText("");
            }
        }

        {
            // Without a movement method the URLSpan set in updateRateAndBalance would show but not
            // respond to taps.
            tvRegister.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Change display details
        updateRateAndBalance();

    }

    private void loadActions() {
        btHelp.setOnTouchListener(new ButtonHighlighterOnTouchListener(btHelp));
        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(RedeemFragment.this, "Saiba Mais");
                getVisibleFragment().goToGanharPontos();
            }
        });

        btRedeem.setOnTouchListener(new ButtonHighlighterOnTouchListener(btRedeem));
        btRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtil.trackClick(RedeemFragment.this, "Send Resgate");
                submitRedeem();
            }
        });

        // Added after the texts are filled, so the watcher only reacts to the user's edits.
        etRedeem.addTextChangedListener(etRedeemWatcher);

        etCpf.addTextChangedListener(etCpfWatcher);
    }

    /**
     * Strips every non-digit before parsing, so "1.500" gives 1500. A string with no digits, or
     * more than an int can hold such as "99999999999", throws NumberFormatException and yields 0.
     */
    private int redeemTextToInt(String s)
    {
        int redeem = 0;
        try
        {
            redeem = Integer.valueOf(s.replaceAll("\\D", ""));
        }catch(java.lang.NumberFormatException ex)
        {
        }
        return redeem;
    }


    /**
     * The checks run in a fixed order and only the first one that fails is reported. The request
     * is sent only when all of them pass.
     */
    public void submitRedeem() {

        final Context context = getContext();

        // A missing user gets the same offline message as a missing connection.
        if (user == null || !NetworkUtils.isOnline(context)) {
            if (progress.isShowing()) progress.dismiss();
            api.createSimpleErrorMessage(context, getString(R.string.error_network_offline));
            return;
        }

        final double hoppys = cotation.hoppys;
        final int minHoppys = cotation.minHoppys;
        final int maxHoppys = cotation.maxHoppys;

        String redeemStr = etRedeem.getText().toString().trim();
        String storeLogin = etStoreLogin.getText().toString().trim();
        String cpf = etCpf.getText().toString().trim();

        int redeem = redeemTextToInt(redeemStr);

        //Validations
        if (MyFunctions.isStringEmpty(redeemStr)) {
            api.createSimpleMessage(context, "error", getString(R.string.fragment_redeem_redeem_field_error_invalid_title), getString(R.string.fragment_redeem_redeem_field_error_invalid));

        } else if (redeem < minHoppys || redeem > maxHoppys) {
            api.createSimpleMessage(context, "error", getString(R.string.fragment_redeem_redeem_field_error_invalid_title), getString(R.string.fragment_redeem_redeem_field_error_limit, formatNumber(minHoppys), formatNumber(maxHoppys)));

        } else if (redeem > hoppys) {
            api.createSimpleMessage(context, "error", getString(R.string.fragment_redeem_redeem_field_error_invalid_title), getString(R.string.fragment_redeem_redeem_field_error_balance, formatNumber(hoppys)));

        } else if (MyFunctions.isStringEmpty(storeLogin) || !Verificador.isEmailValid(storeLogin)) {
            api.createSimpleMessage(context, "error", getString(R.string.fragment_redeem_login_field_error_invalid_title), getString(R.string.fragment_redeem_login_field_error_invalid));

        } else if (MyFunctions.isStringEmpty(cpf) || !Verificador.isCPFValid(cpf)) {
            api.createSimpleMessage(context, "error", getString(R.string.fragment_redeem_cpf_field_error_invalid_title), getString(R.string.fragment_redeem_cpf_field_error_invalid));

        } else {

            progress.show();

            api.redeem(context, redeem, storeLogin, cpf, new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject j) {
                    if (progress.isShowing()) progress.dismiss();

                    // A reply without redeem_info keeps the old cotation, so the balance copied to
                    // api.user below is the one from before the redeem.
                    JSONObject redeem_info = j.optJSONObject("redeem_info");
                    if (redeem_info != null) {
                        cotation = HoCotation.GetObjectJson(redeem_info);
                        // Texts are rebuilt only while the fragment is attached, since the views
                        // belong to it.
                        if (isAdded()) {
                            updateRateAndBalance();
                        }
                    }

                    // The new balance goes onto the shared api.user and not onto this fragment's
                    // own user field.
                    api.user.countHoppys = cotation.hoppys;
                    HoUser.SetMyUser(context, api.user);

                    // A screen left before the reply keeps the new balance but has no texts to
                    // update, no parent to reload and no activity to show the dialog on.
                    if (!isAdded()) {
                        return;
                    }

                    // The parent is cast only when it is a ProfileFragment. Any other parent just
                    // gets onResume called.
                    Fragment f = getParentFragment();
                    if (f instanceof ProfileFragment) {
                        ProfileFragment profile = (ProfileFragment) f;
                        profile.reload();
                    } else {
                        f.onResume();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Sucesso!");
                    builder.setMessage("Um e-mail foi enviado para você com as instruções para o resgate dos seus hoppys!");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing the dialog leaves this screen first and then checks for
                            // messages with the saved context.
                            getActivity().onBackPressed();
                            api.verifyMessages(context);
                        }
                    }).show();
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    if (progress.isShowing()) progress.dismiss();
                    // Only the first error text in the list is shown.
                    api.createSimpleErrorMessage(context, errs.get(0));
                }
            });
        }
    }

    /////////////
    // Aux Methods //
    /////////////
    private String toCurrencyString(double num) {
        // Formats the value with thousands separators and decimals, then puts it into the currency
        // string resource.
        return getString(R.string.currency, CurrencyUtils.getThousandWithDecimalStringFormatted(num));
    }

    /**
     * Takes a double so that int limits widen into it; the output has thousands separators and no
     * decimals.
     */
    private String formatNumber(double num) {
        return CurrencyUtils.getThousandNoDecimalStringFormatted(num);
    }

    ///////////////////////////////////////////
    // Rules and Event Handler for this view //
    ///////////////////////////////////////////

    private final TextWatcher etRedeemWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start,int count, int after){}
        @Override
        public void onTextChanged(CharSequence s, int start,int before, int count){}
        @Override
        public void afterTextChanged(Editable s){
            updateLimit();
        }
    };

    private final TextWatcher etCpfWatcher = new TextWatcher(){
        @Override
        public void beforeTextChanged(CharSequence s, int start,int count, int after){}
        @Override
        public void onTextChanged(CharSequence s, int start,int before, int count){}
        @Override
        public void afterTextChanged(Editable s){
            // The listener is removed while the text is rewritten; otherwise setText would call
            // afterTextChanged again from inside itself.
            etCpf.removeTextChangedListener(this);

            // Keeps at most 11 digits and inserts '.' before the 4th and 7th and '-' before the
            // 10th, so "12345678901" becomes "123.456.789-01" and "1234" becomes "123.4".
            String inText = s.toString().replaceAll("[^\\d]", "");
            if(inText.length() > 11)
                inText = inText.substring(0, 11);

            String text="";
            for(int c=0; c<inText.length(); ++c)
            {
                if(c==3||c==6) text += '.';
                if(c==9) text += '-';
                text += inText.charAt(c);
            }

            etCpf.setText(text);
            // Rewriting the text would move the cursor, so it is placed back at the end.
            etCpf.setSelection(text.length());

            etCpf.addTextChangedListener(this);
        }
    };

    @Override
    public String gaScreenName() {
        return "Resgatar";
    }
}
