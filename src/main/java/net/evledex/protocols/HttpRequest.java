/*
 * Runs one HTTP GET or POST on an AsyncTask background thread and hands the result to a listener.
 * doInBackground builds the URL, or posts the form body through sendParams. It reads the whole
 * response with readIt and turns any exception into a failed HttpRequestResult instead of
 * throwing. onPostExecute then passes that result to delegate, so both delegate and methodPost
 * must be set before execute().
 */
package net.evledex.protocols;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest extends AsyncTask<HttpRequestParams, HttpRequestProgress, HttpRequestResult> {

    public HttpRequestResultListener delegate = null;
    /**
     * Chooses POST when true; otherwise the params are appended to the URL as a query string.
     */
    public Boolean methodPost = false;

    /**
     * Drains the stream in 4096-char chunks until read returns -1; a zero-length read writes
     * nothing but does not end the loop.
     */
    private String readIt(InputStream stream ) throws IOException, UnsupportedEncodingException {
        final char[] buffer = new char[4096];
        StringWriter out    = null;
        int read            = 0;

        InputStreamReader inputStream = new InputStreamReader(stream, "UTF8");
        out = new StringWriter();
        do {
            read = inputStream.read(buffer, 0, buffer.length);
            if (read>0) {
                out.write(buffer, 0, read);
            }
        }while (read>=0);

        return out.toString();
    }

    /**
     * Writes the query-encoded params as the request body; an IOException is rethrown unchecked so
     * the catch in doInBackground marks the request failed.
     */
    private void sendParams(HttpURLConnection connection, HttpRequestParams httpRequestParams) {

        OutputStream output = null;

        try {
            output = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(output, "UTF-8"));
            writer.write(httpRequestParams.getParamsQuery());
            writer.flush();
            // Closing the writer also closes output, so the close in finally only matters when
            // writing throws.
            writer.close();
        }
        catch (IOException e2) {
            // Se propaga para que la peticion termine como fallida
            throw new RuntimeException(e2);
        }
        finally {
            if(output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }

    }



    @Override
    protected HttpRequestResult doInBackground(HttpRequestParams... httpRequestParams) {
        HttpRequestResult httpRequestResult = new HttpRequestResult();
        HttpURLConnection connection = null;

        httpRequestResult.httpBody = null;

        InputStream input = null;

        try {

            // Only the first params object is used; any further arguments are ignored.
            String urlString = httpRequestParams[0].url;
            HttpRequestParams httpRequestParamsToSend = httpRequestParams[0];
            if (!methodPost && httpRequestParamsToSend.params.size() > 0)
                urlString += "?" + httpRequestParamsToSend.getParamsQuery();

            connection = (HttpURLConnection) (new URL(urlString)).openConnection();

            connection.setReadTimeout(60000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            if (methodPost) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Send the POST params
                sendParams(connection, httpRequestParamsToSend);
            }
            else {
                connection.setRequestMethod("GET");
            }

            connection.connect();

            int statusCode = connection.getResponseCode();
            httpRequestResult.statusCode = statusCode;

            // For error status codes getInputStream throws, so the catch below turns such
            // responses into failures with statusCode -1.
            input = connection.getInputStream();

            String httpString = readIt(input);
            httpRequestResult.httpBody = httpString;

            httpRequestResult.success = true;

        }
        catch (Exception e) {
            System.out.println(e.toString());
            httpRequestResult.success = false;
            httpRequestResult.statusCode = -1;
            httpRequestResult.httpBody = null;
            try {
                // Uses the server's status text when available; if connection is still null or has
                // no response, the original exception text is used instead.
                httpRequestResult.errorMessage = connection.getResponseMessage();
            } catch (Exception e2) {
                httpRequestResult.errorMessage = e.toString();
            }
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        return httpRequestResult;

    }

    @Override
    protected void onPostExecute(HttpRequestResult result) {
        super.onPostExecute(result);
        // Runs on the main thread; with no delegate set, the result is dropped.
        if (delegate != null)
            delegate.processHttpRequestResult(result);

    }

};
