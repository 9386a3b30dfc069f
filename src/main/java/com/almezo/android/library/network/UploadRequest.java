/*
 * Builds a multipart/form-data body by hand, with one part per readable file, and accepts the
 * reply only if it parses as a JSON object. The base constructor gets no headers, params or body,
 * so only this class's getBodyContentType and getBody shape what is sent. Each instance keeps one
 * boundary, so the content type and the body's delimiters match.
 */
package com.almezo.android.library.network;

import android.util.Log;

import com.almezo.android.library.base.BaseConfig;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传: sends the files named by fieldToFilePath (field name -> local path) as
 * multipart/form-data. The reply must be a JSON object; its text is delivered (T is String).
 */
public class UploadRequest<T> extends BaseRequest<T> {

    private static final String TAG = "UploadRequest";
    private static final String LINE_END = "\r\n";

    private final HashMap<String, String> mFiles;
    private final String mBoundary = "----FormBoundary" + System.currentTimeMillis();

    public UploadRequest(int method, String url, HashMap<String, String> fieldToFilePath, ResponseCallBack<T> callBack) {
        // The base constructor already calls the callback's onLoading here.
        super(method, url, null, null, null, callBack);
        mFiles = fieldToFilePath;
        // Replaces the base policy with the longer SO_TIMEOUT, still with zero retries.
        setRetryPolicy(new DefaultRetryPolicy(BaseConfig.SO_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (mFiles != null) {
                for (Map.Entry<String, String> entry : mFiles.entrySet()) {
                    // A null path is skipped silently, and a missing path or a directory is logged
                    // and skipped. With no usable files the body is only the closing delimiter.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    File file = new File(entry.getValue());
                    if (!file.isFile()) {
                        Log.w(TAG, "file not found: " + file);
                        continue;
                    }
                    // The type is guessed from the file name, for example "a.png" gives image/png;
                    // octet-stream is used when no type is known.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    StringBuilder head = new StringBuilder();
                    // Each part is "--boundary", a Content-Disposition line with field and file
                    // name, a Content-Type line, a blank line, the raw bytes, and then CRLF.
                    head.append("--").append(mBoundary).append(LINE_END);
                    head.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                            .append("\"; filename=\"").append(file.getName()).append('"').append(LINE_END);
                    head.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append(LINE_END);
                    head.append(LINE_END);
                    bos.write(head.toString().getBytes("utf-8"));
                    InputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                    } finally {
                        // Closed in finally so a failed read does not leave the stream open.
                        in.close();
                    }
                    bos.write(LINE_END.getBytes("utf-8"));
                }
            }
            // The final delimiter "--boundary--" ends the multipart body.
            bos.write(("--" + mBoundary + "--" + LINE_END).getBytes("utf-8"));
        } catch (IOException e) {
            // On failure the bytes written so far are still returned.
            Log.e(TAG, "build body failed", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsed = super.parseNetworkResponse(response);
        // The base parse always yields a String, so this cast holds.
        String text = (String) parsed.result;
        // A blank reply passes as success; other text must parse as a JSON object, so "[1]" or
        // plain text gives a ParseError.
        if (text != null && text.trim().length() > 0) {
            try {
                new JSONObject(text);
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }
        return parsed;
    }
}
