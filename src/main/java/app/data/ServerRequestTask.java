/*
 * Runs one HTTP call to the server's /api/comandas endpoint on a background thread and hands the
 * parsed reply to a Callback. A constructor fixes the base URL, taken from the session, a stored
 * preference or a given address and normalised by applyStoredPort and buildUrl. doInBackground
 * picks a GET or POST path from the operation string. Both paths may swap the base for one found
 * by resolveRedirect, save the chosen base in PrintSession, append a key from buildAuthKey and
 * pass the body to parseResponse, whose result type depends on the first request parameter's
 * value. Failures inside the request paths are logged and yield null, which reaches the listener's
 * onData.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncTask whose inputs are RequestParam varargs; the first param must carry the service name,
 * since both the key decision and parseResponse read params[0].
 */
public class ServerRequestTask extends AsyncTask<RequestParam, Void, Object> {
    /**
     * Gets onData after completion and onDone on cancel; it is called without a null check, so a
     * listener must be supplied.
     */
    private Callback listener = null;
    private Context context;
    /**
     * Base URL built once in the constructor; resolveRedirect may replace it per request, but this
     * field itself stays fixed.
     */
    private final String serverUrl;
    /**
     * "TRANSCEIVE" sends a GET and "SEND" a POST; any other value makes doInBackground return
     * null.
     */
    private final String operation;
    /**
     * Connect timeout in milliseconds; the read timeout is always DEFAULT_TIMEOUT.
     */
    private int timeout;
    /**
     * Base actually used by the last request, either serverUrl or the redirect target; it is
     * written on the background thread, so read it from the callback or later.
     */
    private String resolvedServer;

    /**
     * Prefers the server already held by PrintSession; only when that is null or empty does it
     * fall back to the stored server preference, passed through applyStoredPort and then buildUrl.
     */
    public ServerRequestTask(Context context, String operation, Callback cb){
        this.context = context;
        listener = cb;
        String savedServer = PrintSession.getInstance(context).getServerUrl();
        if (savedServer != null && !savedServer.isEmpty()) {
            this.serverUrl = savedServer;
        } else {
            this.serverUrl = buildUrl(applyStoredPort(context.getSharedPreferences("prefs", 0)
                    .getString("pt.torvelio.comandas.PREFERENCE_SERVER", "")));
        }
        this.operation = operation;

        this.timeout = DEFAULT_TIMEOUT;
    }

    /**
     * The explicit address still goes through applyStoredPort, which on its first run can replace
     * it with the stored server plus port.
     */
    public ServerRequestTask(Context context, String address, String operation, int timeout, Callback cb){
        this.context = context;
        listener = cb;
        this.serverUrl = buildUrl(applyStoredPort(address));
        this.operation = operation;
        this.resolvedServer = "";

        this.timeout = timeout;
    }

    /**
     * Same as the previous constructor, with DEFAULT_TIMEOUT as the connect timeout.
     */
    public ServerRequestTask(Context context, String address, String operation, Callback cb){
        this.context = context;
        listener = cb;
        this.serverUrl = buildUrl(applyStoredPort(address));
        this.operation = operation;
        this.resolvedServer = "";

        this.timeout = DEFAULT_TIMEOUT;
    }

    public String getResolvedServer() {
        return resolvedServer;
    }

    /**
     * Cancellation reports onDone instead of onData, so the listener gets no result object.
     */
    @Override
    protected void onCancelled(){
        listener.onDone();
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onData(result);
    }

    /**
     * Milliseconds; the default connect timeout, every read timeout and the read timeout of the
     * redirect page fetch.
     */
    public final static Integer DEFAULT_TIMEOUT = 5000;

    @Override
    protected Object doInBackground(RequestParam... params) {
        // Without network no request is tried and the listener receives null.
        if (ReceiptUtils.isNetworkAvailable(context)) {
            switch (operation) {
                case "TRANSCEIVE":
                    return getRequest(params);
                case "SEND":
                    return postRequest(params);
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Builds base/api/comandas/op?name=value&...&key=K, reads the whole body and parses it by
     * service. Example: params op=products then group=3 give
     * base/api/comandas/products?group=3&key=K. The op param has to come before the query params
     * so its path segment lands ahead of the '?'.
     */
    private Object getRequest(RequestParam... params){
        Object result = null;
        String server = this.serverUrl;

        try {
            String urlString = server+"/api/comandas";
            this.resolvedServer = server;
            // Only DNS-service addresses are resolved; any other server gets an empty string back
            // and is used as is.
            String redirect = resolveRedirect(server);
            if(!redirect.isEmpty()){
                urlString = redirect+"/api/comandas";
                this.resolvedServer = redirect;
            }

            for(RequestParam param : params){
                String paramPath = param.getName();

                if(!paramPath.equals("op")){
                    // URLEncoder turns spaces into '+', which is then replaced by %20 so the
                    // server sees a space; "table 4" becomes table%204.
                    String paramValue = URLEncoder.encode(param.getValue(), "UTF-8").replace("+","%20");
                    urlString += (urlString.contains("?"))?"&":"?";
                    urlString += paramPath+"="+paramValue;
                } else {
                    // The op value becomes a path segment with only spaces escaped; other
                    // characters pass through unencoded.
                    urlString +="/"+param.getValue().replace(" ","%20");
                }
            }

            // connect and login get no separator and no key; every other service gets '?' or '&'
            // as needed followed by key=K. Example: .../tables gets ?key=K, while
            // .../products?group=3 gets &key=K.
            urlString += (params[0].getValue().equals("connect") || params[0].getValue().equals("login")) ? "" : (!urlString.contains("?")) ? "?" : "&";
            urlString += (params[0].getValue().equals("connect") || params[0].getValue().equals("login")) ? "" : "key="+this.buildAuthKey();

            // The chosen base is saved before the request is sent, so it is stored even if the
            // call then fails, and the first constructor reuses it next time.
            PrintSession.getInstance(context).setServerUrl(this.resolvedServer);

            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("Accept","application/json");
            connection.setRequestProperty("accept-charset", "UTF-8");
            connection.setRequestProperty("content-type","application/x-www-form-urlencoded; charset=utf-8");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(DEFAULT_TIMEOUT);
            connection.setRequestMethod("GET");
            // getResponseCode opens the connection and sends the GET; an I/O error or timeout
            // jumps to the catch and the result stays null.
            int responseCode = connection.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader in = null;
                StringBuffer sb;

                try {

                    in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line = "";
                    sb = new StringBuffer();

                    // readLine drops line breaks, so a multi-line body is joined into one string;
                    // JSON parsing is unaffected.
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    in.close();
                }
                // The service name is params[0]'s value, e.g. "tables", which selects the parser.
                result = parseResponse(String.valueOf(params[0].getValue()), sb.toString());
            }

            // The throw only routes non-200 replies and unknown or unparsable services into the
            // catch so they are logged; the method still returns null.
            if(result == null)
                throw new Exception();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends base/api/comandas/op?key=K as a POST with the data param's value as the body; params
     * other than op and data are ignored. Unlike the GET path, the key is appended for every
     * service.
     */
    private Object postRequest(RequestParam... params){
        Object result = null;
        String urlString = "";
        String server = this.serverUrl;

        try {
            urlString = server+"/api/comandas";
            this.resolvedServer = server;
            String redirect = resolveRedirect(server);
            if(!redirect.isEmpty()){
                urlString = redirect+"/api/comandas";
                this.resolvedServer = redirect;
            }

            String output = "";

            for(RequestParam param : params){
                String paramPath = param.getName();

                // Only spaces in the body are escaped to %20; if several data params are given,
                // the last one wins.
                if(paramPath.equals("data")){
                    output = param.getValue()
                            .replace(" ","%20");
                } else if(paramPath.equals("op")){
                    urlString +="/"+param.getValue().replace(" ","%20");
                }
            }

            urlString += (urlString.contains("?")) ? "&" : "?";
            urlString += "key="+this.buildAuthKey();

            PrintSession.getInstance(context).setServerUrl(this.resolvedServer);

            URL url = new URL(urlString);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            httpConn.setRequestMethod("POST");
            httpConn.setConnectTimeout(timeout);
            httpConn.setReadTimeout(DEFAULT_TIMEOUT);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            httpConn.setUseCaches (false);

            // Opening the output stream connects implicitly, so the request goes out with this
            // body and the later connect() call has no further effect.
            OutputStream outputStream = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(output);
            writer.flush();
            writer.close();
            outputStream.close();
            httpConn.connect();

            int responseCode = httpConn.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = null;
                StringBuffer sb;

                try {
                    in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),"UTF-8"));
                    String line = "";
                    sb = new StringBuffer();

                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    in.close();
                }
                // The parser is chosen from the first param's value, so the op param must come
                // before data here too.
                result = parseResponse(String.valueOf(params[0].getValue()), sb.toString());
            }

            if(result == null)
                throw new Exception();
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The return type depends on service: ContentValues for login, getproprietaryversion, connect
     * and productdetails, lists or result holders for the data services, an Integer code for
     * status-only services, and null for an unknown service or malformed JSON.
     */
    private Object parseResponse(String service, String response){
        try{
            JSONObject json = null;

            // Handles a body that is a JSON string wrapping the object: the outer quotes are
            // removed and \" is unescaped, so "{\"result\":1}" in quotes becomes {"result":1}.
            // Other escapes such as \\ stay as they are.
            if(response.startsWith("\"") && response.endsWith("\"")){
                response = response.substring(1,response.length() - 1);
                response = response.replace("\\\"","\"");
            }

            switch(service){
                case "login":
                    json = new JSONObject(response);
                    return buildEnterpriseValues(json);
                case "getproprietaryversion":
                    json = new JSONObject(response);
                    return buildPartnerValues(json);

                case "connect":
                    json = new JSONObject(response);
                    return buildSettingsValues(json);

                // Both products and group replies share the product and group layout and yield a
                // SettingsState.
                case "products":
                case "group":

                    json = new JSONObject(response);
                    return parseProducts(json);

                case "tables":
                    json = new JSONObject(response);
                    return parseTables(json);

                case "orders":
                    json = new JSONObject(response);
                    return parseOrders(json);

                case "ordersgroup":
                    json = new JSONObject(response);
                    return parseOrderGroups(json);

                case "paymentoptions":
                    json = new JSONObject(response);
                    return parsePaymentOptions(json);

                case "sellers":
                    json = new JSONObject(response);
                    return parseSellers(json);

                case "addorder":
                    json = new JSONObject(response);
                    return parseNewOrder(json);

                case "addtable":
                    json = new JSONObject(response);
                    return parseTableResult(json);

                case "setclient":
                    json = new JSONObject(response);
                    return parseResult(json);

                case "paymentclose":
                    json = new JSONObject(response);
                    return parsePayments(json);

                // These services only report a status code; a missing result key gives 0 through
                // parseResult.
                case "tablesdelete":
                case "newclient":
                case "setorderseller":
                case "close":
                case "print":
                case "callorder":
                case "observation":
                case "deleteproduct":
                case "setordername":
                    json = new JSONObject(response);
                    return parseResult(json);

                // addproduct returns the ints in the result array.
                case "addproduct":
                    json = new JSONObject(response);
                    return parseIntList(json);

                case "productdetails":
                    json = new JSONObject(response);
                    return buildProductDetailsValues(json);

                default:
                    return null;
            }
        }catch(JSONException jse){
            jse.printStackTrace();
            return null;
        }
    }

    /**
     * A missing or non-array tables key gives an empty list, not null; each entry's image is
     * Base64-decoded.
     */
    private ArrayList<Product> parseTables(JSONObject response) {
        ArrayList<Product> tables;
        JSONArray tablesJson;

        tablesJson = response.optJSONArray("tables");
        tables = new ArrayList<>();

        if (tablesJson != null) {
            for (int i = 0; i < tablesJson.length(); i++) {
                JSONObject tableJson = tablesJson.optJSONObject(i);
                String imgBase64 = getStringOrEmpty(tableJson, "szImage");

                Product table = new Product(
                        tableJson.optInt("IdPosTable"),
                        getStringOrEmpty(tableJson, "Code"),
                        getStringOrEmpty(tableJson, "Description"),
                        imgBase64 != null ? Base64.decode(imgBase64, Base64.DEFAULT) : null,
                        tableJson.optInt("TableStatus"));
                tables.add(table);
            }
        }

        return tables;
    }

    /**
     * Missing keys and JSON null both give an empty string, so callers can use the value without
     * null checks.
     */
    private String getStringOrEmpty(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    private String applyStoredPort(String address) {
        SharedPreferences prefs = this.context.getSharedPreferences("prefs", 0);
        boolean firstRun = prefs.getBoolean("pt.torvelio.comandas.PREFERENCE_NEWCON", false);

        if(!firstRun){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pt.torvelio.comandas.PREFERENCE_NEWCON",true);

            String url = prefs.getString("pt.torvelio.comandas.PREFERENCE_SERVER","");
            int intPort = prefs.getInt("pt.torvelio.comandas.PREFERENCE_PORT",0);
            if(intPort > 0 && intPort != 80){
                try {
                    if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                        url = String.format("%s://%s", new URI(url).getScheme(), hostWithPort(url, intPort));
                    } else {
                        String baseUrl = String.format("http://%s", url);
                        url = String.format("http://%s", hostWithPort(baseUrl, intPort));
                    }
                    editor.putString("pt.torvelio.comandas.PREFERENCE_SERVER", url);
                    editor.apply();
                    address = url;
                } catch (Exception e){
                    e.printStackTrace();
                    editor.apply();
                }
            }
            else {
                editor.apply();
            }
        }
        return address;
    }

    // Host and port of the URL; the stored port stands in when the URL names none
    private static String hostWithPort(String url, int storedPort) throws URISyntaxException {
        URI uri = new URI(url);
        // A URL without a parsable host gives null here, and the resulting exception is caught in
        // applyStoredPort's handler.
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : storedPort;
        if (host.startsWith("www.")) {
            return host.substring(4) + ((port > 0) ? ":" + port : "");
        }
        return host + ((port > 0) ? ":" + port : "");
    }

    /**
     * Non-numeric elements become 0 through optInt; a missing result array gives an empty list.
     */
    private ArrayList<Integer> parseIntList(JSONObject json) {
        JSONArray jsonArray = json.optJSONArray("result");
        ArrayList<Integer> intList = new ArrayList<>();

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                intList.add(jsonArray.optInt(i));
            }
        }

        return intList;
    }

    private String buildUrl(String address) {
        String url;

        if(isValidIpv4(address)){
            url = String.format("http://%s:82", address);
        }
        else if(Patterns.WEB_URL.matcher(address).matches()){
            if(address.toLowerCase().startsWith("http://") || address.toLowerCase().startsWith("https://"))
                url = address.toLowerCase();
            else
                url = String.format("http://%s", address.toLowerCase());
        } else {
            url = String.format("%s%s", "https://redirect-service.example/dns/", address.toLowerCase());
        }

        return url;
    }

    public static boolean isValidIpv4(String ip) {
        try {
            if (ip == null || ip.isEmpty()) return false;

            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String part : parts) {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return false;
                }
            }

            // String.split drops trailing empty strings, so "1.2.3.4." still gives four parts and
            // only this check rejects it; "1..2.3" fails earlier on the empty part.
            return !ip.endsWith(".");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Key is built from the user id, enterprise and current date
    private String buildAuthKey(){
        String auth = "";
        CodeEncoder encoder = new CodeEncoder();
        Calendar calendar = Calendar.getInstance();
        String rawAuth;
        int intCode;
        int enterprise;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        SharedPreferences prefs = this.context.getSharedPreferences("prefs", 0);
        intCode = prefs.getInt("pt.torvelio.comandas.PREFERENCE_USER_ID",0);
        enterprise = prefs.getInt("pt.torvelio.comandas.PREFERENCE_ENTERPRISE",0);
        // Zero-padded widths of 5+5+2+2+4 give 18 digits; user 12 and enterprise 3 start it with
        // 0001200003. Unset preferences give zeros, wider values lengthen the string, and the key
        // follows the device's local date, so it changes at local midnight.
        rawAuth = String.format("%05d%05d%02d%02d%04d",intCode,enterprise,day,month,year);
        auth = encoder.encode(rawAuth, 0);

        return auth;
    }


    /**
     * Only the partner flag is read; when absent it is false.
     */
    private ContentValues buildPartnerValues(JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("partner", json.optBoolean("partner"));

        return values;
    }


    /**
     * Reply to connect: printLineChars defaults to 32, the four option flags to 0, and result, id
     * and enterprise to 0 when absent.
     */
    private ContentValues buildSettingsValues(JSONObject json){
        ContentValues params = new ContentValues();

        params.put("result",json.optInt("result"));

        String szImage = getStringOrEmpty(json, "szImage");
        params.put("szImage", szImage != null ? Base64.decode(szImage, Base64.DEFAULT) : null);

        params.put("id",json.optInt("id"));
        params.put("enterprise",json.optInt("enterprise"));
        params.put("ordersName",json.optInt("ordersName",0));
        params.put("cancelItem",json.optInt("cancelItem",0));
        params.put("callOrder",json.optInt("callOrder",0));
        params.put("printOrder",json.optInt("printOrder",0));
        params.put("printLineChars",json.optInt("printLineChars",32));

        return params;
    }

    /**
     * Reply to login: the same fields and defaults as connect, without a result code.
     */
    private ContentValues buildEnterpriseValues(JSONObject json){
        ContentValues params = new ContentValues();

        params.put("id",json.optInt("id"));
        params.put("enterprise",json.optInt("enterprise"));

        String szImage = getStringOrEmpty(json, "szImage");
        params.put("szImage", szImage != null ? Base64.decode(szImage, Base64.DEFAULT) : null);

        params.put("ordersName",json.optInt("ordersName",0));
        params.put("cancelItem",json.optInt("cancelItem",0));
        params.put("callOrder",json.optInt("callOrder",0));
        params.put("printOrder",json.optInt("printOrder",0));
        params.put("printLineChars",json.optInt("printLineChars",32));

        return params;
    }

    /**
     * Reply to productdetails: text fields default to empty and the image is Base64-decoded.
     */
    private ContentValues buildProductDetailsValues(JSONObject json){
        ContentValues params = new ContentValues();

        params.put("Observations",getStringOrEmpty(json, "Observations"));
        params.put("Description",getStringOrEmpty(json, "Description"));

        String szImage = getStringOrEmpty(json, "szImage");
        params.put("szImage", szImage != null ? Base64.decode(szImage, Base64.DEFAULT) : null);

        return params;
    }

    /**
     * Navigation and layout fields default to 0 or false when missing, and absent products or
     * groups arrays become empty lists. Each product carries its own list of grill options.
     */
    private SettingsState parseProducts(JSONObject response){

        JSONArray productsJson = response.optJSONArray("products");
        JSONArray groupsJson = response.optJSONArray("groups");

        int backGroupId = response.optInt("father");
        int navigationFlag = response.optInt("fatherOption");
        int gridColumns = response.optInt("layout");
        boolean restrictToHomeGroup = response.optBoolean("bPOSGroup");
        int homeGroupId = response.optInt("nGroup");
        boolean showAllProducts = response.optBoolean("bTopProducts");

        SettingsState settings = new SettingsState();
        ArrayList<Product2> products = new ArrayList<>();
        ArrayList<NamedValue> groups = new ArrayList<>();

        if(productsJson != null){
            for(int i = 0; i < productsJson.length(); i++){
                int idProduct;
                String productCode;
                String productDescription;
                int  parentProductId;
                byte[] compressedBitmap;
                double productPrice;
                int askOption;
                double quantity;
                String observations;
                int idGroup;
                String productObs;
                double POSCounter;
                int  barCodeType;
                String productNotes;

                JSONArray grillJson = null;

                JSONObject productJson = productsJson.optJSONObject(i);
                grillJson = productJson.optJSONArray("grill");
                ArrayList<GrillOption> grillOptions = new ArrayList<>();

                if(grillJson != null){
                    for(int j = 0; j < grillJson.length(); j++){
                        JSONObject grillOptionJson = grillJson.optJSONObject(j);
                        GrillOption grillOption = new GrillOption(
                                getStringOrEmpty(grillOptionJson, "Code"),
                                getStringOrEmpty(grillOptionJson, "Description"),
                                grillOptionJson.optDouble("Price"),
                                grillOptionJson.optBoolean("Option"));

                        grillOptions.add(grillOption);
                    }
                }

                idProduct = productJson.optInt("IdProduct",0);
                productCode = getStringOrEmpty(productJson, "Code");
                productDescription = getStringOrEmpty(productJson, "Description");
                parentProductId = productJson.optInt("IdFather");
                String szImage = getStringOrEmpty(productJson, "szImage");
                compressedBitmap = (szImage != null ? Base64.decode(szImage, Base64.DEFAULT): null);
                // A missing Price or POSCounter becomes NaN, optDouble's default, while a missing
                // Quantity is 0.0 through the explicit fallback.
                productPrice = productJson.optDouble("Price");
                askOption = productJson.optInt("AskOption");
                quantity = productJson.optDouble("Quantity",0.0);
                observations = getStringOrEmpty(productJson, "Observations");
                idGroup = productJson.optInt("IdGroup");
                POSCounter = productJson.optDouble("POSCounter");
                barCodeType = productJson.optInt("BarcodeType");
                productNotes = getStringOrEmpty(productJson, "Notes");

                Product2 item = new Product2(
                        idProduct,
                        productCode,
                        productDescription,
                        parentProductId,
                        compressedBitmap,
                        productPrice,
                        askOption,
                        quantity,
                        observations,
                        idGroup,
                        POSCounter,
                        barCodeType,
                        productNotes,
                        grillOptions);

                products.add(item);
            }
        }

        if(groupsJson != null){
            for(int i = 0; i < groupsJson.length(); i++){
                int groupId;
                String groupDescription;

                JSONObject groupJson = groupsJson.optJSONObject(i);
                groupId = groupJson.optInt("IdGroup");
                groupDescription = getStringOrEmpty(groupJson, "Description");

                groups.add(new NamedValue(groupId, groupDescription));
            }
        }

        settings.setGroups(groups);
        settings.setProducts(products);
        settings.setBackGroupId(backGroupId);
        settings.setNavigationFlag(navigationFlag);
        settings.setGridColumns(gridColumns);
        settings.setRestrictToHomeGroup(restrictToHomeGroup);
        settings.setHomeGroupId(homeGroupId);
        settings.setShowAllProducts(showAllProducts);

        return settings;
    }

    /**
     * Reply to addorder: a result code plus orders and order-group links, built in the same shapes
     * that parseOrders and parseOrderGroups produce.
     */
    private Catalog parseNewOrder(JSONObject response){
        int status;
        JSONArray ordersJson;
        JSONArray ordersGroupJson;

        status = response.optInt("result");
        ordersJson = response.optJSONArray("orders");
        ordersGroupJson = response.optJSONArray("ordersGroup");

        ArrayList<Category> categoryList = new ArrayList<>();
        ArrayList<OrderGroup> orderGroups = new ArrayList<>();

        if(ordersJson != null){
            for(int i = 0; i < ordersJson.length(); i++){
                JSONObject orderJson = ordersJson.optJSONObject(i);
                JSONArray orderProductsJson = orderJson.optJSONArray("OrderProducts");
                ArrayList<ReceiptItem> orderProducts = new ArrayList<>();

                if(orderProductsJson != null){
                    for(int j = 0; j < orderProductsJson.length(); j++){
                        JSONObject productJson = orderProductsJson.optJSONObject(j);
                        // Line numbers come from j+1, so they start at 1 within each order,
                        // matching the ++id numbering in parseOrders.
                        ReceiptItem product = new ReceiptItem(
                                productJson.optInt("IdPosProduct"),
                                productJson.optDouble("Quantity"),
                                0,
                                getStringOrEmpty(productJson, "Code"),
                                getStringOrEmpty(productJson, "Description"),
                                productJson.optDouble("Price"),
                                getStringOrEmpty(productJson, "Observations"),
                                productJson.optBoolean("Printed"),
                                false,
                                getStringOrEmpty(productJson, "Grill"),
                                getStringOrEmpty(productJson, "GrillDescription"),
                                getStringOrEmpty(productJson, "Seller"),
                                j+1);

                        orderProducts.add(product);
                    }
                }

                String orderImage = getStringOrEmpty(orderJson, "szImage");
                Category category = new Category(orderJson.optInt("IdPosOrder",0),
                        getStringOrEmpty(orderJson, "Code"),
                        getStringOrEmpty(orderJson, "Description"),
                        orderJson.optInt("Type"),
                        orderImage != null ? Base64.decode(orderImage, Base64.DEFAULT): null,
                        orderProducts,
                        orderJson.optDouble("Total"),
                        orderJson.optInt("OrderStatus"),
                        getStringOrEmpty(orderJson, "TaxNumber"),
                        getStringOrEmpty(orderJson, "Seller"));

                categoryList.add(category);
            }
        }

        if(ordersGroupJson != null){
            for(int i = 0; i < ordersGroupJson.length(); i++){
                JSONObject orderGroupJson = ordersGroupJson.optJSONObject(i);
                OrderGroup orderGroup = new OrderGroup(
                        orderGroupJson.optInt("IdPosOrderGroup",0),
                        orderGroupJson.optInt("IdPosOrderMain"),
                        orderGroupJson.optInt("IdPosOrder"));

                orderGroups.add(orderGroup);
            }
        }

        return new Catalog(status,categoryList,orderGroups);
    }

    /**
     * Reply to addtable: a status plus the refreshed tables, each mapped as in parseTables.
     */
    private ProductGroup parseTableResult(JSONObject response){
        int status;
        ArrayList<Product> tableList;
        JSONArray tablesJson;

        status = response.optInt("result");
        tablesJson = response.optJSONArray("tables");
        tableList = new ArrayList<>();

        if(tablesJson != null){
            for(int i = 0; i < tablesJson.length(); i++){
                JSONObject tableJson = tablesJson.optJSONObject(i);
                String imgBase64 = getStringOrEmpty(tableJson, "szImage");
                Product table = new Product(tableJson.optInt("IdPosTable"),
                        getStringOrEmpty(tableJson, "Code"),
                        getStringOrEmpty(tableJson, "Description"),
                        imgBase64 != null ? Base64.decode(imgBase64, Base64.DEFAULT): null,
                        tableJson.optInt("TableStatus"));

                tableList.add(table);
            }
        }

        return new ProductGroup(status,tableList);
    }

    /**
     * The list is filled only from a non-empty array; defaultSeller is the sellerCode string,
     * which is empty when absent.
     */
    private SellerList parseSellers(JSONObject response){
        JSONArray sellersJson;
        Seller seller;
        ArrayList<Seller> sellerList;

        sellersJson = response.optJSONArray("sellers");
        sellerList = new ArrayList<>();

        if(sellersJson != null && sellersJson.length() > 0){
            for(int i = 0; i < sellersJson.length(); i++){
                JSONObject sellerJson = sellersJson.optJSONObject(i);
                seller = new Seller(sellerJson.optInt("IdSeller",0),
                        getStringOrEmpty(sellerJson, "Code"),
                        getStringOrEmpty(sellerJson, "Description"));
                sellerList.add(seller);
            }
        }

        boolean sellerSelection = response.optBoolean("sellerSelection");
        String defaultSeller = getStringOrEmpty(response, "sellerCode");
        return new SellerList(defaultSeller,sellerSelection,sellerList);
    }

    /**
     * id restarts for every order, so each order's products are numbered 1, 2, 3 and so on.
     */
    private ArrayList<Category> parseOrders(JSONObject response){
        ArrayList<Category> categoryList;
        JSONArray ordersJson;

        ordersJson = response.optJSONArray("orders");
        categoryList = new ArrayList<>();

        if(ordersJson != null){
            for(int i = 0; i < ordersJson.length(); i++){
                JSONObject orderJson = ordersJson.optJSONObject(i);
                JSONArray orderProductsJson = orderJson.optJSONArray("OrderProducts");
                ArrayList<ReceiptItem> orderProducts = new ArrayList<>();
                int id = 0;

                if(orderProductsJson != null){
                    for(int j = 0; j < orderProductsJson.length(); j++){
                        JSONObject productJson = orderProductsJson.optJSONObject(j);
                        ReceiptItem product = new ReceiptItem(
                                productJson.optInt("IdPosProduct"),
                                productJson.optDouble("Quantity"),
                                0,
                                getStringOrEmpty(productJson, "Code"),
                                getStringOrEmpty(productJson, "Description"),
                                productJson.optDouble("Price"),
                                getStringOrEmpty(productJson, "Observations"),
                                productJson.optBoolean("Printed"),
                                false,
                                getStringOrEmpty(productJson, "Grill"),
                                getStringOrEmpty(productJson, "GrillDescription"),
                                getStringOrEmpty(productJson, "Seller"),
                                ++id);

                        orderProducts.add(product);
                    }
                }

                String orderImage = getStringOrEmpty(orderJson, "szImage");
                Category category = new Category(orderJson.optInt("IdPosOrder", 0),
                        getStringOrEmpty(orderJson, "Code"),
                        getStringOrEmpty(orderJson, "Description"),
                        orderJson.optInt("Type"),
                        orderImage != null ? Base64.decode(orderImage, Base64.DEFAULT): null,
                        orderProducts,
                        orderJson.optDouble("Total"),
                        orderJson.optInt("OrderStatus"),
                        getStringOrEmpty(orderJson, "TaxNumber"),
                        getStringOrEmpty(orderJson, "Seller"));

                categoryList.add(category);
            }
        }

        return categoryList;
    }

    /**
     * Each entry links an order to a main order; a missing group id falls back to 0.
     */
    private ArrayList<OrderGroup> parseOrderGroups(JSONObject response){
        ArrayList<OrderGroup> orderGroupList;
        JSONArray ordersGroupJson;

        ordersGroupJson = response.optJSONArray("ordersGroup");
        orderGroupList = new ArrayList<>();

        if(ordersGroupJson != null){
            for(int i = 0; i < ordersGroupJson.length(); i++){
                JSONObject orderGroupJson = ordersGroupJson.optJSONObject(i);
                OrderGroup orderGroup = new OrderGroup(orderGroupJson.optInt("IdPosOrderGroup",0),
                        orderGroupJson.optInt("IdPosOrderMain"),
                        orderGroupJson.optInt("IdPosOrder"));

                orderGroupList.add(orderGroup);
            }
        }

        return orderGroupList;
    }

    /**
     * Reply to paymentclose: a total plus one Payment per entry; a missing total becomes NaN.
     */
    private PaymentResult parsePayments(JSONObject response){
        PaymentResult result;
        JSONArray paymentsJson;

        paymentsJson = response.optJSONArray("payments");
        ArrayList<Payment> payments = new ArrayList<>();

        if(paymentsJson != null){
            for(int i = 0; i < paymentsJson.length(); i++){
                JSONObject paymentJson = paymentsJson.optJSONObject(i);
                payments.add(new Payment(paymentJson.optInt("Payment"),paymentJson.optDouble("Value")));
            }
        }

        double total = response.optDouble("total");
        result = new PaymentResult(total,payments);
        return result;
    }

    /**
     * The four arrays are read independently; coin values and descriptions are kept as strings and
     * not checked for equal length.
     */
    private PaymentConfig parsePaymentOptions(JSONObject response) {
        PaymentConfig options;
        JSONArray conditionsJson;
        JSONArray methodsJson;
        JSONArray coinsValuesJson;
        JSONArray coinsDescJson;

        conditionsJson  = response.optJSONArray("paymentConditions");
        methodsJson     = response.optJSONArray("paymentMethods");
        coinsValuesJson = response.optJSONArray("paymentCoinsValues");
        coinsDescJson   = response.optJSONArray("paymentCoinsDescription");

        ArrayList<PaymentCondition> conditions = new ArrayList<>();
        ArrayList<String> paymentMethods       = new ArrayList<>();
        ArrayList<String> paymentCoinsValues   = new ArrayList<>();
        ArrayList<String> paymentCoinsDesc     = new ArrayList<>();

        if(conditionsJson != null) {
            for(int i = 0; i < conditionsJson.length(); i++){
                JSONObject conditionJson = conditionsJson.optJSONObject(i);

                PaymentCondition condition = new PaymentCondition(conditionJson.optInt("IdPaymentCondition",0),
                        getStringOrEmpty(conditionJson, "Code"),
                        getStringOrEmpty(conditionJson, "Description"));

                conditions.add(condition);
            }
        }

        if(methodsJson != null) {
            for (int i = 0; i < methodsJson.length(); i++) {
                paymentMethods.add(methodsJson.optString(i));
            }
        }

        if(coinsValuesJson != null) {
            for (int i = 0; i < coinsValuesJson.length(); i++) {
                paymentCoinsValues.add(coinsValuesJson.optString(i));
            }
        }

        if(coinsDescJson != null) {
            for (int i = 0; i < coinsDescJson.length(); i++) {
                paymentCoinsDesc.add(coinsDescJson.optString(i));
            }
        }

        int paymentType    = response.optInt("paymentType");
        int paymentDefault = response.optInt("paymentDefault");

        options = new PaymentConfig(paymentType, paymentDefault, conditions,
                paymentMethods, paymentCoinsValues, paymentCoinsDesc);

        return options;
    }


    /**
     * A missing or non-numeric result gives 0.
     */
    private Integer parseResult(JSONObject response){
        return response.optInt("result");
    }

    // For addresses on the DNS service, reads the page's meta tags to find the real server URL
    private String resolveRedirect(String server){
        String result = "";
        try {
            // The scheme is stripped before comparing, so both http and https DNS addresses match;
            // any other host skips the lookup and returns "".
            if(server.toLowerCase().replace("http://","").replace("https://","").startsWith("redirect-service.example")){
                // setFollowRedirects is static, so it changes the default for every
                // HttpURLConnection in the process.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
                connection.setReadTimeout(DEFAULT_TIMEOUT);
                // The htmlparser library reads the page from the connection and keeps only its
                // meta tags.
                org.htmlparser.util.NodeList nodes = new org.htmlparser.Parser(connection).extractAllNodesThatMatch(new org.htmlparser.filters.NodeClassFilter(org.htmlparser.tags.MetaTag.class));
                for(int i = 0; i < nodes.size(); i++){
                    String headerValue = ((org.htmlparser.tags.MetaTag) nodes.elementAt(i)).getMetaContent();
                    if(headerValue!=null && headerValue.toLowerCase().contains("url")){
                        Matcher matcher = Patterns.WEB_URL.matcher(headerValue);
                        if(matcher.find()) return matcher.group(1);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure leaves "" so callers fall back to the unresolved server.
            e.printStackTrace();
        }
        return result;
    }
}
