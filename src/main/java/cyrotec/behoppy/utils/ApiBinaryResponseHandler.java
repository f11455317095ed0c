/*
 * Turns a binary HTTP response into a Bitmap and passes it to the one-argument onSuccess. Every
 * failure reaches onError as status -1 with one generic retry-later message. Callers override
 * those two hooks.
 */
package cyrotec.behoppy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class ApiBinaryResponseHandler extends BinaryHttpResponseHandler {

    public ApiBinaryResponseHandler(){
        // The ".*" pattern lets any response content type through.
        super(new String[]{".*"});
    }

    public void onSuccess(Bitmap bitmap) {
    }

    public void onError(int statusCode, ArrayList<String> errs) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        this.onSuccess(BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length));
    }
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        ArrayList<String> listerr = new ArrayList<>();
        listerr.add("Problemas ao se comunicar com o serviço, tente novamente mais tarde!");
        onError(-1, listerr);
    }

}
