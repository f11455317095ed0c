/*
 * Fetches a help text from the server once the fragment's activity is created and shows it,
 * rendered from HTML, in a single text view. The tab bar is hidden while the fragment is resumed
 * and shown again when it detaches. callInitialServices uses isUsingService to refuse overlapping
 * requests and shows a progress indicator during the call. On an API error or when there is no
 * network, it shows an error message and then a dialog that offers a retry or leaving.
 */
package cyrotec.behoppy.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import cyrotec.behoppy.R;
import cyrotec.behoppy.utils.Api;
import cyrotec.behoppy.utils.ApiResponseHandler;
import cyrotec.behoppy.utils.MyFunctions;
import cyrotec.behoppy.utils.NetworkUtils;
import cyrotec.behoppy.utils.Progress;
import cyrotec.behoppy.utils.RootFragment;

public class GanharPontosFragment extends RootFragment {
	
	private Context context;
	private TextView tvDescricao;
	/**
	 * Created in onCreate with the fragment's context; every path out of callInitialServices
	 * dismisses it if it is still showing.
	 */
	Progress progress;
	/**
	 * True while a help request is outstanding, so callInitialServices ignores calls made during
	 * that time. Every success, exception, error and offline path resets it to false, which lets
	 * the retry dialog start a new request.
	 */
	Boolean isUsingService;

	public GanharPontosFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		convertView = inflater.inflate(R.layout.fragment_ganhar_pontos, container, false);
		// tvDescricao is looked up here, and onActivityCreated runs later, so the view exists
		// before any response tries to write into it.
		loadComponents(convertView);
		loadActions();
		
	    return convertView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured before onActivityCreated runs callInitialServices, which needs it for the
		// network check, the API call, the progress indicator and the dialogs.
		context = getContext();
		progress = new Progress(context);
		isUsingService = false;
	}
	
	@Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the load after onCreate and onCreateView, so context, progress and tvDescricao
        // are all set when the request and its callbacks run.
        callInitialServices();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Hides the tab bar whenever this screen comes to the front; onDetach restores it.
		showTab(false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		showTab(true);
	}

	private void loadComponents(View convertView) {
		
		tvDescricao = (TextView) convertView.findViewById(R.id.tvDescricao);

	}
	
	private void loadActions() {
		
	}

	/**
	 * Call retry when server not available for user
	 */
	private void callRetry(){		
			
		// The dialog is not cancelable, so the user must pick one of its two buttons. "Tentar
		// Novamente" calls callInitialServices again, which works because each failure path clears
		// isUsingService before this dialog is shown. "Sair" leaves the screen through goBack.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    // Set the dialog title
	    builder.setTitle("Atenção!")
	    .setMessage("Precisamos de internet para obtermos este conteúdo!")
		.setCancelable(false)
	    .setPositiveButton("Tentar Novamente", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						callInitialServices();
					}
				})
	    .setNegativeButton("Sair", new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int id) {
		    	
		        dialog.cancel();
				goBack();
		           
		    }
		})
	    .show();
		
	}
	
	/**
	 * Initial services to load this fragment
	 */
	public void callInitialServices(){
		
		// A second call made while a request is in flight does nothing.
		if (!isUsingService){
			// Verifica se esta conectado a internet 
			if (NetworkUtils.isOnline(context)) { 
				
				isUsingService = true;
				
				progress.show();
                
                Api.getInstance().help(context, new ApiResponseHandler(){

                    @Override
                    public void onSuccess(JSONObject j) {
                        try {
                            Spanned pt;
                            // From Android N the two-argument Html.fromHtml with
                            // FROM_HTML_MODE_LEGACY is used, and the one-argument form on older
                            // releases. If "message" is absent, the default "" is parsed and the
                            // text view is left empty.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                pt = Html.fromHtml(MyFunctions.parseStringJsonObject(j, "message", ""),Html.FROM_HTML_MODE_LEGACY);
                            }else{
                                pt = Html.fromHtml(MyFunctions.parseStringJsonObject(j, "message", ""));
                            }
                            tvDescricao.setText(pt);

                            if (progress.isShowing())
                                progress.dismiss();

                            isUsingService = false;

                            // Runs only after the text has been shown successfully, not on the
                            // exception or error paths.
                            Api.getInstance().verifyMessages(context);
                        } catch (Exception ex) {
                            if (progress.isShowing())
                                progress.dismiss();

                            isUsingService = false;

                            // A failure while parsing or showing the text is only logged. No retry
                            // dialog appears, so the screen stays without text.
                            Log.e("Search", ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(int errno, ArrayList<String> errmsg) {

                        if (progress.isShowing())
                            progress.dismiss();

                        isUsingService = false;

                        // Only the first server message is shown, followed by the retry dialog.
                        Api.getInstance().createSimpleErrorMessage(context, errmsg.get(0));

                        callRetry();
                    }
                });
				
			}else{
				
				// The progress indicator is not shown on the offline path, so the isShowing check
				// only dismisses one left over from an earlier call.
				if (progress.isShowing())
					progress.dismiss();
				
				isUsingService = false;
				
				Api.getInstance().createSimpleErrorMessage(context, "Por favor, conecte-se na internet!");
				
				callRetry();
			}
		}
	}

	@Override
	public String gaScreenName() {
		return "Como Ganhar Pontos";
	}
}
