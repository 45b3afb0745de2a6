// Stand-in for the ViaCEP postal-code web service (http://viacep.com.br/ws/<cep>/json/). The ViaCEP
// client library reaches it through the JVM's http.proxyHost/http.proxyPort settings; it answers
// from the "ceps" table of the seed file, and {"erro": true} for an unknown CEP, as the service does.
// It forwards nothing: any other host or path is refused, and it makes no outbound connection.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public class CepService extends StubServer {
    final JSONArray ceps;

    public CepService(String seedFile) throws Exception {
        ceps = new JSONObject(Files.readString(Path.of(seedFile))).getJSONArray("ceps");
    }

    @Override
    protected Object[] handle(String method, String host, String path, String query, byte[] body) throws Exception {
        if (!host.equals("viacep.com.br")) return new Object[] {403, "{\"erro\": \"host not served\"}"};
        if (!method.equals("GET") || !path.matches("/ws/\\d{8}/json/?")) return new Object[] {400, "{\"erro\": true}"};
        String cep = path.substring(4, 12);
        for (int i = 0; i < ceps.length(); i++)
            if (ceps.getJSONObject(i).getString("cep").replace("-", "").equals(cep)) return new Object[] {200, ceps.getJSONObject(i).toString(2)};
        return new Object[] {200, "{\"erro\": true}"};
    }
}
