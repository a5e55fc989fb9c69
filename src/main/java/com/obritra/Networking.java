/*
 * Runs one HTTP GET or POST on an AsyncTask worker thread and reports it to the native side under
 * requestId. doInBackground writes the POST body in 100-byte chunks, then reads the whole response
 * into memory, publishing progress as it goes. onProgressUpdate forwards each update and
 * onPostExecute forwards the finished body, both on the UI thread, through
 * OriginNativeActivity.requestEvent. Every setting comes from the constructor, so an instance
 * serves a single request and is executed with the URL as its only parameter.
 */
package com.obritra;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

class Networking extends AsyncTask<String, Integer, byte[]> {
    /**
     * Event types passed as the second argument of requestEvent; progress updates carry them as
     * their first element.
     */
    public static final int NETWORKING_ERROR = 0;
    public static final int NETWORKING_SUCCESS = 1;
    public static final int NETWORKING_SEND_PROGRESS = 2;
    public static final int NETWORKING_LOAD_PROGRESS = 3;

    public boolean doPost;
    public byte[] postBody;
    /**
     * Only the first postNumBytes bytes of postBody are written, and the same count is sent as
     * Content-Length, so postBody must hold at least that many.
     */
    public int postNumBytes;
    public int requestId;

    /**
     * headers holds keys and values alternately, e.g. {"Accept", "text/html"} with a count of 2;
     * the count must be even and at most headers.length, or headers[i+1] is out of bounds.
     */
    public int numHeadersKeysPlusValues;
    public String [] headers;
    public boolean hasFiles;


    public Networking(int _requestId, byte [] _postBody, int _numBytes,
        boolean _hasFiles, String [] _headers, 
        int _numHeadersKeysPlusValues, boolean _doPost) {

        requestId = _requestId;
        postBody = _postBody;
        postNumBytes = _numBytes;

        hasFiles = _hasFiles;
        headers = _headers;
        numHeadersKeysPlusValues = _numHeadersKeysPlusValues;

        doPost = _doPost;
    }

    /**
     * Packs an update as five Integers in the fixed order type, sent, total to send, received,
     * total to receive, which is the layout onProgressUpdate reads back.
     */
    private void sendProgress(int type, int NumSent, int TotalNumSent,
        int NumReceived, int TotalNumReceived) {
        publishProgress(type, NumSent, TotalNumSent, NumReceived, TotalNumReceived);
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        URL url = null;
        HttpURLConnection connection = null;

        try {
            // Only urls[0] is used; a malformed URL goes to the MalformedURLException handler.
            url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            // Only a POST has a body; output on a GET would turn it into a POST.
            connection.setDoOutput(doPost);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(true);
            if(doPost) {
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod("GET");
            }

            if(hasFiles == false) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else {
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=0xFMhTmLbOuNdArY");
            }
            connection.setRequestProperty("Content-Length", Integer.toString(postNumBytes));

            int i;
            // Custom headers are set after the defaults, so a header with the key Content-Type or
            // Content-Length replaces the value set above.
            for(i=0; i<numHeadersKeysPlusValues; i+=2) {
                connection.setRequestProperty(headers[i], headers[i+1]);
            }

            connection.setUseCaches(false);
            if(doPost) {
                // The body is streamed rather than buffered in full, and the number of bytes
                // written must equal postNumBytes.
                connection.setFixedLengthStreamingMode(postNumBytes);
            }


            //Send request
            int NumBytesToSend = postNumBytes;
            int NumBytesLeftToSend = NumBytesToSend;

            int idx = 0;
            if(doPost) {
                OutputStream output = connection.getOutputStream();
                OutputStream out = new BufferedOutputStream(output);
                // With 250 bytes it writes 100, 100, then 50 bytes at idx 0, 100 and 200, while
                // the remaining count goes 250, 150, 50, -50. Because idx only moves in steps of
                // 100 until the last chunk, a send update goes out before every chunk.
                while(idx < NumBytesToSend) {
                    if(idx % 100 == 0) {
                        sendProgress(NETWORKING_SEND_PROGRESS, idx, NumBytesToSend, 0, 0);
                    }

                    out.write(postBody, idx, Math.min(100, NumBytesLeftToSend));
                    idx += Math.min(100, NumBytesLeftToSend);
                    NumBytesLeftToSend -= 100;
                }
                out.flush();
                out.close();
            }
            // Also published for a GET, with postNumBytes as both values.
            sendProgress(NETWORKING_SEND_PROGRESS, NumBytesToSend, NumBytesToSend, 0, 0);


            //read response
            InputStream input = connection.getInputStream();
            InputStream in = new BufferedInputStream(input);
            // getContentLength gives -1 when the length is unknown; it is clamped to 0 so receive
            // totals are never negative, and the final update below reports the real count.
            int NumBytesToReceive = connection.getContentLength();
            if(NumBytesToReceive < 0) {
                NumBytesToReceive = 0;
            }
            ByteArrayOutputStream outByteStream = new ByteArrayOutputStream(50);
            sendProgress(NETWORKING_LOAD_PROGRESS, NumBytesToSend, NumBytesToSend, 0, NumBytesToReceive);

            idx = 0;
            int b;
            // Reads byte by byte from the buffered stream until end of stream and publishes every
            // 100 bytes; a 250-byte response gives updates at 100 and 200, then 250 of 250 below.
            while ((b = in.read()) != -1) {
                outByteStream.write(b);
                idx++;
                if(idx % 100 == 0) {
                    sendProgress(NETWORKING_LOAD_PROGRESS, NumBytesToSend, NumBytesToSend, idx, NumBytesToReceive);
                }
            }
            sendProgress(NETWORKING_LOAD_PROGRESS, NumBytesToSend, NumBytesToSend, idx, idx);
            input.close();
            connection.disconnect();


            // Only this path returns non-null, and this array is what onPostExecute receives.
            return outByteStream.toByteArray();
        } catch (MalformedURLException e) {
            Log.d("fmnetworking", "error: MalformedURLException: " + url);
            // On failure the error goes out as the last progress update, after those already
            // queued, and null is returned, so onPostExecute sends no success event for the same
            // request.
            sendProgress(NETWORKING_ERROR, 0, 0, 0, 0);
            e.printStackTrace();
        } catch (UnknownHostException e) {
            Log.d("fmnetworking", "error: UnknownHostException: " + url);
            sendProgress(NETWORKING_ERROR, 0, 0, 0, 0);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("fmnetworking", "error: IOException: " + url);
            sendProgress(NETWORKING_ERROR, 0, 0, 0, 0);
            e.printStackTrace();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    protected void onPostExecute(byte[] memFile) {
        // null means doInBackground failed and has already published NETWORKING_ERROR, so nothing
        // more is sent.
        if(memFile == null) {
            return;
        }
        // The whole response goes with the success event, with its length as both the received
        // count and the total.
        OriginNativeActivity.requestEvent(requestId, NETWORKING_SUCCESS, memFile, 0, 0, memFile.length, memFile.length);
    }

    protected void onProgressUpdate(Integer... progress) {
        if(progress == null) {
            return;
        }

        Log.e("networking", "networking progress: type: " + progress[0] + 
            " send: " + progress[1] + " of " + progress[2] + 
            " receive: " + progress[3] + " of " + progress[4]);

        OriginNativeActivity.requestEvent(requestId, progress[0], null, progress[1], progress[2], progress[3], progress[4]);
    }
}
