/*
 * Builds and sends the app's HTTP calls to the mail service on background AsyncTasks, and hands
 * each outcome to a callback on the main thread. Static helpers cover work without a session: the
 * connectivity check, one-time-password login and fetching a share image. An instance holds a
 * session token and an account type. Its request methods build the URL from getDomain(), rewrite
 * the path with changeServerEndpointForAccountType and, for GETs, uploads and downloads, append
 * the app version. Every call goes through the one lazily built OkHttpClient and reports failures
 * through logException; each first checks isOnline, failing fast with NoInternetException, except
 * the share image, which just gives up.
 */
package com.zalroria.boomerang.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalroria.boomerang.App;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.util.AccountType;
import com.zalroria.boomerang.util.NoInternetException;
import com.zalroria.boomerang.util.SilentErrorException;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.http.util.ByteArrayBuffer;

public class Network {
    /**
     * Sent as the Referer header on every session request, next to the sessionid cookie.
     */
    private static final String HTTP_REFERER = "Boomerang-Android";

    public static final String GMAIL_DOMAIN = "https://gmail.mailservice.example";
    public static final String EXCHANGE_DOMAIN = "https://exchange.mailservice.example";
    public static final String OUTLOOK_DOMAIN = "https://outlook.mailservice.example";
    
    public static final String CLIENT_SOURCE = "a";

    private static final String GMAIL_READ_RECEIPT = "https://receipts.example";

    private static final String EXCHANGE_READ_RECEIPT = "https://exchange.mailservice.example";
    private static final String OUTLOOK_READ_RECEIPT = "https://ol.receipts.example";

    /**
     * Share image names are appended directly to this root in getInboxZeroShareImage, so it must
     * keep its trailing slash.
     */
    public static final String INBOX_ZERO_ROOT = "https://s3.amazonaws.com/b4a-gifs/";

    /**
     * Global {@link OkHttpClient} for server requests.
     */
    private static OkHttpClient sharedHttpClient;

    /**
     * Sent as the sessionid cookie on every instance request; the static one-time-password login
     * sends none.
     */
    private final String oAuthToken;
    /**
     * Chooses both the host (getDomain, getReadReceiptDomain) and the path rewrite done by
     * changeServerEndpointForAccountType.
     */
    private final AccountType accountType;
    
    /**
     * Builds the client on first use and returns that same instance to every later caller, so all
     * requests share its connection pool and its 101-second connect, read and write timeouts.
     */
    public static OkHttpClient sharedHttpClient() {
        if (sharedHttpClient == null) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // Only request lines and status codes are logged, so session cookies and passwords stay out of the log
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            sharedHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(101, TimeUnit.SECONDS)
                    .readTimeout(101, TimeUnit.SECONDS)
                    .writeTimeout(101, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .build();
        }
        
        return sharedHttpClient;
    }

    public Network(String authToken, AccountType accountType) {
        this.oAuthToken = authToken;
        this.accountType = accountType;
    }
    
    private static String addVersionToUrl(String url) {
        if (!url.contains("?"))
            url += "?";
        if (url.contains("=")) {
            url += "&";
        }

        return url += "v=" + App.VERSION_CODE;
    }
    
    /**
     * A network that is still connecting counts as online; with no active network this returns
     * false, and the request methods then fail fast instead of starting a task.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    /**
     * Sends an exception to the tracker with its text normalised so repeated failures of one kind
     * group together: common SSL failures get fixed texts, and a FileNotFoundException, whose
     * message is the URL, is cut at the first '?'.
     */
    private static void logException(Exception e) {
        App.ITracker tracker = App.getTracker();
        String message = e.getMessage();
        if (e instanceof SSLException) {
            if (e instanceof SSLPeerUnverifiedException) {
                tracker.sendException("No peer certificate", false);
            } else if (message.contains("reset by peer")) {
                tracker.sendException("SSLException: reset by peer", false);
            } else if (message.contains("timed out")) {
                tracker.sendException("SSLException: connection timed out", false);
            } else {
                // ignore the last memory address, which is likely different each time
                message = message.replaceAll("0x[0-9a-f]{8}", "0x########");
                tracker.sendException(message, false);
            }
        } else if (e instanceof FileNotFoundException) {
            int end = message.indexOf("?");
            if (end < 0) end = message.length();
            tracker.sendException(message.substring(0, end), false);
        } else {
            App.getTracker().sendException(message, e, false);
        }
    }

    /**
     * Downloads one image from INBOX_ZERO_ROOT and hands it to image on the main thread; the
     * result is null if the URL is malformed, the download fails or the bytes do not decode. When
     * offline it returns without calling image at all.
     */
    public static void getInboxZeroShareImage(String imageName, final AsyncResult<Bitmap> image) {
        if (!isOnline()) {
            return;
        }
        // Plain execute runs this on AsyncTask's default executor, which from API 11 on runs tasks
        // one at a time, unlike the thread pool used by execute(task, ...).
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                String url = Network.INBOX_ZERO_ROOT + params[0];
                URL realUrl = null;
                try {
                    realUrl = new URL(url);
                } catch (MalformedURLException e) {
                    App.getTracker().sendException("Malformed URL - Share Image", e, false);
                }
                Bitmap bmp = null;
                if (realUrl != null) {
                    try {
                        URLConnection conn = realUrl.openConnection();
                        bmp = BitmapFactory.decodeStream(conn.getInputStream());
                    } catch (IOException ex) {
                        App.getTracker().sendException("Failed to download Share Image", ex, false);
                    }
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                image.onResult(result);
            }
        }.execute(imageName);
    }

    /**
     * Posts the email address and one-time password, with the version as form field v, to the
     * Gmail host without a session cookie. res gets either the body with a null error, or null
     * with the error: an SSLException is wrapped in SilentErrorException, while a non-200 status
     * or any other failure is passed on unchanged.
     */
    public static void loginWithOneTimePassword(final String password, final String emailAddress,
            final JsonResponse res) {
        if (!isOnline()) {
            res.onResponse(new NoInternetException(), "", "");
            return;
        }
        final String url = server(GMAIL_DOMAIN) + "/android2/loginwithonetimepassword";

        // Execute HTTP Post Request
        final PostData data = new PostData();
        AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
            Exception err;

            @Override
            protected String doInBackground(Object... par) {
                data.put("v", App.VERSION_CODE);
                data.put("emailAddress", emailAddress);
                data.put("password", password);
                Request request = new Request.Builder()
                        .url(url)
                        .post(data.build())
                        .build();

                try {
                    OkHttpClient client = Network.sharedHttpClient();
                    Response response = client.newCall(request).execute();
                    // Only 200 counts as success; any other status becomes an exception carrying
                    // code and reason phrase, caught below like a transport failure.
                    if (response.code() != 200) {
                        String error = response.code() + " -- " + response.message();
                        Log.e("B4A-Network", url + " had error: " + error);
                        throw new Exception("Server error: " + error);
                    }
                    return response.body().string();
                } catch (SSLException e) {
                    err = new SilentErrorException("SSLException: " + e.getMessage());
                    logException(e);
                } catch (Exception e) {
                    err = e;
                    logException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                res.onResponse(err, result, "");
            }
        };
        if (App.DEBUG)
            Log.d("B4A Network", "POST: " + url
                + "; data: " + data);
        task.execute(url, data);
    }
    
    /**
     * The system property "boomerang.server", when set, stands in for every domain, so the app
     * talks to that one server (the local stand-in for the mail service) instead.
     */
    public static String server(String domain) {
        return System.getProperty("boomerang.server", domain);
    }

    public AccountType getAccountType() {
        return accountType;
    }
    
    /**
     * Any account type other than EXCHANGE or OUTLOOK, including null, falls back to the Gmail
     * host; every choice still goes through server().
     */
    public String getDomain() {
        if (this.accountType == AccountType.EXCHANGE) {
            return server(EXCHANGE_DOMAIN);
        } else if (this.accountType == AccountType.OUTLOOK) {
            return server(OUTLOOK_DOMAIN);
        } else {
            return server(GMAIL_DOMAIN);
        }
    }
    
    /**
     * Same mapping as getDomain, applied to the read-receipt hosts.
     */
    public String getReadReceiptDomain() {
        if (this.accountType == AccountType.EXCHANGE) {
            return server(EXCHANGE_READ_RECEIPT);
        } else if (this.accountType == AccountType.OUTLOOK) {
            return server(OUTLOOK_READ_RECEIPT);
        } else {
            return server(GMAIL_READ_RECEIPT);
        }
    }
    
    /**
     * From API 11 on this runs the task on THREAD_POOL_EXECUTOR, so uploads, GETs and posts sent
     * through here can run in parallel. If the pool rejects the task, the rejection is reported
     * and the task never runs, so the caller's callback is never called.
     */
    @SuppressLint("NewApi")
    private void execute(AsyncTask<Object, ?, ?> task, Object... params) {
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        } catch (RejectedExecutionException e) {
            App.getTracker().sendException("Rejected task execution.", e, false);
        }
    }
    
    /**
     * Uploads attachmentFile as the multipart part "attachment", named by its absolute path, to
     * the account's host plus endPoint. res.onProgress gets bytes written and total length as the
     * body goes out, then res.onResponse gets the body with a null error, or null with the error.
     * Only SSLPeerUnverifiedException is wrapped in SilentErrorException; other SSL errors reach
     * res unchanged.
     */
    public void uploadRequest(File attachmentFile, final UploadAttachmentResponse res,final String endPoint) {
        if (!isOnline()) {
            res.onResponse(new NoInternetException(), "", "");
            return;
        }
        execute(new AsyncTask<Object, Long, String>() {
            Exception err;

            @Override
            protected String doInBackground(Object... params) {
                File file = (File)params[0];

                String url = getDomain() + endPoint;
                url = changeServerEndpointForAccountType(url);
                url = addVersionToUrl(url);

                MimeTypeMap.getSingleton();
                String ext = MimeTypeMap.getFileExtensionFromUrl(file.getPath());
                String filename = file.getAbsolutePath();

                RequestBody requestBody = RequestBody.create(MediaType.parse(ext), file);
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("attachment", filename, requestBody)
                        .build();

                // publishProgress hands the progress to onProgressUpdate on the main thread.
                RequestBodyWithProgress progressBody = new RequestBodyWithProgress(body, new RequestBodyWithProgress.Listener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength) {
                        publishProgress(bytesWritten, contentLength);
                    }
                });

                Request request = new Request.Builder()
                        .url(url)
                        .header("Cookie", "sessionid=" + oAuthToken)
                        .header("Referer", HTTP_REFERER)
                        .post(progressBody)
                        .build();

                try {
                    OkHttpClient client = sharedHttpClient();
                    Response response = client.newCall(request).execute();
                    if (response.code() != 200) {
                        String error = response.code() + " -- " + response.message();
                        Log.e("B4A-Network", url + " had error: " + error);
                        throw new Exception("Server error: " + error);
                    }

                    return response.body().string();
                } catch (SSLPeerUnverifiedException e) {
                    err = new SilentErrorException("SSLException: " + e.getMessage());
                    logException(e);
                } catch (Exception e) {
                    err = e;
                    logException(e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                super.onProgressUpdate(values);
                res.onProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(String result) {
                res.onResponse(err, result, "");
            }
        }, attachmentFile);
        if (App.DEBUG)
            Log.d("B4A Network", "upload: " + attachmentFile.getPath());
    }

    /**
     * Streams the response into outputFile. A JSON reply means the server sent an error instead of
     * the file, and the success flag is false; so does any status other than 200.
     */
    public void downloadRequest(final String endPoint, final File outputFile, final DownloadResponse res) {
        if (!isOnline()) {
            res.onComplete(new NoInternetException(), false);
            return;
        }
        // Started with plain execute, so from API 11 on downloads share AsyncTask's serial default
        // executor instead of the thread pool used by execute(task, ...).
        new AsyncTask<Object, Integer, Boolean>() {
            Exception err;

            @Override
            protected Boolean doInBackground(Object... par) {
                // par[0] is endPoint and par[1] is outputFile, in the order passed to execute
                // below.
                String url = getDomain() + par[0];
                url = changeServerEndpointForAccountType(url);
                File output = (File)par[1];

                String finalUrl = addVersionToUrl(url);

                Request request = new Request.Builder()
                        .url(finalUrl)
                        .header("Cookie", "sessionid=" + oAuthToken)
                        .header("Referer", HTTP_REFERER)
                        .build();

                Response response = null;

                try {
                    OkHttpClient client = sharedHttpClient();
                    response = client.newCall(request).execute();
                    InputStream is = response.body().byteStream();

                    // The content type is checked before the status, so a JSON body goes to the
                    // JsonResponse whatever its status: onError stores the parsed error, and even
                    // a successful JSON reply is stored as an error, since a file was expected.
                    if (response.body().contentType().equals(MediaType.parse("application/json"))) {
                        BufferedInputStream bis = new BufferedInputStream(is);
                        ByteArrayBuffer baf = new ByteArrayBuffer(50);
                        int current;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                        JsonResponse jsonRes = new JsonResponse() {
                            @Override
                            protected void onSuccess(JsonObject data) {
                                err = new Exception("Unexcepted success response: " + data.toString());
                            }

                            @Override
                            protected void onError(Exception e) {
                                err = e;
                            }
                        };
                        jsonRes.onResponse(null, baf, "");
                        return false;
                    }

                    // Any other reply that is not 200, such as an error page, is no file either.
                    if (response.code() != 200) {
                        throw new IOException(response.code() + " -- " + response.message());
                    }

                    // An existing file is not deleted; the FileOutputStream below truncates it, so
                    // the download replaces its contents. If a missing file cannot be created, the
                    // failure is reported and the task ends with err set.
                    if (!output.exists()) {
                        try {
                            output.createNewFile();
                        } catch (IOException e) {
                            err = e;
                            App.getTracker().sendException(e.getMessage(), e, false);
                            return false;
                        }
                    }

                    OutputStream fos = new FileOutputStream(output);

                    // The length is -1 when the server sends none. Progress is reported before
                    // each chunk is written. For example, a 3000-byte body gives 0/3000, then
                    // 1024/3000, 2048/3000 and 3000/3000 if reads fill the 1024-byte buffer. As
                    // with uploads, res.onProgress gets them on the main thread.
                    int fileLength = (int) response.body().contentLength();
                    byte[] data = new byte[1024];
                    int total = 0;
                    int count;
                    publishProgress(0, fileLength);
                    while ((count = is.read(data)) != -1) {
                        total += count;
                        publishProgress(total, fileLength);
                        fos.write(data, 0, count);
                    }

                    fos.flush();
                    fos.close();
                    is.close();

                    return true;
                } catch (IOException e) {
                    // Whenever a response arrived, its status replaces the exception text, so a
                    // read or write failure after a 200 reply is reported as 200 plus the server's
                    // reason phrase; only failures before any response keep the exception message.
                    String error = e.getMessage();
                    if (response != null) {
                        error = response.code() + " -- "
                                + response.message();
                    }
                    Log.e("B4A-Network", finalUrl + " had error: " + error);
                    err = new Exception("Server error: " + error);
                    logException(e);
                } catch (Exception e) {
                    err = e;
                    logException(e);
                }
                return false;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                res.onProgress(values[0], values[1]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                res.onComplete(err, success);
            }
        }.execute(endPoint, outputFile);
        if (App.DEBUG)
            Log.d("B4A Network", "download: " + endPoint);
    }

    /**
     * GETs the account's host plus extra, with the path rewritten and the version appended, and
     * hands res the whole body as a ByteArrayBuffer with a null error. The status code is not
     * checked, so an error body reaches res like any other; only transport failures give a null
     * buffer and an error. The session token goes to res as the third argument.
     */
    public void sendRequest(final String extra, final JsonResponse res) {
        if (!isOnline()) {
            res.onResponse(new NoInternetException(), "", "");
            return;
        }
        execute(new AsyncTask<Object, Void, ByteArrayBuffer>() {
            Exception err;
            // Captured when the task is created and passed to res.onResponse with the result.
            final String authToken = oAuthToken;

            @Override
            protected ByteArrayBuffer doInBackground(Object... par) {
                String url = getDomain() + par[0];
                url = changeServerEndpointForAccountType(url);

                String finalUrl = addVersionToUrl(url);

                Request request = new Request.Builder()
                        .url(finalUrl)
                        .header("Cookie", "sessionid=" + oAuthToken)
                        .header("Referer", HTTP_REFERER)
                        .build();

                Response response = null;
                
                try {
                    OkHttpClient client = sharedHttpClient();
                    response = client.newCall(request).execute();
                    InputStream is = response.body().byteStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // The buffer starts at 50 bytes and grows as bytes are appended one at a time
                    // from the BufferedInputStream.
                    ByteArrayBuffer baf = new ByteArrayBuffer(50);
                    int current;
                    while ((current = bis.read()) != -1) {
                        baf.append((byte) current);
                    }
                    is.close();
                    return baf;
                } catch (IOException e) {
                    String error = e.getMessage();
                    if (response != null) {
                        error = response.code() + " -- "
                                + response.message();
                    }
                    Log.e("B4A-Network", finalUrl + " had error: " + error);
                    err = new Exception("Server error: " + error);
                    logException(e);
                } catch (Exception e) {
                    err = e;
                    logException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ByteArrayBuffer result) {
                res.onResponse(err, result, authToken);
            }
        }, extra);
        if (App.DEBUG)
            Log.d("B4A Network", "GET: " + extra);
    }

    /**
     * Posts data to the account's host plus extra with the session cookie. Here the version goes
     * into the form as field v and not into the URL. res gets the body with a null error, or null
     * with the error; an SSLException is wrapped in SilentErrorException and a non-200 status
     * becomes an exception.
     */
    public void sendPost(final String extra, final PostData data, final JsonResponse res) {
        if (!isOnline()) {
            res.onResponse(new NoInternetException(), "", "");
            return;
        }
        final String authToken = oAuthToken;
        AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
            Exception err;

            @Override
            protected String doInBackground(Object... par) {
                String path = getDomain() + par[0];
                String url = changeServerEndpointForAccountType(path);
                PostData data = ((PostData)par[1]);
                // This changes the caller's PostData, since par[1] is that same object, so reusing
                // one PostData for several posts adds one more v part each time.
                data.put("v", App.VERSION_CODE);
                Request request = new Request.Builder()
                        .url(url)
                        .post(data.build())
                        .header("Cookie", "sessionid=" + oAuthToken)
                        .header("Referer", HTTP_REFERER)
                        .build();

                try {
                    OkHttpClient client = sharedHttpClient();
                    Response response = client.newCall(request).execute();
                    if (response.code() != 200) {
                        String error = response.code() + " -- " + response.message();
                        Log.e("B4A-Network", url + " had error: " + error);
                        throw new Exception("Server error: " + error);
                    }
                    return response.body().string();
                } catch (SSLException e) {
                    err = new SilentErrorException("SSLException: " + e.getMessage());
                    logException(e);
                } catch (Exception e) {
                    err = e;
                    logException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                res.onResponse(err, result, authToken);
            }
        };
        if (App.DEBUG)
            Log.d("B4A Network", "POST: " + extra
                + "; data: " + data);
        // extra and data become par[0] and par[1] in doInBackground.
        execute(task, extra, data);
    }
    
    private String changeServerEndpointForAccountType(String originalEndpoint) {
        if (accountType.equals(AccountType.GMAIL)) {
            return originalEndpoint.replaceFirst("/android/", "/android2/");
        } else if (accountType.equals(AccountType.OUTLOOK)) {
            return originalEndpoint.replaceFirst("/android/", "/client/");
        }
        
        return originalEndpoint;
    }
}
