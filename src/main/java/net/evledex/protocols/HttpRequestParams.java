package net.evledex.protocols;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Uses a list, so the fields go out in the order they were added.
 */
public class HttpRequestParams {
    public ArrayList<AbstractMap.SimpleEntry<String, String>> params;
    public String url;

    public HttpRequestParams(){
        params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
    }

    public void addParam(String k, String v){
        params.add(new AbstractMap.SimpleEntry<String, String>(k, v));
    }

    /**
     * The URL-encoded "k=v&k2=v2" text, used as the GET query or the POST form body.
     */
    public String getParamsQuery() {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (AbstractMap.SimpleEntry<String, String> pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }catch (UnsupportedEncodingException e){

            }
        }

        return result.toString();
    }
}
