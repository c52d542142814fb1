/*
 * Collects a base URL and query parameters and renders them as a GET URL through toString; reset
 * clears both so one builder can be reused. Parameters sit in a HashMap, so a repeated name keeps
 * only its last value and the order of pairs is not fixed.
 */
package net.evledex.ultinavi.classes;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    private String baseUrl = null;
    private HashMap<String, String> params = new HashMap<String, String>();

    public UrlBuilder()
    {
        reset();
    }

    public void reset()
    {
        baseUrl = null;
        params.clear();
    }

    public void setBaseUrl(String base)
    {
        baseUrl = base;
    }

    public void addParam(String name, String value)
    {
        params.put(name, value);
    }

    //Builds url ready for GET (e.g. [url]?param1=xxxx&param2=yyyy...)
    public String toString()
    {
        StringBuilder url = new StringBuilder();
        url.append(baseUrl);

        int index = 0;
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            if (index == 0)
                url.append("?");
            else
                url.append("&");

            // Only the value is URL-encoded; the name is inserted as given.
            String param = String.format("%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue()));
            url.append(param);
            index++;
        }

        return url.toString();
    }

}
