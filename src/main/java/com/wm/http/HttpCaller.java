/*
 * Runs one HTTP request off the UI thread and delivers a BaseVo to a listener on the UI thread.
 * Configure it through the constructors and setters, then call one of the execute overloads. Those
 * set the progress and error flags and then start the task. onPreExecute shows a progress dialog
 * or a ProgressBar. doInBackground checks the network, picks GET, POST or multipart POST in
 * HttpConnection, and parses the text into the requested type. Any exception is turned into a
 * BaseVo holding it. onPostExecute hides the progress UI, stamps the request code and error text,
 * and posts the result to the listener.
 */
package com.wm.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wm.superinstaller.R;
import com.wm.utility.Utility;

import java.lang.reflect.Type;
import java.util.List;

public class HttpCaller extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "HttpCaller";

    /**
     * Values accepted by mRequestMethod. Any other value sends no request and ends in the
     * "Response is NULL" failure.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int POST_MULTIPART = 3;
    private BaseVo pBaseVo;
    private String mRequestBody;
    private int pRequestCode;
    private ProgressDialog mProgressDialog;
    private Activity mActivity;
    private HttpResponseListener mHttpResponseListener;
    /**
     * A constructor always overwrites this default with its requestMethod argument.
     */
    private int mRequestMethod = POST;
    private String pDialogMessage = null;
    private Type pResponseType;
    private String mRequestUrl;
    private List<FileToUpload> pFileToUploads;
    /**
     * Only takes effect together with the dialog mode; see onPostExecute.
     */
    private boolean isErrorShow = true;

    private List<RequestHeader> mHeaderList;
    private ProgressBar pProgressBar;
    /**
     * A Boolean, unboxed in onPreExecute. Every execute overload sets it before the task starts.
     */
    private Boolean isProgressDialog;

    public HttpCaller(Activity context, @Request int requestMethod, String requestUrl,
                      HttpResponseListener httpResponseListener, int requestCode) {
        // Delegates with a null body, so POST sends no Content-Type or payload.
        this(context, requestMethod, requestUrl, null, httpResponseListener, requestCode);
    }

    public HttpCaller(Activity context, @Request int requestMethod, String requestUrl, String requestBody,
                      HttpResponseListener httpResponseListener, int requestCode) {
        // Delegates with no headers; setmHeaderList can add them before execute.
        this(context, requestMethod, requestUrl, null, requestBody, httpResponseListener, requestCode);
    }

    public HttpCaller(Activity context, @Request int requestMethod, String requestUrl, List<RequestHeader> headerList,
                      String requestBody,
                      HttpResponseListener httpResponseListener, int requestCode) {
        mActivity = context;
        this.mRequestBody = requestBody;
        this.mRequestUrl = requestUrl;
        mRequestMethod = requestMethod;
        mHttpResponseListener = httpResponseListener;
        pRequestCode = requestCode;
        this.mHeaderList = headerList;
    }

    public Type getpResponseType() {
        return pResponseType;
    }

    public void setResponseType(Type responseType) {
        this.pResponseType = responseType;
    }

    public void setpFileToUploads(List<FileToUpload> pFileToUploads) {
        this.pFileToUploads = pFileToUploads;
    }

    /**
     * Plain marker annotation with no members or retention. It documents the int method codes but
     * does not restrict them.
     */
    public @interface Request {
    }

    @Request
    public int getRequestMethod() {
        return mRequestMethod;
    }

    public void setRequestMethod(@Request int requestMethod) {
        this.mRequestMethod = requestMethod;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Falls back to the please_wait string when no message was passed to execute.
        if (pDialogMessage == null) {
            pDialogMessage = mActivity.getString(R.string.please_wait);
        }

        // A dialog wins over a ProgressBar. With isProgressDialog false and no bar, no progress UI
        // is shown.
        if (isProgressDialog) {
            mProgressDialog = ProgressDialog.show(mActivity, "", pDialogMessage);
            mProgressDialog.setCanceledOnTouchOutside(false);
        } else if (pProgressBar != null) {
            pProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            // Runs on the worker thread, so the body is rewritten before it is logged and sent.
            if (mRequestBody != null) {
                // org.json escapes every '/' as '\/'. Only that escape is undone before the body is
                // logged and sent, so the other escapes keep the JSON valid.
                mRequestBody = mRequestBody.replace("\\/", "/");
            }

            Logger.d(TAG, "URL> " + mRequestUrl);
            Logger.d(TAG, "BODY> " + mRequestBody);

            // Throwing here sends the failure through the catch below, so the listener still gets
            // a BaseVo, carrying this exception.
            if (!Utility.isNetworkAvailable(mActivity)) {
                throw new Exception("Network Not available");
            }

            String respStr = null;

            // The third branch also uses pFileToUploads, which must be set through
            // setpFileToUploads beforehand.
            if (mRequestMethod == GET) {
                respStr = HttpConnection.callGetService(mRequestUrl, mHeaderList);
            } else if (mRequestMethod == POST) {
                respStr = HttpConnection.callPostService(mRequestUrl, mHeaderList, mRequestBody);
            } else if (mRequestMethod == POST_MULTIPART) {
                respStr = HttpConnection.callPostFileService(mRequestUrl, mHeaderList, mRequestBody, pFileToUploads);
            }

            Logger.d(TAG, "RESP> " + (respStr == null ? ".....NULL" : respStr));

            // Treats both null and "" as a failure, so the parser never sees an empty body.
            if (TextUtils.isEmpty(respStr)) {
                throw new Exception("Response is NULL");
            }

            // pResponseType must be set before execute, because it picks the BaseVo subtype that
            // is built. The raw text is kept alongside the parsed fields.
            pBaseVo = Parser.parseResponse(respStr, pResponseType);
            pBaseVo.setResponseString(respStr);

        } catch (Exception e) {
            // Any earlier result is discarded; the new BaseVo holds only the exception, so its
            // status stays 0.
            Logger.printStackTrace(e);
            pBaseVo = new BaseVo();
            pBaseVo.setmException(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Both progress views are cleared before the cancellation check, so a cancelled task hides
        // them too.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (pProgressBar != null) {
            pProgressBar.setVisibility(View.GONE);
        }

        if (!isCancelled()) {

            if (pBaseVo == null) {
                pBaseVo = new BaseVo();
            }

            // Runs for every result, success or failure, so getErrorMessage is never null for the
            // listener.
            pBaseVo.setErrorMessage(mActivity);
            pBaseVo.setpRequestCode(pRequestCode);

            // A toast needs an exception, dialog mode and isErrorShow all at once. For example,
            // execute() sets dialog mode false, so failures are reported only to the listener.
            if (pBaseVo.pError != null) {
                if (isProgressDialog && isErrorShow) {
                    Toast.makeText(mActivity, pBaseVo.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            if (mHttpResponseListener != null) {
                // onPostExecute runs on the UI thread, so this Handler queues the callback there
                // after the current message. A listener exception is caught, logged and shown as a
                // toast instead of crashing.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHttpResponseListener.onResponse(pBaseVo);
                        } catch (Exception e) {
                            Logger.printStackTrace(e);
                            Toast.makeText(mActivity, R.string.something_not_right, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * A cancelled task never reaches onPostExecute on its own, so its progress UI is cleared
     * through it here.
     */
    @Override
    protected void onCancelled() {
        // isCancelled() is already true here, so onPostExecute only hides the dialog and bar, and
        // the listener gets nothing.
        onPostExecute(null);
    }

    /**
     * No dialog, and isErrorShow is true. Because the toast also needs dialog mode, errors reach
     * only the listener.
     */
    public HttpCaller execute() {
        return execute(false, pDialogMessage, true);
    }

    /**
     * The bar is shown in onPreExecute and hidden in onPostExecute, because dialog mode is false.
     */
    public HttpCaller execute(ProgressBar progressBar) {
        pProgressBar = progressBar;
        return execute(false, pDialogMessage, true);
    }

    public HttpCaller execute(boolean isProgressDialog) {
        return execute(isProgressDialog, pDialogMessage, true);
    }

    public HttpCaller execute(boolean isProgressDialog, boolean isErrorShow) {
        return execute(isProgressDialog, pDialogMessage, isErrorShow);
    }

    /**
     * Flags are stored before the task starts, because onPreExecute reads them. A null message
     * keeps any earlier or default text.
     */
    public HttpCaller execute(boolean isProgressDialog, String message, boolean isErrorShow) {
        this.isErrorShow = isErrorShow;
        this.isProgressDialog = isProgressDialog;

        if (message != null) {
            pDialogMessage = message;
        }

        // On newer platform versions the shared thread pool lets several callers run at once
        // instead of queuing on the default serial executor.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else
            super.execute();

        // Returns this task, so the caller can keep it, for example to cancel it.
        return this;
    }

    /**
     * Must be called before execute; doInBackground reads the list when the request is sent.
     */
    public void setmHeaderList(List<RequestHeader> headerList) {
        this.mHeaderList = headerList;
    }
}
