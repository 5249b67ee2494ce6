// Stand-in for the platform's HTTP helper, through Apache httpclient 4.5: a GET whose body map is
// sent as query parameters, returning the response text.
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    private static final int TIMEOUT_MILLIS = 30000;

    private HttpClientUtils() {
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        HttpGet get;
        try {
            URIBuilder builder = new URIBuilder(url);
            if (body != null) {
                for (Map.Entry<String, Object> e : body.entrySet()) {
                    builder.addParameter(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            get = new HttpGet(builder.build());
        } catch (URISyntaxException e) {
            throw new IOException("bad url " + url, e);
        }
        if (headers != null) {
            headers.forEach(get::addHeader);
        }
        get.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
                .setSocketTimeout(TIMEOUT_MILLIS).build());
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            return response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
