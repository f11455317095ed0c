/*
 * Lets the signed-in user edit their profile. The form is filled from the shared Api user and the
 * birthday is picked through a date dialog. Save checks the e-mail, sends the edited fields with
 * updateUser and, on success, replaces the cached user, stores it, pops this screen and asks a
 * ProfileFragment parent to reload. The working birthday lives in the date field, not in the view,
 * so the picker and the save read the same formatted string. The tab bar stays hidden while this
 * screen is attached.
 */
package cyrotec.behoppy.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoUser;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.ButtonHighlighterOnTouchListener;
import cyrotec.behoppy.utils.DateUtils;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;
import cyrotec.behoppy.utils.Verificador;

/**
 * Edits the own profile (the fields HoUser.GetJson sends) and refreshes the profile below on save.
 */
public class EditarPerfilFragment extends RootFragment {

    private Context context;
    /**
     * Blocking dialog shown during the update request; every reply path dismisses it if it is
     * still showing.
     */
    Progress progress;

    private HoUser user;
    /**
     * Birthday as the formatted string from DateUtils; seeded from the user, changed only by the
     * date picker and sent as is on save.
     */
    private String date;

    private EditText etName;
    private EditText etBio;
    private EditText etEmail;
    private RadioButton rbMale;
    private RadioButton rbFemale;
    private TextView tvBirthday;
    private EditText etCity;
    private EditText etState;
    private CheckBox cbPrivacy;
    private Button btSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_editar_perfil, container, false);

        loadComponents(convertView);
        loadActions();

        return convertView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden here and again in onResume so the tab bar stays off whenever this screen is
        // shown; onDetach restores it.
        showTab(false);

        context = getContext();
        progress = new Progress(context);

        // Edits the shared logged-in user from Api, not a user passed in arguments, so this screen
        // always edits the own profile.
        user = Api.getInstance().user;
        date = user.date;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the views found by loadComponents exist by
        // the time they are filled.
        etName.setText(user.name);
        etBio.setText(user.bio);
        etEmail.setText(user.email);
        // Each radio is set only for its exact value, ignoring case; any other gender, or null,
        // leaves both unchecked.
        rbMale.setChecked("male".equalsIgnoreCase(user.gender));
        rbFemale.setChecked("female".equalsIgnoreCase(user.gender));
        tvBirthday.setText(date);
        etCity.setText(user.city);
        etState.setText(user.state);
        // Boolean.TRUE.equals treats a null privacy_enabled as false instead of unboxing it.
        cbPrivacy.setChecked(Boolean.TRUE.equals(user.privacy_enabled));
    }

    @Override
    public void onResume() {
        super.onResume();
        showTab(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        showTab(true);
    }

    private void loadComponents(View convertView) {
        etName = (EditText) convertView.findViewById(R.id.etName);
        etBio = (EditText) convertView.findViewById(R.id.etBio);
        etEmail = (EditText) convertView.findViewById(R.id.etEmail);
        rbMale = (RadioButton) convertView.findViewById(R.id.rbMale);
        rbFemale = (RadioButton) convertView.findViewById(R.id.rbFemale);
        tvBirthday = (TextView) convertView.findViewById(R.id.tvBirthday);
        etCity = (EditText) convertView.findViewById(R.id.etCity);
        etState = (EditText) convertView.findViewById(R.id.etState);
        cbPrivacy = (CheckBox) convertView.findViewById(R.id.cbPrivacy);
        btSave = (Button) convertView.findViewById(R.id.btSave);
    }

    private void loadActions() {
        tvBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // Opens the dialog on the current birthday; when DateUtils yields null, the dialog
                // starts on today's date.
                Date birthday = DateUtils.GetDateFromDateString(date);
                if (birthday != null) {
                    calendar.setTime(birthday);
                }
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // The month is zero-based as the dialog reports it, so it goes to
                        // Calendar.set unchanged; picking 15 March gives month 2.
                        picked.set(year, month, dayOfMonth);
                        date = DateUtils.getFormattedDate(picked.getTime());
                        tvBirthday.setText(date);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btSave.setOnTouchListener(new ButtonHighlighterOnTouchListener(btSave));
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtil.trackClick(EditarPerfilFragment.this, "Save");
                callSave();
            }
        });
    }

    public void callSave() {
        final String email = etEmail.getText().toString().trim();
        // An empty e-mail passes, so the field may be cleared; only a non-empty invalid address
        // stops the save before any request.
        if (!email.isEmpty() && !Verificador.isEmailValid(email)) {
            Api.getInstance().createSimpleMessage(context, "error", "Falta pouco!", "Por favor, informe um e-mail válido! =)");
            return;
        }

        if (NetworkUtils.isOnline(context)) {
            // Only the fields HoUser.GetJson sends; an unchecked gender keeps the current one
            HoUser edited = new HoUser();
            edited.name = etName.getText().toString().trim();
            edited.bio = etBio.getText().toString().trim();
            edited.email = email;
            edited.gender = rbMale.isChecked() ? "male" : rbFemale.isChecked() ? "female" : user.gender;
            edited.date = date;
            edited.city = etCity.getText().toString().trim();
            edited.state = etState.getText().toString().trim();
            edited.privacy_enabled = cbPrivacy.isChecked();

            progress.show();
            Api.getInstance().updateUser(context, HoUser.GetJson(edited), new ApiResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                        // The reply's data object becomes the new shared user and is persisted
                        // with SetMyUser, so screens reading Api.user see the edit.
                        Api.getInstance().user = HoUser.GetObjectJson(response.getJSONObject("data"));
                        HoUser.SetMyUser(context, Api.getInstance().user);

                        // The parent is gone once this screen is popped, so it is taken first
                        Fragment parent = getParentFragment();
                        goBack();
                        // reload runs on the parent after the pop; a parent of any other type is
                        // left as it is.
                        if (parent instanceof ProfileFragment) {
                            ((ProfileFragment) parent).reload();
                        }
                    } catch (Exception e) {
                        // A failure before goBack leaves this screen open; the dialog is still
                        // closed.
                        Log.e("Editar Perfil", "" + e.getMessage());
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }
                    }
                    // Runs after both the success and the failure branch of parsing.
                    Api.getInstance().verifyMessages(context);
                }

                @Override
                public void onError(int errno, ArrayList<String> errs) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    // Only the first server error message is shown.
                    Api.getInstance().createSimpleErrorMessage(context, errs.get(0));
                }
            });
        } else {
            // When offline nothing is sent, and the form keeps its values.
            Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
        }
    }

    @Override
    public String gaScreenName() {
        return "Edit Profile";
    }
}
