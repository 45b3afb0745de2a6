/*
 * Holds the app's single shared session: order and table lists supplied through setters, the order
 * being edited, and printer and display settings. loadConfig imports an optional config.xml from
 * external storage into SharedPreferences and then loads the printer fields from preferences.
 * connectPrinter sends those fields, or values given through the setters, to the hardware service
 * on a background thread. The selection methods point currentOrder, selectedOrder and currentTable
 * at elements of the stored lists by id. The item methods then edit the current order in place and
 * rebuild its total from its non-deleted lines.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.torvelio.comandas.R;

public class PrintSession {
    /**
     * Orders known to the session; the select methods and removeItemFromOrder search it by id, and
     * updateOrderItems reads the totals of grouped orders from it.
     */
    private ArrayList<Category> orders;
    /**
     * Links orders to a main order; it is read only when updateOrderItems totals a current order
     * of type 9.
     */
    private ArrayList<OrderGroup> orderGroups;
    /**
     * Tables known to the session; selectCurrentTable picks one from here by id.
     */
    private ArrayList<Product> tables;
    /**
     * The order being edited. selectCurrentOrder points it at an element of orders, so edits made
     * through it change that list entry too, until setOrders replaces the list with other objects.
     */
    private Category currentOrder;
    /**
     * A selection separate from currentOrder, set only by selectSelectedOrder and never cleared in
     * this class.
     */
    private Category selectedOrder;
    private Product currentTable;
    private PaymentConfig paymentConfig;
    private SellerList sellerList;
    private SettingsState products;
    /**
     * Created lazily by getInstance and never reset in this class.
     */
    private static PrintSession instance;
    private String printerAddress;
    private String serverUrl;

    private ArrayList<IncomingItem> saleItems;

    private String deviceId;
    /**
     * True only after a config.xml has been parsed and written to preferences. It stays false when
     * there is no file, when the package name differs or when parsing fails.
     */
    private boolean configProcessed;

    private String printerLocation;

    /**
     * Context from the first getInstance call, used for logging, for the hardware client and for
     * the toast.
     */
    private Context appContext;

    private int printOrder;
    /**
     * Characters per printed line, 32 unless preferences say otherwise; connectPrinter sends it as
     * the sixth header field.
     */
    private int printLineChars;
    private boolean partner;
    private boolean callOrders;
    private boolean showOrderName;
    private boolean allowItemCancel;
    /**
     * Sent as the third header field by connectPrinter.
     */
    private int printerType;

    public String getPrinterAddress() {
        return printerAddress;
    }

    public boolean isConfigProcessed() {
        return configProcessed;
    }

    public ArrayList<OrderGroup> getOrderGroups() {
        return orderGroups;
    }

    public boolean isShowOrderName() {
        return showOrderName;
    }

    public boolean isPartner() {
        return partner;
    }

    public PaymentConfig getPaymentConfig() {
        return paymentConfig;
    }

    public ArrayList<IncomingItem> getSaleItems() {
        return saleItems;
    }

    public Category getSelectedOrder() {
        return selectedOrder;
    }

    /**
     * Gives 0 when nothing is selected instead of failing.
     */
    public int getSelectedOrderId() {
        if (selectedOrder != null)
            return selectedOrder.getId();
        else return 0;
    }

    public Category getCurrentOrder() {
        return currentOrder;
    }

    /**
     * Unlike getCurrentOrderId, this method and getCurrentOrderStatus use currentOrder without a
     * null check, so a current order must be selected first.
     */
    public String getCurrentOrderTaxNumber() {
        return currentOrder.getTaxNumber();
    }

    public int getCurrentOrderId() {
        if (currentOrder != null)
            return currentOrder.getId();
        else return 0;
    }

    public int getCurrentOrderStatus() {
        return currentOrder.getStatus();
    }

    public Product getCurrentTable() {
        return currentTable;
    }

    public SellerList getSellerList() {
        return sellerList;
    }

    public ArrayList<Product> getTables() {
        return tables;
    }

    /**
     * Drops only the reference; the order stays in the orders list.
     */
    public void clearCurrentOrder() {
        currentOrder = null;
    }

    public void clearCurrentTable() {
        currentTable = null;
    }

    /**
     * Returns at once and does the handshake on a new thread, reporting success only through a log
     * line and a toast. Nothing is sent when the address is empty or is the text "null".
     */
    public void connectPrinter() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Read device id
                    String deviceId = PrintSession.this.deviceId;
                    if(printerAddress != null && !printerAddress.isEmpty() && !printerAddress.equals("null"))
                    {
                        String printer = printerAddress;

                        // Build request
                        String headerPort = "1040";
                        String headerPrinter = printer;
                        String headerPrinterType = String.valueOf(printerType);
                        String headerPrinterOther = "";
                        String headerPrinterOption1 = "";
                        String headerPrinterOption2 = String.valueOf(printLineChars);
                        String headerPrinterOption3 = printerLocation;
                        String headerPrinterOption4 = "";
                        String headerPrinterOption5 = "";
                        // Nine pipe-separated fields, e.g. printer "P", type 1, 32 characters and
                        // location "bar" give "1040|P|1|||32|bar||".
                        String header = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s",
                                headerPort,
                                headerPrinter,
                                headerPrinterType,
                                headerPrinterOther,
                                headerPrinterOption1,
                                headerPrinterOption2,
                                headerPrinterOption3,
                                headerPrinterOption4,
                                headerPrinterOption5);

                        HardwareServiceClient client = new HardwareServiceClient(appContext, deviceId, header, 30000);

                        // Start/Send request to socket
                        client.sendTcpRequest();

                        // Read response
                        String response = client.getResponse();

                        // If the first call gave null, this asks again straight away until a
                        // non-null response arrives, swallowing any exception from a retry; the
                        // thread stays in this loop until then.
                        while (response == null)
                            try {
                                response = client.getResponse();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        // Disconnect from socket
                        client.disconnect();

                        // An empty response counts as not connected, so there is no log line and
                        // no toast.
                        if (!response.isEmpty()) {
                            Logger.log(appContext, "Initializations", String.format("Connected to printer: %s", printer));

                            try {
                                // A Toast must be shown from the main thread, so it is posted to
                                // the main looper from this worker thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(appContext, appContext.getString(R.string.stConnectedToPrinter), Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getPrintLineChars() {
        return printLineChars;
    }

    public int getPrintOrder() {
        return printOrder;
    }

    /**
     * The context from the first call is kept; later calls return the same instance and ignore the
     * context they pass.
     */
    public static PrintSession getInstance(Context context) {
        if (instance == null) {
            instance = new PrintSession(context);
        }
        return instance;
    }

    private PrintSession(Context context) {
        appContext = context;
        // The device id is read once here and reused for every printer request.
        deviceId = NetworkUtils.getDeviceId(context);
    }

    /**
     * Finds every double-quoted span and turns any < and > inside it into entities, so a value
     * such as "a<b" does not break the XML parse. Each span's text is then replaced wherever it
     * occurs in the string, not only at the place it was found.
     */
    private String escapeAngleBrackets(String xmlString) {
        String regex = "\"([^\"]*)\"";
        try {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(xmlString);

            // The matcher keeps scanning the original text, so replacing into xmlString does not
            // shift the later matches.
            while (matcher.find()) {
                String matched = matcher.group(0);
                if (matched != null && !matched.isEmpty()) {
                    String allowed = matched.replace("<", "&lt;");
                    allowed = allowed.replace(">", "&gt;");
                    xmlString = xmlString.replace(matched, allowed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlString;
    }

    public void setOrderGroups(ArrayList<OrderGroup> orderGroups) {
        this.orderGroups = orderGroups;
    }

    public void setShowOrderName(boolean showOrderName) {
        this.showOrderName = showOrderName;
    }

    public SettingsState getProducts() {
        return products;
    }

    public ArrayList<Category> getOrders() {
        return orders;
    }

    public void setPrinterType(int printerType) {
        this.printerType = printerType;
    }

    public void setAllowItemCancel(boolean allowItemCancel) {
        this.allowItemCancel = allowItemCancel;
    }

    public boolean isAllowItemCancel() {
        return allowItemCancel;
    }

    public void setPartner(boolean partner) {
        this.partner = partner;
    }

    public void setPrintOrder(int printOrder) {
        this.printOrder = printOrder;
    }

    public boolean isCallOrders() {
        return callOrders;
    }

    public void setSaleItems(ArrayList<IncomingItem> saleItems) {
        this.saleItems = saleItems;
    }

    public void setTables(ArrayList<Product> tables) {
        this.tables = tables;
    }

    /**
     * Imports at most one config.xml into the server, user and password preferences. It then loads
     * the printer and display settings from preferences whether or not a file was found or
     * applied.
     */
    public void loadConfig(Context context, SharedPreferences sharedPreferences) {
        // Check for XML file and load configs to preferences
        try {
            File directory = Environment.getExternalStorageDirectory();
            if (directory != null) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only an exact name match in the top folder counts; subfolders are not
                        // searched.
                        if (file.getName().equals("config.xml")) {

                            InputStream is = new FileInputStream(file);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder data = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                data.append(line).append("\n");
                            }
                            reader.close();
                            is.close();

                            String fileData = data.toString();
                            Logger.log(context, "Initializations", "XML configs file found in SDCARD.");

                            // Delete file after process it
                            file.delete();

                            // Process XML
                            Logger.log(context, "Initializations", "Processing XML configs.");

                            // Parse
                            String xmlTag = "";
                            String appPackage = "";
                            String systemUrl = "";
                            String systemUsername = "";
                            String systemPassword = "";

                            // Remove <?xml header
                            fileData = fileData.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", "");
                            // Escape simbles in fileData
                            fileData = fileData.replace("&", "&amp;");
                            // Escape <> inside "" content
                            fileData = escapeAngleBrackets(fileData);

                            // Any & was escaped before the < and > inside quotes, so the entities
                            // added by the second pass are not escaped again; the XML header is
                            // removed only when it matches that exact text.
                            InputStream inputData = new ByteArrayInputStream(fileData.getBytes());

                            XmlPullParserFactory factory = null;
                            try {
                                // Get xml parser factory
                                factory = XmlPullParserFactory.newInstance();
                                // Enable nome space mode
                                factory.setNamespaceAware(true);
                                // Get pull parser
                                XmlPullParser parser = factory.newPullParser();
                                parser.setInput(inputData, null);
                                // Get event type
                                int eventType = parser.getEventType();
                                // Process until end of the document reached
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    // Tag names lose their digits, so <url>, <url1> and <url2> all
                                    // feed systemUrl, and the last text read wins.
                                    if (eventType == XmlPullParser.START_TAG) {
                                        xmlTag = parser.getName();
                                        xmlTag = xmlTag.replaceAll("[0-9]", "");
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        // Clearing the tag at every end tag stops whitespace
                                        // between elements from overwriting a value read inside
                                        // one.
                                        xmlTag = null;
                                    } else if (eventType == XmlPullParser.TEXT && xmlTag != null) {
                                        // Tags with any other name are ignored.
                                        switch (xmlTag) {
                                            case "package":
                                                appPackage = parser.getText();
                                                break;
                                            case "url":
                                                systemUrl = parser.getText();
                                                break;
                                            case "user":
                                                systemUsername = parser.getText();
                                                break;
                                            case "password":
                                                systemPassword = parser.getText();
                                                break;
                                        }
                                    }

                                    // Get next event
                                    eventType = parser.next();
                                }

                                // A missing or empty package tag skips this check, so such a file
                                // is applied whatever the app's package name.
                                if (appPackage != null && !appPackage.isEmpty()) {
                                    Logger.log(context, "Initializations", String.format("Package: %s.", appPackage));
                                    Logger.log(context, "Initializations", String.format("App Package Name: %s.", context.getPackageName()));
                                    if (!appPackage.equals(context.getPackageName())) {
                                        Logger.log(context, "Initializations", "XML configs file will not be processed. Wrong package name.");
                                        // Leaves the file loop before any preference is written;
                                        // configProcessed stays false, and the preference reads at
                                        // the end of the method still run.
                                        break;
                                    }
                                }

                                // Get Shared preferences editor
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                if (systemUrl != null && !systemUrl.isEmpty()) {
                                    Logger.log(context, "Initializations", String.format("URL: %s.", systemUrl));
                                    // The URL and user name are stored lower-cased; the password
                                    // below keeps its case and is stored Base64-encoded without
                                    // line breaks.
                                    editor.putString("pt.torvelio.comandas.PREFERENCE_SERVER", systemUrl.toLowerCase());
                                }

                                if (systemUsername != null && !systemUsername.isEmpty()) {
                                    Logger.log(context, "Initializations", String.format("User: %s.", systemUsername));
                                    editor.putString("pt.torvelio.comandas.PREFERENCE_USERNAME", systemUsername.toLowerCase());
                                }

                                if (systemPassword != null && !systemPassword.isEmpty()) {
                                    editor.putString("pt.torvelio.comandas.PREFERENCE_PASSWORD", Base64.encodeToString(systemPassword.getBytes(), Base64.NO_WRAP));
                                }

                                // apply updates the in-memory values at once and writes them to
                                // storage in the background.
                                editor.apply();

                                configProcessed = true;

                                Logger.log(context, "Initializations", "XML configs processed successfully.");
                            } catch (final XmlPullParserException e) {
                                // Get error
                                String errorMessage = e.getMessage();

                                // Print stack trace
                                e.printStackTrace();
                                // Parse and I/O errors are recorded twice: logCrash writes the
                                // crash file plus a main log line, then the formatted line below
                                // follows.
                                Logger.logCrash(context, "Initializations", e.getMessage(), e.getStackTrace());

                                // Log
                                Logger.log(context, "Initializations", String.format("Error while processing XML configs: %s.", errorMessage));
                            } catch (final IOException e) {
                                // Get error
                                String errorMessage = e.getMessage();

                                // Print stack trace
                                e.printStackTrace();
                                Logger.logCrash(context, "Initializations", e.getMessage(), e.getStackTrace());

                                // Log
                                Logger.log(context, "Initializations", String.format("Error while loading XML configs: %s.", errorMessage));
                            }

                            // Stops after the first config.xml, whether or not it was applied.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the parser, such as reading the file; like the other error
            // paths it falls through to the preference reads below.
            Logger.log(context, "Initializations", "Error while search for files in SDCARD.");
            Logger.logCrash(context, "Initializations", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }

        // Get printer configs
        printOrder = sharedPreferences.getInt("pt.torvelio.comandas.PREFERENCE_PRINT_ORDER", 0);
        printLineChars = sharedPreferences.getInt("pt.torvelio.comandas.PREFERENCE_PRINT_LINE_CHARS", 32);
        printerAddress = sharedPreferences.getString("pt.torvelio.comandas.PREFERENCE_PRINTER", "");
        printerType = sharedPreferences.getInt("pt.torvelio.comandas.PREFERENCE_PRINTER_TYPE", 0);
        printerLocation = sharedPreferences.getString("pt.torvelio.comandas.PREFERENCE_PRINTER_LOCATION", "");
        callOrders = sharedPreferences.getBoolean("pt.torvelio.comandas.PREFERENCE_CALL_ORDER", false);
        showOrderName = sharedPreferences.getBoolean("pt.torvelio.comandas.PREFERENCE_ORDERS_NAME", false);
        allowItemCancel = sharedPreferences.getBoolean("pt.torvelio.comandas.PREFERENCE_CANCEL_ITEM", false);
    }

    public void setCurrentOrderTaxNumber(String taxNumber) {
        if (currentOrder != null)
            currentOrder.setTaxNumber(taxNumber);
    }

    /**
     * Searches orders by id; when no order matches, currentOrder keeps its previous value rather
     * than becoming null. orders must already be set.
     */
    public void selectCurrentOrder(int orderCode) {
        // Select order from orders
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getId() == orderCode) {
                currentOrder = orders.get(i);
                break;
            }
        }
    }

    public void selectCurrentTable(int tableId) {
        // Select table from tables
        for (int i = 0; i < tables.size(); i++) {
            if (tables.get(i).getId() == tableId) {
                currentTable = tables.get(i);
                break;
            }
        }
    }

    /**
     * Same search as selectCurrentOrder, but it sets selectedOrder and leaves currentOrder alone.
     */
    public void selectSelectedOrder(int orderCode) {
        // Select order from orders
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getId() == orderCode) {
                selectedOrder = orders.get(i);
                break;
            }
        }
    }

    public void setPrinterAddress(String address) {
        this.printerAddress = address;
    }

    public void setPrinterLocation(String printerLocation) {
        this.printerLocation = printerLocation;
    }

    /**
     * Merges a batch of incoming items into the current order, which must be set, and then
     * rebuilds its total. For a non-cancelled item, the incoming quantity replaces the line's
     * quantity rather than adding to it.
     */
    public void updateOrderItems(ArrayList<IncomingItem> items) {
        // Add new order items to current order
        for (int i = 0; i < items.size(); i++) {
            IncomingItem item = items.get(i);

            // Cancelled incoming items skip matching and are appended as a new line whenever their
            // quantity is positive, with the unit price as the line total and no option.
            if (!item.isCancelled()) {
                boolean exists = false;
                for (int y = 0; y < currentOrder.getItems().size(); y++) {
                    // A line matches only when its code, description and option code are equal and
                    // it is neither printed nor deleted, so the same product starts a new line
                    // once the earlier line is printed.
                    if (currentOrder.getItems().get(y).getCode().equals(item.getCode()) &&
                            currentOrder.getItems().get(y).getDescription().equals(item.getDescription()) &&
                            !currentOrder.getItems().get(y).isPrinted() &&
                            !currentOrder.getItems().get(y).isDeleted() &&
                            currentOrder.getItems().get(y).getOptionCode().equals(item.getOptionCode()))    // Item exists
                    {
                        exists = true;
                        // Update quantity
                        ReceiptItem localItem = currentOrder.getItems().get(y);
                        // E.g. a line of quantity 2 that receives quantity 3 at price 2.5 becomes
                        // quantity 3 with total 7.5.
                        localItem.setQuantity(item.getQuantity());

                        // A quantity of 0 marks the line deleted, which leaves it in the list but
                        // drops it from the totals; its old total and description stay as they
                        // were.
                        if (localItem.getQuantity() == 0)
                            localItem.setDeleted(true);
                        else {
                            // Update total
                            localItem.setTotal(item.getPrice() * item.getQuantity());
                            if (item.getOptionCode() != null && !item.getOptionCode().isEmpty()) {
                                localItem.setOptionCode(item.getOptionCode());
                                localItem.setOptionLabel(item.getOptionLabel());
                            }
                            localItem.setDescription(item.getDescription());
                        }
                        // Update product id
                        localItem.setProductId(item.getProductId());
                        break;
                    }
                }

                // An unmatched item is appended only for a positive quantity, with unit price
                // times quantity as its total and the order's seller; the last argument is the
                // item count plus one, e.g. 4 when three lines exist.
                if (!exists && item.getQuantity() > 0) {
                    currentOrder.getItems().add(new ReceiptItem(
                            0,
                            item.getQuantity(),
                            item.getProductId(),
                            item.getCode(),
                            item.getDescription(),
                            item.getPrice() * item.getQuantity(),
                            item.getRemark(),
                            false,
                            false,
                            (item.getOptionCode() != null && !item.getOptionCode().isEmpty()) ? item.getOptionCode() : "",
                            (item.getOptionLabel() != null && !item.getOptionLabel().isEmpty()) ? item.getOptionLabel() : "",
                            currentOrder.getSeller(),
                            currentOrder.getItems().size() + 1));
                }
            } else if (item.getQuantity() > 0)
                currentOrder.getItems().add(new ReceiptItem(
                        0,
                        item.getQuantity(),
                        item.getProductId(),
                        item.getCode(),
                        item.getDescription(),
                        item.getPrice(),
                        item.getRemark(),
                        false,
                        false,
                        "",
                        "",
                        currentOrder.getSeller(),
                        currentOrder.getItems().size() + 1));
        }

        // Rebuilt from every non-deleted line, so both the changes above and earlier edits count.
        float total = 0;
        for (int i = 0; i < currentOrder.getItems().size(); i++) {
            if (!currentOrder.getItems().get(i).isDeleted()) {
                total += currentOrder.getItems().get(i).getTotal();
            }
        }

        // Adds the totals of orders grouped under this one, read from the orders list as they
        // stand, e.g. own lines of 10.0 plus grouped orders of 4.0 and 6.0 give 20.0. orderGroups
        // must be set for such an order.
        if (currentOrder.getType() == 9) // Select Order by Rule
        {
            // Search for the order groups under this main order
            for (OrderGroup group : orderGroups) {
                if (group.getMainOrderId() == currentOrder.getId()) {
                    // Add the total of the grouped order
                    for (Category order : orders) {
                        if (order.getId() == group.getOrderId()) {
                            total += order.getTotal();
                        }
                    }
                }
            }
        }

        // Update order total
        currentOrder.setTotal(total);
    }

    /**
     * Returns the current order's own list, so changes to it change the order; a current order
     * must be selected.
     */
    public ArrayList<ReceiptItem> getCurrentOrderItems() {
        return currentOrder.getItems();
    }

    public void setPrintLineChars(int printLineChars) {
        this.printLineChars = printLineChars;
    }

    public void setProducts(SettingsState products) {
        this.products = products;
    }

    public void setSellerList(SellerList sellerList) {
        this.sellerList = sellerList;
    }

    public void setOrders(ArrayList<Category> orders) {
        this.orders = orders;
    }

    public void setPaymentConfig(PaymentConfig paymentConfig) {
        this.paymentConfig = paymentConfig;
    }

    public void setCallOrders(boolean callOrders) {
        this.callOrders = callOrders;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Matches by item code rather than id and does not stop at the first hit, so every line with
     * that code gets the note.
     */
    public void setItemNote(String itemId, String note) {
        if (currentOrder != null) {
            ArrayList<ReceiptItem> items = currentOrder.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getCode().equals(itemId)) {
                    items.get(i).setRemark(note);
                }
            }
        }
    }

    /**
     * The line is only marked deleted and stays in the list. The total is then rebuilt from the
     * remaining lines without the grouped-order additions that updateOrderItems makes. An unknown
     * id changes no line, but the total is still rebuilt.
     */
    public void cancelItemById(int itemId) {
        if (currentOrder != null) {
            // Find item and cancel it
            for (int i = 0; i < currentOrder.getItems().size(); i++) {
                if (currentOrder.getItems().get(i).getId() == itemId) {
                    currentOrder.getItems().get(i).setDeleted(true);
                    break;
                }
            }

            float total = 0;
            for (int i = 0; i < currentOrder.getItems().size(); i++) {
                if (!currentOrder.getItems().get(i).isDeleted()) {
                    total += currentOrder.getItems().get(i).getTotal();
                }
            }

            // Update order total
            currentOrder.setTotal(total);
        }
    }

    /**
     * Unlike cancelItemById, this takes the line out of the list, and it works on any order in
     * orders by id. It does nothing when orders is null or when either id is not found.
     */
    public void removeItemFromOrder(int orderId, int itemId) {
        if (orders != null) {
            int orderPosition = -1;
            // Search for order
            for (int i = 0; i < orders.size(); i++) {
                if (orders.get(i).getId() == orderId) {
                    orderPosition = i;
                    break;
                }
            }

            // If order was found
            if (orderPosition > -1) {
                // The current order is the copy the screens edit; a refresh of the list may hold another
                if (currentOrder != null && currentOrder.getId() == orderId) orders.set(orderPosition, currentOrder);

                // Find item and remove it
                int itemPosition = -1;
                for (int i = 0; i < orders.get(orderPosition).getItems().size(); i++) {
                    if (orders.get(orderPosition).getItems().get(i).getId() == itemId) {
                        itemPosition = i;
                        break;
                    }
                }

                // The total is rebuilt only when the item was found and removed.
                if (itemPosition > -1) {
                    // Remove it
                    orders.get(orderPosition).getItems().remove(itemPosition);

                    float total = 0;
                    for (int i = 0; i < orders.get(orderPosition).getItems().size(); i++) {
                        if (!orders.get(orderPosition).getItems().get(i).isDeleted()) {
                            total += orders.get(orderPosition).getItems().get(i).getTotal();
                        }
                    }

                    // Update order total
                    orders.get(orderPosition).setTotal(total);

                    // If is current order, update it
                    if (currentOrder != null && currentOrder.getId() == orderId)
                        currentOrder = orders.get(orderPosition);
                }
            }
        }
    }
}
