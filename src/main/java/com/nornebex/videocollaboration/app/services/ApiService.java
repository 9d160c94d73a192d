/*
 * Wraps the app's HTTP calls to a configurable server as a singleton, running each request on an
 * AsyncTask and handing the parsed result to an ApiCallback on the main thread. Every request URL
 * is the host returned by getHost, read from shared preferences or the in-memory default, followed
 * by the ApiCall mapping. setHost picks a host from the map given to setAvailableHosts and
 * persists it. get, post and postPhoto go through the shared RestTemplate, while
 * postFileFromStorage streams a file over a raw HttpURLConnection with progress and cancellation.
 * Each passes the JSON body through unMarshalApiResponse, and failures are delivered as a null
 * result rather than thrown.
 */
package com.nornebex.videocollaboration.app.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.nornebex.videocollaboration.app.R;
import com.nornebex.videocollaboration.app.beans.XcrResponse;
import com.nornebex.videocollaboration.app.enums.ApiCall;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

public class ApiService {

    /**
     * Created eagerly when the class loads, so every caller shares one RestTemplate, ObjectMapper
     * and host value.
     */
    private static ApiService instance = new ApiService();

    /**
     * Keyed by the host id as a decimal string; stays null until setAvailableHosts is called, and
     * setHost returns false until then.
     */
    private Map<String, String> availableHosts;

    public static ApiService getInstance() {
        return instance;
    }

    /**
     * Default used only until a host is stored in preferences; getHost overwrites this field with
     * the stored value on each call.
     */
    private String host = "https://www.host.example/";
    private final RestTemplate restTemplate;
    private final ObjectMapper mapper;

    private ApiService() {
        // The true flag keeps the default message converters; the String and Jackson converters
        // are appended after them.
        this.restTemplate = new RestTemplate(true);
        this.restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        this.restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
        this.mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields from the server do not make
        // deserialization of responseClass fail.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public void setAvailableHosts(Map<String, String> availableHosts) {
        this.availableHosts = availableHosts;
    }

    public <T extends Serializable> void get(final Context context, final ApiCall call, final Map<String, String> urlVars,
                                                final Class<T> responseClass, ApiCallback<XcrResponse<T>> callable) {
        // The callback runs on the main thread with the parsed response, or with null if building
        // the URL, the request or the parsing throws.
        new ApiAsyncTask<Serializable, Void, XcrResponse<T>>(callable) {
            @Override
            protected XcrResponse<T> doInBackground(Serializable... params) {
                try {
                    final String mapping = getHost(context) + call.getMapping();
                    // urlVars fill the {name} placeholders in the mapping through RestTemplate's
                    // URI template expansion.
                    ResponseEntity<JsonNode> response = restTemplate.getForEntity(mapping, JsonNode.class, urlVars);

                    return unMarshalApiResponse(response.getBody(), responseClass);
                }catch (Exception e) {
                }
                return null;
            }
        }.execute();
    }

    public <T extends Serializable> void post(final Context context, final ApiCall call, final Serializable data, final Map<String, String> urlVars,
                                                 final Class<T> responseClass, ApiCallback<XcrResponse<T>> callback) {
        new ApiAsyncTask<Serializable, Void, XcrResponse<T>>(callback) {
            @Override
            protected XcrResponse<T> doInBackground(Serializable... params) {
                try {
                    final String mapping = getHost(context) + call.getMapping();
                    // params[0] is the data passed to execute below, written by whichever
                    // registered converter accepts its type.
                    ResponseEntity<JsonNode> response = restTemplate.postForEntity(mapping, params[0], JsonNode.class, urlVars);
                    return unMarshalApiResponse(response.getBody(), responseClass);
                }catch (Exception e) {
                }
                return null;
            }
        }.execute(data);
    }

    /**
     * Like get and post, any failure is swallowed and the callback receives null on the main
     * thread.
     */
    public<T extends Serializable> void postPhoto(final Context context, final ApiCall call, final byte[] data,
                                                     final Map<String, String> urlVars, final Class<T> responseClass,
                                                     ApiCallback<XcrResponse<T>> callback) {
        new ApiAsyncTask<Serializable, Integer, XcrResponse<T>>(callback) {
            @Override
            protected XcrResponse<T> doInBackground(Serializable... params) {
                try {
                    ByteArrayResource resource = new ByteArrayResource(data) {
                        @Override
                        public String getFilename() throws IllegalStateException {
                            // ByteArrayResource has no filename of its own; supplying one lets the
                            // multipart part carry a filename, such as the current millisecond
                            // count followed by .jpg.
                            return System.currentTimeMillis() + ".jpg";
                        }
                    };

                    LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
                    map.add("file", resource);

                    HttpHeaders headers = new HttpHeaders();
                    // Declaring multipart form data makes RestTemplate write the map as a form
                    // with one part named file.
                    headers.setContentType(MediaType.MULTIPART_FORM_DATA);
                    HttpEntity<?> requestEntity = new HttpEntity<>(map, headers);

                    final String mapping = getHost(context) + call.getMapping();
                    ResponseEntity<JsonNode> response = restTemplate.postForEntity(mapping, requestEntity, JsonNode.class, urlVars);
                    return unMarshalApiResponse(response.getBody(), responseClass);
                } catch (Exception e) {
                }
                return null;
            }
        }.execute(data);
    }

    // Streams the file as a hand-built multipart body, reporting progress and honouring cancellation
    public<T extends Serializable> AsyncTask<String, Integer, XcrResponse<T>> postFileFromStorage(final Context context, final ApiCall call,
                                                  final String filePath, final Map<String, String> urlVars,
                                                  final Class<T> responseClass, ApiCallback<XcrResponse<T>> callback,
                                                  ApiCallback<Integer[]> progressCallback) {
        // The task is returned so the caller can cancel it; progressCallback receives the upload
        // percentage as a one-element Integer array.
        return new ApiAsyncTask<String, Integer, XcrResponse<T>>(callback, progressCallback) {
            @Override
            protected XcrResponse<T> doInBackground(String... params) {
                try {
                    String path = params[0];
                    // Takes the text after the last slash, so /storage/videos/clip.mp4 gives
                    // clip.mp4, and a path with no slash is used whole.
                    String fileName = path.split("/")[path.split("/").length - 1];

                    String mapping = getHost(context) + call.getMapping();
                    for(String key : urlVars.keySet()) {
                        // Done by hand because HttpURLConnection does no template expansion: with
                        // id mapped to 42, upload/{id} becomes upload/42.
                        mapping = mapping.replaceAll("\\{" + key + "\\}", urlVars.get(key));
                    }
                    // A leftover brace means a placeholder had no value; the exception reaches the
                    // outer catch, is logged, and the task returns null.
                    if(mapping.contains("{") || mapping.contains("}")) {
                        throw new RuntimeException("Need to replace all url vars for " + mapping);
                    }

                    // Checked before the file or connection is opened, so a task cancelled early
                    // does no I/O.
                    if(isCancelled()) {
                        cancel(false);
                        return null;
                    }

                    FileInputStream fileInputStream = null;
                    DataOutputStream outputStream = null;

                    String lineEnd = "\r\n";
                    String twoHyphens = "--";
                    String boundary =  "fileUploadBoundary";

                    int bytesRead, bytesAvailable;
                    byte[] buffer;

                    String conn_result = null;
                    int conn_status = 0;

                    try
                    {
                        fileInputStream = new FileInputStream( new File(path) );

                        HttpURLConnection conn = (HttpURLConnection) new URL(mapping).openConnection();

                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);

                        // Chunked streaming sends the body as it is written, so the file is never
                        // held in memory and no Content-Length has to be known in advance.
                        conn.setChunkedStreamingMode(1024);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                        outputStream = new DataOutputStream(conn.getOutputStream() );

                        // Part header: the opening boundary, the disposition naming field file and
                        // the file name, then a blank line before the raw bytes.
                        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileName +"\"" + lineEnd);
                        outputStream.writeBytes(lineEnd);

                        // Taken as the file's total size and used only as the divisor for
                        // percentages; an empty file never enters the loop, so it is never divided
                        // by.
                        bytesAvailable = fileInputStream.available();

                        buffer = new byte[1024];

                        long total = 0;
                        // Starts at -1 so progress is published after the first chunk and every 1000th after it
                        int count = -1;

                        // read returns -1 at end of file, ending the loop after the last partial
                        // chunk.
                        while ( (bytesRead = fileInputStream.read(buffer, 0, 1024)) > 0 ) {
                            // On cancellation the inner finally still closes both streams;
                            // AsyncTask then calls onCancelled instead of onPostExecute, so the
                            // result callback is not invoked.
                            if(isCancelled()) {
                                Log.d("fileUpload", "Action Cancelled at "
                                        + (int) ((100L * total) / bytesAvailable) + "%");
                                cancel(false);
                                return null;
                            }
                            total += bytesRead;
                            outputStream.write(buffer, 0, bytesRead);
                            count++;
                            // For a 3,000,000-byte file this publishes 0% after the first chunk,
                            // 34% after 1,001 chunks and 68% after 2,001, and never 100%.
                            if (count%1000 == 0) {
                                // total is a long, so 100 times the byte count cannot overflow for
                                // large files.
                                publishProgress((int) ((100L * total) / bytesAvailable));
                            }
                        }

                        // Closes the part and then the whole body with the boundary followed by
                        // two hyphens.
                        outputStream.writeBytes(lineEnd);
                        outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                        // Reading the status finishes the request; for an error status
                        // getInputStream then throws, the inner catch logs it, and conn_status
                        // keeps the code.
                        conn_status = conn.getResponseCode();
                        try (InputStream in = conn.getInputStream()) {
                            conn_result = IOUtils.toString(in);
                        } finally {
                            conn.disconnect();
                        }
                    }
                    catch (Exception exception)
                    {
                        // Errors are logged and swallowed here, so control still reaches the
                        // status check, where a status of 0 or an error code yields null.
                        Log.e("Send file Exception", exception.getMessage() + "");
                    }
                    finally {
                        if(fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (Exception e) {
                            }
                        }
                        if(outputStream != null) {
                            try {
                                outputStream.flush();
                                outputStream.close();
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Only status 200 is parsed; any other code, including 201, ends in a null
                    // result.
                    if(conn_status == HttpURLConnection.HTTP_OK) {
                        return unMarshalApiResponse(mapper.readTree(conn_result), responseClass);
                    }
                } catch (Exception e) {
                    Log.e("File Upload failure", "it did done died", e);
                }

                return null;
            }
        }.execute(filePath);
    }

    /**
     * Returns false, keeping the current host, when no host map is set or the id is not a key; ids
     * are looked up as their decimal string.
     */
    public Boolean setHost(int hostId, Context context) {
        Boolean success = false;
        if(availableHosts != null) {
            String newHost = availableHosts.get(hostId + "");
            if(newHost != null) {
                host = newHost;
                // Mappings are appended directly to the host, so a missing trailing slash would
                // join host and path into one segment.
                if(!host.endsWith("/")) {
                    host += "/";
                }

                SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("host", host);
                // commit writes synchronously, so the next getHost call, even from a background
                // task, reads the new host.
                edit.commit();

                success = true;
            }
        }
        return success;
    }

    public String getHost(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // A stored host always wins over the field; the field's current value is only the fallback
        // when nothing has been stored.
        host = prefs.getString("host", host);
        return host;
    }

    /**
     * A node with a data field is treated as an envelope, so
     * {"success":false,"message":"x","data":{}} keeps success false; any other object becomes the
     * data itself with success set to true.
     */
    private <T extends Serializable> XcrResponse<T> unMarshalApiResponse(JsonNode node, Class<T> responseClass) throws IOException {
        XcrResponse<T> response = new XcrResponse<>();
        if(node.get("data") != null) {
            // Missing success or message fields become null rather than a default.
            response.setSuccess(node.get("success") != null ? node.get("success").asBoolean() : null);
            response.setMessage(node.get("message") != null ? node.get("message").asText() : null);
            // An explicit "data":null is present as a JSON null node, so it reaches this branch
            // and deserializes to null data.
            response.setData(mapper.readValue(node.get("data").toString(), responseClass));
        } else {
            response.setSuccess(true);
            response.setMessage(null);
            response.setData(mapper.readValue(node.toString(), responseClass));
        }

        return response;
    }

    /**
     * Adapts AsyncTask to the callback style: doInBackground is left to each request, the result
     * goes to callable and progress values to the optional progressCall.
     */
    private abstract class ApiAsyncTask<T, P, K> extends AsyncTask<T, P, K> {

        private boolean cancelled = false;
        private final ApiCallback<K> callable;
        private final ApiCallback<P[]> progressCall;

        public ApiAsyncTask(ApiCallback<K> callable) {
            this.callable = callable;
            this.progressCall = null;
        }

        public ApiAsyncTask(ApiCallback<K> callable, ApiCallback<P[]> progressCall) {
            this.callable = callable;
            this.progressCall = progressCall;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(K result) {
            super.onPostExecute(result);
            // callable is called unconditionally, so every request method needs a non-null
            // callback even when it returns null.
            callable.call(result);
        }

        @Override
        protected void onProgressUpdate(P... values) {
            super.onProgressUpdate(values);
            // Only tasks built with a progress callback report progress; the one-argument
            // constructor leaves this null.
            if(progressCall != null) {
                progressCall.call(values);
            }
        }

        @Override
        protected abstract K doInBackground(T... params);
    }

    /**
     * Used both for results and for progress arrays, and always invoked on the main thread by
     * ApiAsyncTask.
     */
    public interface ApiCallback<T> {
        public void call(T data);
    }
}
