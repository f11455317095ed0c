/*
 * Lets a signed-in user send a correction suggestion for one beer. The beer comes from the
 * arguments, either as a full parcelable or as just its id. onActivityCreated shows its image and
 * name, and the send button runs callSendReport. That method checks the comment, the connection
 * and the login, then calls reportError, and on success it shows a message and goes back. The tab
 * bar is hidden from onCreate and onResume and shown again in onDetach.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.bean.HoBeer;
import cyrotec.behoppy.utils.AnalyticsUtil;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.LazyImage.LazyImage;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class ReportErrorFragment extends RootFragment {

	private Button btSend;
	private EditText etComment;
	private boolean isUsingService;
	Progress progress;
	private TextView tvTitle;
	private ImageView ivBeer;
	/**
	 * Captured in onCreate and used later by the request callbacks and the message dialogs.
	 */
	private Context context;
	private HoBeer beer;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        this.convertView = inflater.inflate(R.layout.fragment_report_error, container, false);
        loadComponents(this.convertView);
        loadActions();
		return this.convertView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        showTab(false);
        context = getContext();
		progress = new Progress(context);
		isUsingService = false;
		beer = new HoBeer();
		// The arguments are required; they are read without a null check.
		Bundle bundle = getArguments();
		if (bundle.getParcelable("beer") != null) {
			beer = bundle.getParcelable("beer");
		} else {
			// With only an id, the other fields keep whatever new HoBeer() gives them, and those
			// fields feed the title and image.
			beer.objID = bundle.getLong("idBeer", 0);
		}
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView, so ivBeer and tvTitle are already bound.
		// R.drawable.ic_bottle is passed as the placeholder image.
		LazyImage.getInstance(context).DisplayImage(beer.urlImage, ivBeer, R.drawable.ic_bottle);
		tvTitle.setText(MyFunctions.getTextStyleSpan("Por favor, envie sua sugestão de correção para " + beer.name, beer.name));
		
	}

	@Override
	public void onResume() {
		super.onResume();
        showTab(false);
	}

    @Override
    public void onDetach(){
        super.onDetach();
        showTab(true);
    }

	private void loadComponents(View view) {
		btSend = (Button) view.findViewById(R.id.btSend);
		etComment = (EditText) view.findViewById(R.id.etComment);
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		ivBeer = (ImageView) view.findViewById(R.id.ivBeer);
	}

	private void loadActions() {
        btSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AnalyticsUtil.trackClick(ReportErrorFragment.this, "Send Report", beer.name);
				callSendReport();
			}
		});
	}

	public void callSendReport() {
		// The comment is not trimmed, so text made only of spaces passes this check.
		if (etComment.getText().toString().isEmpty()) {
			Api.getInstance().createSimpleMessage(context, "error", "Falta pouco!", "Por favor, preencha o campo com sua sugestão! =)");
		} else {
			if (NetworkUtils.isOnline(context)) {
				// When no user is signed in, nothing is sent and the login screen opens.
				if (Api.getInstance().user != null) {
					progress.show();
					Api.getInstance().reportError(context, beer.objID, etComment.getText().toString(), null, null, new ApiResponseHandler() {
						@Override
						public void onSuccess(JSONObject response) {
							// Any exception raised while showing the message or going back is
							// logged, and the progress dialog is still closed.
							try {
								if (progress.isShowing())
									progress.dismiss();

								Api.getInstance().createSimpleSuccessMessage(context, "Suas sugestões serão avaliadas pelo nosso moderador e incluídas no beHoppy assim que possível!");
								goBack();
								Api.getInstance().verifyMessages(context);
							} catch (Exception e) {
								Log.e("Report Error", "" + e.getMessage());
								if (progress.isShowing())
									progress.dismiss();
							}
						}

						@Override
						public void onError(int statusCode, ArrayList<String> reason) {
							if (progress.isShowing())
								progress.dismiss();

							// Only the first reason in the list is shown.
							Api.getInstance().createSimpleErrorMessage(context, reason.get(0));
						}
					});

				} else {
					goToLogin();
				}
			} else {
				if (progress.isShowing()) {
					progress.dismiss();
				}

				Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
			}
		}
	}

    @Override
    public String gaScreenName() {
        return "Report Error";
    }
}
