package com.jalvetix.v4.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.bzutils.LogBZ;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tagmanager.TagManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.jalvetix.jalvetix.ContainerHolderSingleton;
import com.jalvetix.jalvetix.JalvetixApplication;
import com.jalvetix.jalvetix.R;
import com.jalvetix.v4.exceptions.JalvetixAppException;
import com.jalvetix.v4.exceptions.GrpApiException;
import com.jalvetix.v4.exceptions.NetworkException;
import com.jalvetix.v4.model.Address;
import com.jalvetix.v4.model.Category;
import com.jalvetix.v4.model.Coupon;
import com.jalvetix.v4.model.Deal;
import com.jalvetix.v4.model.DefinitionMultiOption;
import com.jalvetix.v4.model.ErrorModel;
import com.jalvetix.v4.model.Loc;
import com.jalvetix.v4.model.MultiOption;
import com.jalvetix.v4.model.PayMethod;
import com.jalvetix.v4.model.PromoCode;
import com.jalvetix.v4.model.SpecialSelection;
import com.jalvetix.v4.model.Store;
import com.jalvetix.v4.model.User;
import com.jalvetix.v4.model.Voucher;
import com.jalvetix.v4.utils.DealsList;
import com.jalvetix.v4.utils.GrpDealsCallBack;
import com.jalvetix.v4.utils.LogGrp;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSManager
{

    /**
     * Numeric website codes. The methods below compare the website id as the strings "2" and "3"
     * instead of reading these constants.
     */
    public static final int ITALY_CODE = 3;
    public static final int SPAIN_CODE = 2;
    /**
     * Request kinds for webService(String, List, int, Context). TYPE_GET puts the pairs in the
     * query string, TYPE_POST sends them as a flat JSON object of strings, and TYPE_POST_WITH_JSON
     * does the same but nests values that are JSON text. TYPE_REGISTER form-encodes the pairs for
     * a fixed registration host, and TYPE_GET_IP treats the method argument as a complete URL.
     */
    public static final int TYPE_POST = 0;
    public static final int TYPE_GET = 1;
    public static final int TYPE_POST_WITH_JSON = 2;
    public static final int TYPE_REGISTER = 3;
    public static final int TYPE_WITHPARSE = 4;
    public static final int TYPE_GET_IP = 5;
    /**
     * Shared client. The pair-based webService and retrieveStream each replace it with a new
     * client, and the JSON-object webService overload uses whatever client is stored here. That
     * overload therefore depends on one of the other two having run at least once before it.
     */
    HttpClient httpclient;
    HttpRequestBase requestBase = null;
    HttpGet httpGet = null;
    HttpParams httpParameters = new BasicHttpParams();
    private AlmanacSQLiteDatabaseAdapter dbAdapter;
    /**
     * Referral link and the epoch-millisecond time it was recorded. Both are read only by
     * getTrackUser. A timestamp of 0 means no time was recorded, and the URL is then sent without
     * a ts suffix.
     */
    private String referalUrl = "";
    private long timeStampDateReferalUrl = 0;
    public String typeFolder;
    JSONObject getDealsByDirectoryObject = null;

    private static WSManager instance = null;

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private WSManager()
    {
    }

    public String getReferalUrl() {
        return referalUrl;
    }

    public void setReferalUrl(String referalUrl) {
        this.referalUrl = referalUrl;
    }



    public long getTimeStampDateReferalUrl() {
        return timeStampDateReferalUrl;
    }

    public void setTimeStampDateReferalUrl(long timeStampDateReferalUrl) {
        this.timeStampDateReferalUrl = timeStampDateReferalUrl;
    }

    /**
     * Creates the object on the first call and returns the same one on every later call. Referral
     * fields and the stored client therefore persist for the whole process.
     */
    public static WSManager getInstance()
    {
        if (instance == null)
        {
            instance = new WSManager();
        }
        return instance;
    }

    /**
     * The reader must be positioned just before the opening bracket. Each element is handed to
     * readDeal, and an empty array yields an empty list. The list is raw-typed, but it only ever
     * holds Deal objects.
     */
    public List readDealsArray(JsonReader reader) throws IOException
    {
        List deals = new ArrayList();

        reader.beginArray();
        while (reader.hasNext())
        {
            deals.add(readDeal(reader));
        }
        reader.endArray();
        return deals;
    }

    /**
     * Streaming parse of one deal object. Only productId, price, specialPrice, discount and
     * shortTitle are copied, the last into the title. Gson's nextString also accepts JSON numbers,
     * so a price written as 9.5 is stored as "9.5". Every other key goes through skipValue, so
     * nested objects or arrays inside the deal are passed over without breaking the stream.
     */
    public Deal readDeal(JsonReader reader) throws IOException
    {
        Deal deal = new Deal();

        reader.beginObject();
        while (reader.hasNext())
        {
            String name = reader.nextName();
            if (name.equals("productId"))
            {
                deal.setProductId(reader.nextString());
            }
            else if (name.equals("price"))
            {
                deal.setPrice(reader.nextString());
            }
            else if (name.equals("specialPrice"))
            {
                deal.setSpecialPrice(reader.nextString());
            }
            else if (name.equals("discount"))
            {
                deal.setDiscount(reader.nextString());
            }
            else if (name.equals("shortTitle"))
            {
                deal.setTitle(reader.nextString());
            }
            else
            {
                reader.skipValue();
            }
        }
        reader.endObject();
        return deal;
    }

    /**
     * Reads the whole stream into memory and decodes it with ByteArrayOutputStream.toString(),
     * which uses the platform default charset. If copyStream hits an error, the text holds
     * whatever arrived before it.
     */
    private String convertStreamToString(InputStream is)
    {
        ByteArrayOutputStream oas = new ByteArrayOutputStream();
        copyStream(is, oas);
        return oas.toString();
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1. Any exception is logged and
     * swallowed, so a caller cannot tell a cut-off stream from a complete one. Neither stream is
     * closed here; closing them is left to the caller.
     */
    private void copyStream(InputStream is, OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            for (; ; )
            {
                // read may return fewer bytes than the buffer size, so only count bytes are
                // written on each pass.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                {
                    break;
                }

                os.write(bytes, 0, count);
            }
        }
        catch (Exception ex)
        {
            LogGrp.printStackTrace(ex);
        }
    }

    // names of request parameters whose values are kept out of logs and analytics
    private static boolean isSecretParam(String name)
    {
        // Matching is exact and case-sensitive. A null name returns false because the literals are
        // the receivers of equals.
        return "password".equals(name) || "paymentData".equals(name);
    }

    /**
     * Builds the text of the list without the secret entries. BasicNameValuePair prints as
     * name=value, so storeId 5 and page 1 give "[storeId=5, page=1]". The caller's list is not
     * modified; a filtered copy is printed instead.
     */
    private String withoutSecrets(List<NameValuePair> params)
    {
        List<NameValuePair> visible = new ArrayList<NameValuePair>();
        for (NameValuePair p : params)
        {
            if (!isSecretParam(p.getName()))
            {
                visible.add(p);
            }
        }
        return visible.toString();
    }

    /**
     * Posts a ready-made JSON object to the base URL plus method, with the same app headers as the
     * other overload. It does not create a client: it runs on the shared httpclient field, so
     * another request must have set that field first. If execute throws an IOException it is
     * printed and the method returns "". If the body cannot be read, the handler returns null and
     * so does this method.
     */
    private String webService (String method, JSONObject data , Activity ctx) throws JSONException, NetworkException, UnsupportedEncodingException {
        HttpPost httpPost = new HttpPost();

        httpPost.setURI(URI.create(getBaseUrl(ctx) + method));
        httpPost.setHeader("JalvetixAppId", JalvetixConfig.getInstance().getAPP_ID(ctx));
        httpPost.setHeader("JalvetixAppKey", JalvetixConfig.getInstance().getAPI_KEY(ctx));
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx));
        httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
        // The body is the object's compact JSON text encoded as UTF-8, which matches the charset
        // named in the Content-type header above.
        httpPost.setEntity(new StringEntity(data.toString(), "UTF-8"));

        // Stays "" when execute fails, so callers of this overload can receive "", null or the
        // reply text.
        String respuesta = "";
        ResponseHandler<String> responseHandler = new ResponseHandler<String>()
        {
            @Override
            public String handleResponse(final HttpResponse response) throws IOException
            {
                try
                {
                    InputStream is = response.getEntity().getContent();
                    return convertStreamToString(is);


                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                return null;
            }

        };

        try
        {
            // HttpClient's execute with a ResponseHandler passes the response to the handler and
            // releases the connection once the handler returns.
            respuesta = httpclient.execute(httpPost, responseHandler);

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return respuesta;
    }

    /**
     * Blocking request used by nearly every API method. It builds the request for REQUEST_TYPE,
     * runs it on a newly built client and returns the raw body. The result is null if the body
     * could not be read. Every failure during execution, runtime exceptions included, is rethrown
     * as NetworkException, so callers need to handle only that type and then check the text with
     * checkQuery. Because it waits for the reply, it has to run off the main thread.
     */
    public String webService(String method, final List<NameValuePair> Parametres, int REQUEST_TYPE, Context ctx) throws NetworkException
    {
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 20000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 20000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // A process-wide system property, not a setting of this client; it stays in effect for
        // every later connection in the app.
        System.setProperty("http.keepAlive", "false");

        // A new pooled client per call. It also overwrites the shared field that the JSON-object
        // overload reads.
        httpclient = getNewHttpClient();
        ResponseHandler<String> responseHandler = new ResponseHandler<String>()
        {
            @Override
            public String handleResponse(final HttpResponse response) throws IOException
            {
                try
                {

                    InputStream is = response.getEntity().getContent();
                    return convertStreamToString(is);
                }

                catch (ParseException e)
                {
                    e.printStackTrace();

                }
                catch (IOException e)
                {
                    e.printStackTrace();

                }

                return null;
            }

        };
        // Stays null if REQUEST_TYPE matches none of the cases below. execute then fails, and the
        // general catch at the end wraps that failure in NetworkException.
        HttpUriRequest request = null;
        switch (REQUEST_TYPE)
        {
            // Form post to one of two fixed registration hosts, picked by website id: "2" (in any
            // case) picks the first host and every other id picks the second. method is not used,
            // and none of the app headers are added.
            case TYPE_REGISTER:
            {
                HttpPost httpPost;

                if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("2"))
                {
                    httpPost = new HttpPost("https://registro.es.shop.example/registro.php");
                }
                else
                {
                    httpPost = new HttpPost("https://registrati.it.shop.example/registrati_post.php");
                }
                try
                {
                    // UrlEncodedFormEntity writes the pairs as name=value&name=value in UTF-8. An
                    // unsupported charset is logged and turned into NetworkException.
                    httpPost.setEntity(new UrlEncodedFormEntity(Parametres, "utf-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    LogGrp.printStackTrace(e);
                    throw new NetworkException(e);
                }
                request = httpPost;
                break;
            }

            // Sends the pairs to the base URL plus method as one flat JSON object. Every value
            // stays a string, even text that looks like JSON, which differs from
            // TYPE_POST_WITH_JSON.
            case TYPE_POST:
            {
                String sURL = getBaseUrl(ctx) + method;
                HttpPost httpPost = new HttpPost(sURL);

                httpPost.setHeader("JalvetixAppId", JalvetixConfig.getInstance().getAPP_ID(ctx));
                httpPost.setHeader("JalvetixAppKey", JalvetixConfig.getInstance().getAPI_KEY(ctx));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                httpPost.setHeader("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx));
                JSONObject json = new JSONObject();

                for (int i = 0; i < Parametres.size(); i++)
                {

                    try
                    {
                        // JSONObject.put replaces an existing key, so if a name appears twice the
                        // last value wins. A null value removes the key, so that parameter is left
                        // out of the body.
                        json.put(Parametres.get(i).getName(),Parametres.get(i).getValue());

                    }
                    catch (JSONException e)
                    {
                        throw new NetworkException(e);
                    }

                }
                // The log line is built by withoutSecrets, so password and paymentData values are
                // not printed here.
                LogGrp.d("POST JSON -> " + withoutSecrets(Parametres));
                try
                {
                    httpPost.setEntity(new StringEntity(json.toString(), "utf-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new NetworkException(e);
                }

                request = httpPost;
                break;
            }

            // Every pair is URL-encoded into the query string. For example, storeId=5 and page=1
            // give method?storeId=5&page=1, and a bracketed name such as rangeArray[minPrice] is
            // percent-encoded. A null list cannot be formatted, so GET callers must pass a list.
            case TYPE_GET:
            {
                String getUrl = getBaseUrl(ctx) + method + "?" + URLEncodedUtils.format(Parametres, "utf-8");
                HttpGet httpGet = new HttpGet(getUrl);
                httpGet.setHeader("JalvetixAppId", JalvetixConfig.getInstance().getAPP_ID(ctx));
                httpGet.setHeader("JalvetixAppKey", JalvetixConfig.getInstance().getAPI_KEY(ctx));
                httpGet.setHeader("Accept", "application/json");
                httpGet.setHeader("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx));
                httpGet.setHeader("Content-type", "application/json; charset=UTF-8");

                request = httpGet;
                break;
            }

            // Same headers as TYPE_POST, but values that hold JSON text are sent as nested JSON.
            // Checkout, pre-checkout and coupon calls use this type because their pairs carry
            // serialized addresses, option maps, card data or bracketed filters.
            case TYPE_POST_WITH_JSON:
            {
                HttpPost httpPost = new HttpPost();
                httpPost.setURI(URI.create(getBaseUrl(ctx) + method));
                httpPost.setHeader("JalvetixAppId",  JalvetixConfig.getInstance().getAPP_ID(ctx));
                httpPost.setHeader("JalvetixAppKey", JalvetixConfig.getInstance().getAPI_KEY(ctx));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx));
                httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
                String params = "";
                JSONObject json1;

                // generate JSONObject
                json1 = new JSONObject();

                for (int i = 0; i < Parametres.size(); i++)
                {
                    NameValuePair nvp= Parametres.get(i);
                    if (!isSecretParam(nvp.getName()))
                    {
                        // Secret values are kept out of this debug line only. They are still added
                        // to the body below.
                        LogGrp.d("getvalueNvp -> "+ nvp.getValue());
                    }
                    try
                    {
                        String value = nvp.getValue();
                        // Only values starting with { or [ are parsed. If that parse fails, the
                        // JSONException is thrown before put runs, so that key alone is left out
                        // of the body and the loop moves on to the next pair.
                        json1.put(nvp.getName(), value != null && value.startsWith("{") ? new JSONObject(value) : value != null && value.startsWith("[") ? new JSONArray(value) : value);

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        LogGrp.printStackTrace(e);
                    }
                    // The body is rebuilt after every pair, so after the last pass it holds all of
                    // them; with no pairs it stays the empty string. Values that are themselves
                    // JSON text (starting with { or [) are put as nested JSON: a value "[1,2]" is
                    // sent as the array [1,2], and an address built with JSONObject.toString() is
                    // sent as an object rather than a quoted string. Quotes and backslashes inside
                    // string values stay escaped.
                    params = json1.toString();
                }

                LogGrp.d("params -> " + withoutSecrets(Parametres));


                try
                {
                    httpPost.setEntity(new StringEntity(params,"UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    LogGrp.printStackTrace(e);
                }

                request = httpPost;
                break;
            }

            // method is a complete URL here, not a path on the API. No headers are set and the
            // pair list is never read, so getIPAddress passes null for it.
            case TYPE_GET_IP:
            {
                request = new HttpGet(method);
                break;
            }
        }

        String respuesta;

        try
        {
            // The handler turns the body into text. A response with no entity, or one that cannot
            // be read, produces a null result instead of an exception.
            respuesta = httpclient.execute(request, responseHandler);

        }
        catch (UnknownHostException e1)
        {
            // Each of these catches wraps the cause in NetworkException in the same way. The
            // separate branches only keep the subclasses ahead of IOException, as Java requires,
            // and keep the original cause available for inspection.
            throw new NetworkException(e1);
        }
        catch(SocketTimeoutException e1){
            throw new NetworkException(e1);

        }

        catch (ClientProtocolException e1)
        {
            throw new NetworkException(e1);
        }
        catch (SocketException e1)
        {
            throw new NetworkException(e1);
        }

        catch (IOException e1)
        {
            throw new NetworkException(e1);
        }

        catch (Exception e)
        {
            throw new NetworkException(e);
        }

        // The whole reply text, or null, is written to the debug log under the method name.
        LogGrp.d("WSResponse " + method + ": " + respuesta);

        return respuesta;
    }

    /**
     * Executes a GET on a new DefaultHttpClient, which also replaces the shared field, and returns
     * the open entity stream. The caller must read the stream and close it. Any status other than
     * 200 becomes GrpApiException whose error code is the status number, so a 404 gives code
     * "404". An I/O failure aborts the request and is rethrown as NetworkException.
     */
    private InputStream retrieveStream(String url, HttpGet httpget, Context ctx) throws GrpApiException, NetworkException
    {

        httpclient = new DefaultHttpClient();
        try
        {
            HttpResponse getResponse = httpclient.execute(httpget);
            Integer statusCode = getResponse.getStatusLine().getStatusCode();

            if (statusCode != 200)
            {
                LogGrp.e("Error " + statusCode + " for URL " + url);

                throw new GrpApiException(new ErrorModel(statusCode.toString(), ctx));
            }
            HttpEntity getResponseEntity = getResponse.getEntity();

            // The stream is returned unread. The connection stays in use until the caller finishes
            // with the stream.
            return getResponseEntity.getContent();
        }
        catch (IOException e)
        {
            httpget.abort();
            Log.w(getClass().getSimpleName(), "Error for URL " + url, e);
            throw new NetworkException(e);
        }
    }

    /**
     * Loads full details for a deal and fills the same object through parsegetDealInfo. If the
     * reply status is neither success nor failed, the deal is returned unchanged. A failed status
     * throws GrpApiException through checkQuery.
     */
    public Object getDealInfo(Deal deal, Context ctx) throws NetworkException, GrpApiException, JSONException
    {
        Date requestDate = new Date();

        LogGrp.d("faig getdealinfo " + deal.getProductId());
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String storeId = deal.getOriginalStoreId(ctx);
        // A store id given as a comma list is cut to its first entry: "12,15" sends "12".
        // getOriginalStoreId is called again for each use, so it must keep returning the same
        // value.
        if (deal.getOriginalStoreId(ctx).split(",").length > 1)
        {
            storeId = deal.getOriginalStoreId(ctx).split(",")[0];
        }
        nameValuePairs.add(new BasicNameValuePair("storeId", storeId));
        // The parent's product id is preferred. If reading it throws, for example because the deal
        // has no parent, the deal's own product id is sent instead.
        try
        {
            nameValuePairs.add(new BasicNameValuePair("productId", deal.getParent().getProductId()));
        }
        catch (Exception e)
        {
            nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
            LogGrp.e("Error poniendo id del padre al getDealInfo.");
        }
        nameValuePairs.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx)));
        String datos = webService("getDealInfo", nameValuePairs, TYPE_GET, ctx);
        // Parsing runs only on success, and the pair list is passed on so the timing hit can show
        // which product was asked for.
        if (checkQuery(datos, ctx))
        {
            deal = parsegetDealInfo(datos, deal, ctx,requestDate,nameValuePairs);
        }
        return deal;
    }

    /**
     * Same lookup for a coupon, using its store and product ids. The result is a new Deal, or null
     * when the status is neither success nor failed.
     */
    public Object getDealInfo(Coupon coupon, Context ctx) throws NetworkException, GrpApiException, JSONException
    {
        Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", coupon.getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("productId", coupon.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx)));
        String datos = webService("getDealInfo", nameValuePairs, TYPE_GET, ctx);
        Deal d = null;

        if (checkQuery(datos, ctx))
        {

            d = parsegetDealInfo(datos, null, ctx,requestDate,nameValuePairs);
        }

        return d;
    }

    /**
     * Looks a deal up by SKU through getDealBySku. Unlike getDealInfo, no JalvetixVersion pair is
     * sent. The given deal may be null; it is filled or created by the parser, or returned as it
     * was when the reply is not a success.
     */
    public Object getDealInfobySku(String store_code, String product_id, Deal deal, Context ctx) throws NetworkException, GrpApiException, JSONException
    {
        Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("storeId", store_code));
        nameValuePairs.add(new BasicNameValuePair("sku", product_id));
        String datos = webService("getDealBySku", nameValuePairs, TYPE_GET, ctx);

        if (checkQuery(datos, ctx))
        {

            deal = parsegetDealInfo(datos, deal, ctx, requestDate,nameValuePairs);
        }

        return deal;
    }

    /**
     * Copies the "response" object of a deal reply into deal, creating a new Deal when none is
     * passed. Text fields use optString, so a missing key becomes "". Some fields are required:
     * shoppingcartMin, shoppingcartMax, shoppingMultipleOf, instructionsIdPool, couponStartDate,
     * couponEndDate and isPurchasable. If one of those is missing or not numeric, the exception
     * goes to the caller and the deal is left half filled. At the end the deal is marked fully
     * detailed, added to DealsList and timed.
     */
    public Deal parsegetDealInfo(String response, Deal deal, Context ctx, Date requestDate, List<NameValuePair> params) throws JSONException
    {

        if (deal == null)
        {
            deal = new Deal();
        }

        JSONObject object = new JSONObject(response);
        JSONObject element = object.getJSONObject("response");

        deal.setProductId(element.optString("productId"));

        deal.setTitle(element.optString("shortTitle"));
        deal.setDescription(element.optString("shortDescription"));
        deal.setBillingForm(element.optString("showBillingForm"));
        deal.setLayout(element.optString("layout"));
        deal.setPrice(element.optString("price"));
        deal.setSpecialPrice(element.optString("specialPrice"));
        deal.setDiscount(element.optString("discount"));
        deal.setDesc(element.optString("description"));
        if (element.has("couponStartMode"))
        {
            deal.setCouponStartMode(element.optString("couponStartMode"));
        }
        if (element.has("sku"))
        {
            deal.setSku(element.optString("sku"));
        }
        deal.setTitleDescription(element.optString("title"));
        deal.setImage(element.optString("image"));

        if (!deal.getImage().contains("://"))
        {
            deal.setImage("http:" + deal.getImage());
        }
        deal.setTerms(element.optString("terms"));

        deal.setFeatured(element.optString("featured"));
        deal.setServiticket(element.optString("serviticket"));
        deal.setExtraForm(element.optString("showExtraForm"));

        // Children are parsed with the deal's original store id and the cart multiple the deal
        // held before this parse, because that multiple is only set further down. parseChilds then
        // overwrites the multiple from each child's own shoppingMultipleOf. If the child parse
        // throws, the error is logged and the rest of the deal is still parsed.
        if (element.has("products"))
        {
            try
            {
                deal.setChildProducts(parseChilds(element, deal.getOriginalStoreId(ctx), deal.getMultipleCartSell()));
            }
            catch (Exception eio)
            {
                LogGrp.printStackTrace(eio);
            }

            // Options are read only when hasOptions is the string "true" in any case. getJSONArray
            // then requires multiOptions and throws to the caller if it is missing.
            if (element.optString("hasOptions").equalsIgnoreCase("true"))
            {
                deal.setArrayMultiOptions(parseOptions(element.getJSONArray("multiOptions")));
            }

            // When there is exactly one child, the deal takes over that child's product id. Later
            // getProductId() calls, including the ones that build checkout requests, then send the
            // child's id.
            if (deal.getChildProducts() != null && deal.getChildProducts().size() == 1)
            {
                deal.setProductId(deal.getChildProducts().get(0).getProductId());
            }

        }
        else if (element.optString("hasOptions").equalsIgnoreCase("true"))
        {
            deal.setArrayMultiOptions(parseOptions(element.getJSONArray("multiOptions")));
        }

        // Integer.parseInt on optString: a value of 3 gives 3, while a missing key gives "" and
        // throws NumberFormatException out of this method.
        deal.setMinimCartSell(Integer.parseInt(element.optString("shoppingcartMin")));
        deal.setEndDate(deal.getEndDate());
        deal.setMaxCartSell(Integer.parseInt(element.optString("shoppingcartMax")));
        deal.setMultipleCartSell(Integer.parseInt(element.optString("shoppingMultipleOf")));
        // STATUSFULL marks the deal as carrying full detail, as opposed to the numeric levels that
        // list calls store through setNivellDetall.
        deal.setNivellDetall(DealsList.STATUSFULL);
        deal.setUrl(element.optString("productUrl"));
        deal.setIdPool(element.optString("usesIdpool"));

        // successDetails is optional. When it is missing, the deal keeps whatever value it had
        // before.
        try
        {
            deal.setSuccessDetails(element.getString("successDetails"));
        }
        catch (Exception e)
        {
        }
        // Required: getString throws JSONException to the caller when instructionsIdPool is
        // absent.
        deal.setInstructionsIdPool(element.getString("instructionsIdPool"));
        try
        {
            // Shipping info is optional. When it is missing, only a verbose log line is written
            // and the previous shipping list is kept.
            deal.setShipingInfo(parseShipingInfo(element.getJSONObject("shippingInfo")));
        }
        catch (Exception e)
        {
            LogGrp.v("Error parsing shipping info");
        }
        deal.setUrl(element.optString("productUrl"));
        // When the reply carries no mainCategory, the deal keeps the category it already had.
        deal.setMainCategory(element.optString("mainCategory", deal.getMainCategory()));
        deal.setBillingForm(deal.getBillingForm());

        try
        {
            JSONArray arrayImages = element.getJSONArray("imageGallery");
            ArrayList<String> imgArray = new ArrayList<String>();

            for (int j = 0; j < arrayImages.length(); j++)
            {
                String st = arrayImages.getJSONObject(j).getString("image");
                if (st.contains("http://"))
                {
                    imgArray.add(st);
                }
                else if (st.contains("https://"))
                {
                    String newone = "http://" + (st.split("://"))[1];
                    imgArray.add(newone);
                }
                else
                {
                    imgArray.add("http:" + st);
                }

            }

            deal.setMediaGallery(imgArray);
            deal.setFeatures(parseFeatures(element.getJSONArray("features")));

        }
        catch (Exception eio)
        {
            LogGrp.printStackTrace(eio);

        }
        // Both coupon dates are required and are stored as the raw strings from the reply.
        deal.setStringStartDate(element.getString("couponStartDate"));
        deal.setStringEndDate(element.getString("couponEndDate"));
        deal.setTipo(element.optString("dealType"));
        deal.setInsuranceId(element.optString("insuranceProductId"));
        try
        {

            JSONObject insurance = element.getJSONObject("insuranceInfo");
            deal.setInsuranceConditions(insurance.optString("conditions"));
            deal.setInsurancePrice(JalvetixConfig.getInstance().decimalFunction(insurance.optString("price")));
        }
        catch (Exception e)
        {
            LogGrp.printStackTrace(e);
        }

        // getBoolean also accepts the strings "true" and "false". Any other value, or a missing
        // key, throws to the caller.
        deal.setPurchasable(element.getBoolean("isPurchasable"));
        // The not-purchasable code and label are optional. If either is missing, the exception is
        // only logged.
        try
        {

            deal.setNoPurchasableCode(element.getJSONObject("status").getString("code"));
            deal.setNoPurchasableMessage(element.getJSONObject("status").getString("label"));
        }
        catch (Exception e)
        {
            LogBZ.printStackTrace(e);
        }

        deal.setRestrictionVouchers(element.optString("restrictionVouchers"));

        // The parsed deal is registered in the shared DealsList before it is returned, so list
        // screens see the full detail too.
        ArrayList<Deal> deals = new ArrayList<Deal>();
        deals.add(deal);
        DealsList.getInstance().addDeals(deals);
        // Always reported under "getDealInfo", including when called from getDealInfobySku or
        // getDealInfo(Coupon). The elapsed time runs from the caller's requestDate, so it covers
        // both network and parsing.
        sendTimingGA(requestDate,"getDealInfo",params.toString());
        return deal;
    }

    /**
     * Sends the milliseconds elapsed since date as an analytics timing hit in category API_CALL.
     * The variable is the method name joined directly to the parameter text, for example
     * "getStores[websiteId=2, ...]".
     */
    private void sendTimingGA(Date date,String method,String parameter){
        try
        {
            String method_params = method+parameter;
            LogGrp.d("TIMING DE "+method + " millis " +(new Date().getTime()-date.getTime())+ " PARAMS-> "+method_params);
            long measured_time = new Date().getTime()-date.getTime();
            // Needs JalvetixConfig.currentActivity and its tracker. Any failure, including a null
            // activity, is caught and logged, so timing never fails the API call that triggered
            // it.
            Tracker t = ((JalvetixApplication) JalvetixConfig.currentActivity.getApplication()).getTracker(JalvetixApplication.TrackerName.APP_TRACKER);
            t.send(new HitBuilders.TimingBuilder().setCategory("API_CALL").setValue(measured_time).setVariable(method_params).setLabel("API_CALL").build());

        }
        catch(Exception e){
            LogGrp.e("Error enviando timings");
            LogGrp.printStackTrace(e);

        }
    }

    /**
     * Builds a filtered and sorted getDeals query and passes it to getDealsWithParse at detail
     * level 2. Results arrive through callBack. page, sortType and the four bounds are unboxed or
     * dereferenced, so none of them may be null; category and query are sent only when they are
     * non-null.
     */
    public void getFilterOrderDeals(Context context, String storeId, String category, String query, String sortType, Integer distance, Integer minPrice, Integer maxPrice, Integer minDiscount, Integer maxDiscount, GrpDealsCallBack callBack,Integer page) throws JSONException
    {

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("storeId", storeId));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", page.toString()));
        nvp.add(new BasicNameValuePair("detail", "low"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(context)));
        if (category != null)
        {
            nvp.add(new BasicNameValuePair("attribute", category));
        }
        if (query != null)
        {
            nvp.add(new BasicNameValuePair("query", query));
        }
        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("sortType", sortType));
        // Both gps sorting and a distance filter add lat and lon from the current location, each
        // only when a location is known.
        if (sortType.equals("gps") && JalvetixConfig.getInstance().getLocation() != null)
        {
            nvp.add(new BasicNameValuePair("lat", String.valueOf(JalvetixConfig.getInstance().getLocation().getLatitude())));
            nvp.add(new BasicNameValuePair("lon", String.valueOf(JalvetixConfig.getInstance().getLocation().getLongitude())));
        }
        // A distance of null, 0 or Integer.MAX_VALUE means no distance filter. A filter also needs
        // a known location, otherwise dist is not sent at all.
        if (distance != null && distance > 0 && distance < Integer.MAX_VALUE && JalvetixConfig.getInstance().getLocation() != null)
        {
            nvp.add(new BasicNameValuePair("lat", String.valueOf(JalvetixConfig.getInstance().getLocation().getLatitude())));
            nvp.add(new BasicNameValuePair("lon", String.valueOf(JalvetixConfig.getInstance().getLocation().getLongitude())));

            nvp.add(new BasicNameValuePair("dist", distance.toString()));
        }

        // A bound is sent only when it narrows the range. minPrice and minDiscount must be above
        // 0, maxPrice below Integer.MAX_VALUE and maxDiscount below 100. getSearchDeals passes 0,
        // MAX_VALUE, 0 and 100, so none of the four is sent.
        if (minPrice > 0)
        {
            nvp.add(new BasicNameValuePair("rangeArray[minPrice]", minPrice.toString()));
        }
        if (maxPrice < Integer.MAX_VALUE)
        {
            nvp.add(new BasicNameValuePair("rangeArray[maxPrice]", maxPrice.toString()));
        }
        if (minDiscount > 0)
        {
            nvp.add(new BasicNameValuePair("rangeArray[minDiscount]", minDiscount.toString()));
        }
        if (maxDiscount < 100)
        {
            nvp.add(new BasicNameValuePair("rangeArray[maxDiscount]", maxDiscount.toString()));
        }
        getDealsWithParse(nvp, 2, context, "ALL", callBack);
    }

    /**
     * Asynchronous getDeals request through Ion. The reply is mapped by Gson onto a Deal wrapper
     * whose response field holds the list. Each deal then gets its visibility, detail level and
     * store ids, the list goes into DealsList, and callback.onSucces is called. Transport and
     * parse errors go to callback.onError. A reply whose list is null calls neither callback
     * method.
     */
    public void getDealsWithParse(final List<NameValuePair> Parametres,final Integer detall,final Context ctx,final String visibility,final GrpDealsCallBack callback)
    {
        // The pairs become the query string, URL-encoded the same way as TYPE_GET in webService.
        String getUrl = getBaseUrl(ctx) + "getDeals?" + URLEncodedUtils.format(Parametres, "utf-8");

        final Date requestDate = new Date();
        Ion.with(ctx)
            .load(getUrl)
                .setHeader("JalvetixAppId", JalvetixConfig.getInstance().getAPP_ID(ctx))
                .setHeader("JalvetixAppKey", JalvetixConfig.getInstance().getAPI_KEY(ctx))
                .setHeader("Accept", "application/json")
                .setHeader("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx))
                .asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> jsonObjectResponse) {
                    // A non-null exception means the request or JSON conversion failed. Nothing is
                    // cached, and the callback receives the exception unchanged.
                    if (e != null) {
                        LogGrp.printStackTrace(e);
                        callback.onError(e);
                        return;
                    }
                    Gson gson = new Gson();
                    try {
                        // The whole reply object is mapped onto Deal, and its response field
                        // receives the array of deals.
                        Deal response = gson.fromJson(jsonObjectResponse.getResult(), Deal.class);
                        LogGrp.d("WSResponse " + "GetDeals: " + jsonObjectResponse.getResult());

                        List<Deal> results = response.response;
                        // The timing hit and the callback both depend on a non-null list. A reply
                        // without one is logged and then dropped.
                        if (results != null) {
                            sendTimingGA(requestDate,"getDeals",Parametres.toString());

                            for (Deal deal : results) {
                                try {
                                    deal.setVisibility(visibility);
                                    deal.setNivellDetall(detall);
                                    if (deal.getVisibility().equalsIgnoreCase("local") && deal.isPermanent()) {
                                        LogGrp.e("permanent");
                                    }

                                    // Reads the value of the first pair, so each caller here puts
                                    // storeId first. When it equals
                                    // JalvetixConfig.STORE_SHOPPING_ES, the deal's visibility is
                                    // forced to LOCAL.
                                    if (Parametres.get(0).getValue().equalsIgnoreCase(JalvetixConfig.STORE_SHOPPING_ES)) {
                                        deal.setVisibility("LOCAL");
                                    }

                                    String locationSearchInStore = null;

                                    // The last storeId pair wins. With no storeId pair, null is
                                    // stored as the deal's store id below.
                                    for (NameValuePair nv : Parametres) {
                                        if (nv.getName().equals("storeId")) {
                                            locationSearchInStore = nv.getValue();
                                        }
                                    }
                                    // The store the deal reports is kept as its original store id,
                                    // which detail and checkout calls send later. The store id is
                                    // then replaced by the store that was searched.
                                    deal.setOriginalStoreId(deal.getStore_id(ctx));
                                    deal.setStore_id(locationSearchInStore);
                                    // Shopping and travel deals are attached to the current store,
                                    // overriding the searched store set just above.
                                    if (deal.isShopping(ctx)) {
                                        deal.setStore_id(JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId());
                                    }
                                    if (deal.isTravel(ctx)) {
                                        deal.setStore_id(JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId());
                                    }
                                } catch (Exception eio) {
                                    // An error on one deal is logged and the loop continues, so
                                    // that deal may be only partly tagged but stays in the list.
                                    LogGrp.printStackTrace(eio);
                                }
                            }

                            try {
                                httpGet.abort();
                            } catch (Exception e1) {
                            }

                            // Deals enter the shared cache before the callback runs, so the
                            // callback can already look them up in DealsList.
                            DealsList.getInstance().addDeals(results);

                            callback.onSucces(results);
                        }
                    } catch (Exception er) {
                        // This catch also covers exceptions thrown inside onSucces, so a callback
                        // can receive onError after onSucces.
                        er.printStackTrace();
                        callback.onError(er);
                    }
                }
            });
    }

    /**
     * Builds an HTTP/1.1 client with UTF-8 content, port 80 for http and port 443 for https, using
     * a pooled ThreadSafeClientConnManager. If any step throws, a plain DefaultHttpClient with
     * library defaults is returned instead.
     */
    public HttpClient getNewHttpClient()
    {
        HttpClient client;
        try
        {
            // platform socket factory: checks the server certificate and host name
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The pooled manager allows several requests on this client to run at the same time on
            // different threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        }
        catch (Exception e)
        {
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Method names are appended with no separator, so the configured API URL must already end with
     * whatever the paths need, such as a trailing slash.
     */
    private String getBaseUrl(Context ctx)
    {
        return JalvetixConfig.getInstance().getAPI_URL(ctx);
    }

    /**
     * Checks the common reply envelope. A null reply gives false and status "success" gives true.
     * Status "failed" throws GrpApiException carrying the error code and the two translated
     * messages. Any other status gives false. Text that is not JSON, or that has no status,
     * becomes GrpApiException with code json_error. Most callers return null or skip parsing when
     * this returns false.
     */
    private boolean checkQuery(String respuesta, Context ctx) throws GrpApiException
    {
        boolean resultat = false;
        if (respuesta != null)
        {
            try
            {
                JSONObject check = new JSONObject(respuesta);
                String status = check.getString("status");
                // Comparison is exact and case-sensitive, so a status of "Success" gives false
                // instead of true.
                if (status.equals("failed"))
                {
                    JSONObject error = check.optJSONObject("error");
                    LogGrp.e("API Error received: " + error.toString());
                    String errorCode = error.getString("code");
                    // The translate object must contain both keys "2" and "3". Their texts go to
                    // setMessage and setItmessage. A missing key throws JSONException, which
                    // becomes the json_error exception below.
                    String errorMessage = error.getJSONObject("translate").getString("2");
                    String errorMessageit = error.getJSONObject("translate").getString("3");
                    ErrorModel er = new ErrorModel(errorCode,ctx);
                    er.setMessage(errorMessage);
                    er.setItmessage(errorMessageit);
                    throw new GrpApiException(er);

                }
                else if (status.equals("success"))
                {
                    resultat = true;
                }
            }
            catch (JSONException e)
            {
                LogGrp.printStackTrace(e);
                // JSON problems are reported as an API error instead of a network error, so
                // callers see GrpApiException for both kinds of bad reply.
                throw new GrpApiException(new ErrorModel("json_error", ctx));
            }
        }
        return resultat;
    }

    /**
     * Blocking store list for a website, limited to VISIBLE stores. Returns null unless the status
     * is success.
     */
    public ArrayList<Store> getStores(String webSiteId, Context ctx) throws GrpApiException, NetworkException
    {

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        final Date requestDate = new Date();
        nvp.add(new BasicNameValuePair("websiteId", webSiteId));
        nvp.add(new BasicNameValuePair("storeVisibility", "VISIBLE"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx)));
        String datos = webService("getStores", nvp, TYPE_GET, ctx);

        ArrayList<Store> stores = null;

        if (checkQuery(datos, ctx))
        {
            stores = parseStores(datos, webSiteId, ctx, requestDate, nvp);
        }

        return stores;
    }

    /**
     * Turns the response array into stores and reports the timing hit. A missing response array
     * throws GrpApiException with json_error. A malformed entry is logged and skipped, so the
     * remaining stores are still returned.
     */
    public ArrayList<Store> parseStores(String response, String webSiteId, Context ctx, Date requestDate, List<NameValuePair> params) throws GrpApiException
    {
        ArrayList<Store> stores = new ArrayList<Store>();
        JSONObject obj;
        JSONArray resp;
        try
        {
            obj = new JSONObject(response);
            // getJSONArray requires an actual array. An object or a string under response counts
            // as a JSON error here.
            resp = obj.getJSONArray("response");
        }
        catch (JSONException e)
        {
            throw new GrpApiException(new ErrorModel("json_error", ctx));
        }

        for (int i = 0; i < resp.length(); i++)
        {
            Store c = new Store();

            try
            {
                    // Every field is read with optString, so only a non-object entry can reach the
                    // catch below.
                    JSONObject city = resp.getJSONObject(i);

                    c.setSegmentCode(city.optString("segmentCode"));
                    c.setSegmentLabel(city.optString("title"));
                    c.setStoreCode(city.optString("storeCode"));
                    c.setStoreName(city.optString("t"));
                    c.setStoreId(city.optString("storeId"));
                    // Decimal commas become dots, so "41,38" is stored as "41.38" and can be
                    // parsed as a number later.
                    c.setLatitude(city.optString("latitude").replace(",", "."));
                    c.setLongitude(city.optString("longitude").replace(",", "."));
                    // A store is kept only when its segment code contains neither "_tra" nor
                    // "_ret" and its title is not empty. Titles containing SEGMENT or SPECIALE
                    // NATALE in any case are also dropped.
                    if (!c.getSegmentCode().contains("_tra") && !c.getSegmentCode().contains("_ret") && !c.getSegmentLabel().equalsIgnoreCase("") && !c.getSegmentLabel().toUpperCase().contains("SEGMENT") && !c.getSegmentLabel().toUpperCase().contains("SPECIALE NATALE"))
                    {
                        stores.add(c);
                    }
            }
            catch (JSONException e)
            {
                LogGrp.printStackTrace(e);
            }
        }

        sendTimingGA(requestDate,"getStores",params.toString());

        return stores;
    }

    /**
     * Same parsing and filter as the timed overload, but it takes no request date or pairs and
     * sends no timing hit.
     */
    public ArrayList<Store> parseStores(String response, String webSiteId, Context ctx) throws GrpApiException
    {
        ArrayList<Store> stores = new ArrayList<Store>();
        JSONObject obj;
        JSONArray resp;
        try
        {
            obj = new JSONObject(response);
            resp = obj.getJSONArray("response");
        }
        catch (JSONException e)
        {
            throw new GrpApiException(new ErrorModel("json_error", ctx));
        }

        for (int i = 0; i < resp.length(); i++)
        {
            Store c = new Store();

            try
            {
                    JSONObject city = resp.getJSONObject(i);

                    c.setSegmentCode(city.optString("segmentCode"));
                    c.setSegmentLabel(city.optString("title"));
                    c.setStoreCode(city.optString("storeCode"));
                    c.setStoreName(city.optString("t"));
                    c.setStoreId(city.optString("storeId"));
                    c.setLatitude(city.optString("latitude").replace(",", "."));
                    c.setLongitude(city.optString("longitude").replace(",", "."));
                    if (!c.getSegmentCode().contains("_tra") && !c.getSegmentCode().contains("_ret") && !c.getSegmentLabel().equalsIgnoreCase("") && !c.getSegmentLabel().toUpperCase().contains("SEGMENT") && !c.getSegmentLabel().toUpperCase().contains("SPECIALE NATALE"))
                    {
                        stores.add(c);
                    }
            }
            catch (JSONException e)
            {
                LogGrp.printStackTrace(e);
            }
        }

        return stores;
    }


    /**
     * Home list sorted by "mobile" and narrowed to at most three subcategories the user has
     * clicked. The attribute string lists their ids each followed by a comma. If the first three
     * clicked entries are 7, 3 and 9, it becomes "7,3,9,", and with no clicks it is "" but is
     * still sent. The stored lastFamily preference is also pushed to the Tag Manager data layer.
     */
    public void getHomeSoldDeals(Context context, String storeId, GrpDealsCallBack callback) throws GrpApiException, JalvetixAppException, NetworkException
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("storeId", storeId));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", "1"));
        nvp.add(new BasicNameValuePair("detail", "low"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(context)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("sortType", "mobile"));

        // we need to order the categories with our user criteria
        String attributes = "";
        // The directory task adds to this list from its own thread, so both hold its lock.
        synchronized (JalvetixConfig.getInstance().getAllSubcategories()) {
            // Sorts the shared list in place in the comparator's kLastClick order, so other
            // readers of the list see the new order too.
            Collections.sort(JalvetixConfig.getInstance().getAllSubcategories(), new Category.CategoriesComparator(Category.CategoriesComparator.CategoryOrder.kLastClick));
            int numSubcategories = 0;
            // Only clicks after this fixed date count as real clicks. Stored dates at or before it
            // are treated as never clicked.
            Date defaultDate = JalvetixConfig.getInstance().stringToDate("01-01-1999 00:00:00", "dd-MM-yyyy HH:mm:ss");
            for(Category category : JalvetixConfig.getInstance().getAllSubcategories()){

                if(category.getLastClick().after(defaultDate)){

                    numSubcategories++;
                    // add to the string
                    attributes = attributes + category.getId() + ",";
                }

                // Checked after every entry, so entries without a real click never count toward
                // the limit of three.
                if(numSubcategories==3) break;
            }
        }

        nvp.add(new BasicNameValuePair("attribute",attributes) );
        LogBZ.d("HomeSoldDeals attributes: " + attributes);

        SharedPreferences sp = context.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
        // Pushed only when a lastFamily value has been saved. Otherwise the data layer is left as
        // it was.
        if(sp.getString("lastFamily",null)!=null){
            TagManager.getInstance(context).getDataLayer().push("lastFamily", sp.getString("lastFamily", ""));
        }
        getDealsWithParse(nvp, 1, context, "ALL", callback);
    }

    /**
     * Home list sorted by "mvp": page 1, low detail, all visibilities, stored at detail level 1.
     */
    public void getHomeRatedDeals(Context context, String storeId, GrpDealsCallBack callback) throws GrpApiException, JalvetixAppException, NetworkException
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("storeId", storeId));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", "1"));
        nvp.add(new BasicNameValuePair("detail", "low"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(context)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("sortType", "mvp"));

        getDealsWithParse(nvp, 1, context, "ALL", callback);
    }

    /**
     * Full store listing from page 0 at the requested detail level. type is upper-cased both for
     * storeVisibility and for the visibility stamped on each deal, so "local" becomes "LOCAL".
     */
    public void getDeals(String storeId, Integer detall, String type, Context ctx, GrpDealsCallBack callback) throws NetworkException, GrpApiException, JalvetixAppException
    {
        LogGrp.d("Recuperando deals store " + storeId + " detalle: " + detall + " tipo: " + type);

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("storeId", storeId));
        nvp.add(new BasicNameValuePair("storeVisibility", type.toUpperCase()));
        nvp.add(new BasicNameValuePair("page", "0"));
        nvp.add(new BasicNameValuePair("detail", Integer.toString(detall)));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));

        getDealsWithParse(nvp, detall, ctx, type.toUpperCase(), callback);
    }

    /**
     * Page 1 of one category's deals, sorted by "mobile" and stored at detail level 1.
     */
    public void getCategoryDeals(Context context, String storeId, String categoryId, GrpDealsCallBack callback) throws GrpApiException, JalvetixAppException, NetworkException
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("storeId", storeId));
        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("page", "1"));
        nvp.add(new BasicNameValuePair("detail", "1"));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(context)));
        nvp.add(new BasicNameValuePair("includeNationals", "true"));
        nvp.add(new BasicNameValuePair("attribute", categoryId));
        nvp.add(new BasicNameValuePair("sortType", "mobile"));

        getDealsWithParse(nvp, 1, context, "ALL", callback);
    }

    /**
     * Delegates to getFilterOrderDeals with sort "sel", no category, no distance, page 0 and the
     * neutral bounds 0, MAX_VALUE, 0 and 100, so only the search text narrows the results.
     */
    public void getSearchDeals(Context context, String storeId, String searchQuery, GrpDealsCallBack callback) throws GrpApiException, JalvetixAppException, NetworkException, JSONException
    {
        getFilterOrderDeals(context, storeId, null, searchQuery, "sel", null, 0, Integer.MAX_VALUE, 0, 100, callback,0);
    }

    /**
     * Loads the category tree for a store and website. Returns null unless the status is success.
     */
    public ArrayList<Category> getDirectory(String storeId, Context ctx) throws NetworkException, GrpApiException, JSONException
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        final Date requestDate = new Date();

        nvp.add(new BasicNameValuePair("storeId", storeId));
        nvp.add(new BasicNameValuePair("websiteId", JalvetixConfig.getInstance().getWebSiteId(ctx)));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx)));

        String datos = webService("getDirectory", nvp, TYPE_GET, ctx);
        ArrayList<Category> directory = null;

        // The pairs are passed on so the timing hit shows which store's directory was loaded.
        if (checkQuery(datos, ctx))
        {
            directory = parseDirecotry(datos, ctx,requestDate,nvp);

        }

        return directory;
    }

    /**
     * Builds the category tree from the WS response, merged with categories defined in the Tag
     * Manager container. Subcategories are appended to the shared JalvetixConfig subcategory list
     * along the way.
     */
    public ArrayList<Category> parseDirecotry(String response, Context ctx, Date requestDate,  List<NameValuePair> params) throws GrpApiException, JSONException
    {
        ArrayList<Category> categories = new ArrayList<Category>();

        JSONObject obj;
        JSONArray resp;
        try
        {
            obj = new JSONObject(response);

            resp = obj.getJSONArray("response");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            throw new GrpApiException(new ErrorModel("json_error", ctx));
        }

        // The container's "families" value has to be a JSON array string. Invalid text makes the
        // JSONArray constructor below throw JSONException to the caller.
        String options = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) ctx.getApplicationContext()).getContainer().getString("families");
        LogGrp.d("GTM Categories - " + options);

        // generate a hash map with the GTM Categories.
        HashMap<String, Category> categoryHashMap = new HashMap<String, Category>();
        // Each entry needs an attr, which becomes the map key. name, urlImg and pinned are
        // optional.
        JSONArray arrayCategories = new JSONArray(options);
        Category category ;
        JSONObject jsonCategory;
        for(int i =0; i< arrayCategories.length(); i++){
            category = new Category();
            jsonCategory = arrayCategories.getJSONObject(i);
            category.setName(jsonCategory.optString("name"));
            category.setImgUrl(jsonCategory.optString("urlImg"));
            category.setId(jsonCategory.getString("attr"));
            category.setPinned(jsonCategory.optBoolean("pinned"));

            // Keyed by attr, so a later Tag Manager entry with the same attr replaces the earlier
            // one.
            categoryHashMap.put(category.getId(), category);
            LogGrp.d("Category from GTM - " + category.getName() + ":" + category.isPinned());
        }

        // combine both the categories from the WS and from the GTM
        for (int i = 0; i < resp.length(); i++)
        {
            // Only ids present in the WS reply produce categories. A Tag Manager entry without a
            // WS match is not returned, and a matched one keeps its Tag Manager name, image and
            // pinned flag.
            String id = resp.getJSONObject(i).optString("id");
            category = categoryHashMap.get(id);
            if(category == null) {
                // category not defined in the GTM: build it from the WS data
                category = new Category();
                category.setId(id);
                category.setName(resp.getJSONObject(i).optString("tag"));
                LogGrp.d("Category from WS - " + category.getName() + ":" + category.isPinned());
            }

            // add more info
            category.setPhoto(resp.getJSONObject(i).optString("iconName"));
            category.setLocalizable(resp.getJSONObject(i).optString("localizable"));
            category.setIsTag(resp.getJSONObject(i).optString("isTag"));
            category.setNumDeals(resp.getJSONObject(i).optInt("deals",0));
            // child is required. A WS category without it throws JSONException out of this method.
            JSONArray childs = resp.getJSONObject(i).getJSONArray("child");
            ArrayList<Category> subcategories = new ArrayList<Category>();

            SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
            for (int x = 0; x < childs.length(); x++)
            {
                Category childCategory = new Category();
                childCategory.setId(childs.getJSONObject(x).optString("id"));
                childCategory.setName(childs.getJSONObject(x).optString("tag"));
                childCategory.setIsTag(childs.getJSONObject(x).optString("isTag"));
                childCategory.setNumDeals(childs.getJSONObject(x).optInt("deals"));
                String defaultSubCategoryClick = JalvetixConfig.getInstance().dateToString(JalvetixConfig.getInstance().getLastClickFromCategory(childCategory.getId()), "dd-MM-yyyy HH:mm:ss");
                // The last click is stored under "subcategory_lastclick_<id>" in dd-MM-yyyy
                // HH:mm:ss. The default comes from JalvetixConfig when nothing is stored.
                String lastSubCategoryClick = sp.getString("subcategory_lastclick_" + childCategory.getId(), defaultSubCategoryClick);

                // store last click date
                childCategory.setLastClick(JalvetixConfig.getInstance().stringToDate(lastSubCategoryClick, "dd-MM-yyyy HH:mm:ss"));
                childCategory.setWsPosition(x);

                // Children with zero deals are left out of both lists. Kept children are appended
                // to the shared subcategory list while holding its lock, which getHomeSoldDeals
                // also holds when it sorts the list.
                if(childCategory.getNumDeals() != 0) {
                    subcategories.add(childCategory);
                    synchronized (JalvetixConfig.getInstance().getAllSubcategories()) {
                        JalvetixConfig.getInstance().getAllSubcategories().add(childCategory);
                    }
                }
            }

            // store last click date
            String defaultLastClick = JalvetixConfig.getInstance().dateToString(JalvetixConfig.getInstance().getLastClickFromCategory(category.getId()), "dd-MM-yyyy HH:mm:ss");
            // Same scheme as the children, but under the key category_lastclick_<id>.
            String lastClick = sp.getString("category_lastclick_" + category.getId(), defaultLastClick);
            LogGrp.d("category lastClick: " + lastClick + " - " + category.getName());
            category.setLastClick(JalvetixConfig.getInstance().stringToDate(lastClick, "dd-MM-yyyy HH:mm:ss"));

            category.setSubCategories(subcategories);
            category.setWsPosition(i);
            categories.add(category);
        }

        // The timing hit is sent only after every category has been built.
        sendTimingGA(requestDate,"getDirectory",params.toString());

        return categories;
    }

    /**
     * Loads the signed-in user's vouchers and keeps only those that have not yet expired. Each
     * kept voucher's expiry date is reformatted to day/month/year. Returns null when the status is
     * not success. It reads getUser().getMemberId(), so a user must be signed in.
     */
    public ArrayList<Voucher> getCheques(Context ctx) throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException
    {
        final Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        String datos = webService("getCustomerVouchers", nameValuePairs, TYPE_POST, ctx);

        ArrayList<Voucher> cheques = null;

        JSONObject obj = new JSONObject(datos);

        if (checkQuery(datos, ctx))
        {

            // The response is re-parsed from getString. An array value is returned as its JSON
            // text by getString, so this works whether the server sends an array or a string
            // holding one.
            JSONArray elements = new JSONArray(obj.getString("response"));

            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat dd = new SimpleDateFormat("dd/MM/yyyy");
            cheques = new ArrayList<Voucher>(elements.length());

            for (int i = 0; i < elements.length(); i++)
            {
                Voucher cheque = new Voucher();

                cheque.setId(elements.getJSONObject(i).getString("id").toString());

                try
                {
                    // incrementId is optional, and a missing one leaves the voucher's increment id
                    // unset.
                    cheque.setIncrementid(elements.getJSONObject(i).getString("incrementId").toString());
                }
                catch (Exception e)
                {
                }

                cheque.setCode(elements.getJSONObject(i).getString("voucherTemplateCode").toString());
                cheque.setName(elements.getJSONObject(i).getString("name").toString());
                cheque.setDescription(elements.getJSONObject(i).getString("description").toString());
                cheque.setMinPurchase(elements.getJSONObject(i).getDouble("minPurchase"));
                cheque.setAmount(elements.getJSONObject(i).getDouble("amount"));
                cheque.setExpireDate(elements.getJSONObject(i).getString("expirationDate").toString());
                cheque.setStatus(elements.getJSONObject(i).getString("status"));
                try
                {
                    Date fechaCaducidad = dateFormatter.parse(cheque.getExpireDate());
                    // ponemos la hora al final del día
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(fechaCaducidad);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    fechaCaducidad = cal.getTime();
                    // ponemos de nuevo la fecha pero de un solo digito
                    cheque.setExpireDate(cal.get(Calendar.DAY_OF_MONTH)+"/"+(cal.get(Calendar.MONTH) + 1) +"/"+ cal.get(Calendar.YEAR));

                    // The expiry is moved to 23:59:59 of its day before comparing, so a voucher
                    // stays listed through its last day. A day-5, month-3 expiry is stored as
                    // "5/3/" plus the year, without zero padding.
                    if (cheque.getExpireDate() != null && fechaCaducidad.after(new Date()))
                    {
                        cheques.add(cheque);
                    }
                }
                catch (ParseException e)
                {
                    // A voucher whose expiry date cannot be parsed is not added to the list.
                    e.printStackTrace();
                }
                catch (java.text.ParseException e)
                {
                    e.printStackTrace();
                }
            }

            sendTimingGA(requestDate,"getCustomerVouchers",nameValuePairs.toString());

        }

        return cheques;

    }

    /**
     * Returns the ids of shipping_cost_info entries whose enable is "1" in any case. On a JSON
     * error it returns the ids collected so far, which is an empty list when the array itself is
     * missing.
     */
    public ArrayList<String> parseShipingInfo(JSONObject o)
    {
        ArrayList<String> temp = new ArrayList<String>();
        try
        {
            for (int i = 0; i < o.getJSONArray("shipping_cost_info").length(); i++)
            {
                if (o.getJSONArray("shipping_cost_info").getJSONObject(i).getString("enable").equalsIgnoreCase("1"))
                {
                    temp.add(o.getJSONArray("shipping_cost_info").getJSONObject(i).getString("id"));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return temp;
    }

    /**
     * Turns multiOptions into MultiOption objects, each holding its list of definitions. title,
     * price, sku and type are required in first-level definitions, and a missing one throws to the
     * caller. Second-level related entries fall back to "" instead. An option with no definition
     * array gets an empty list.
     */
    public ArrayList<MultiOption> parseOptions(JSONArray options) throws JSONException
    {
        ArrayList<MultiOption> multioptionsArray = new ArrayList<MultiOption>();

        JSONObject option;

        for (int i = 0; i < options.length(); i++)
        {
            MultiOption mo = new MultiOption();
            // Elements may be objects or strings that hold JSON objects. Both forms are accepted.
            if (options.get(i) instanceof JSONObject)
            {
                option = options.getJSONObject(i);
            }
            else
            {
                option = new JSONObject(options.getString(i));
            }

            mo.setTitle(option.optString("title"));

            JSONArray arrayDefinition = option.optJSONArray("definition");
            DefinitionMultiOption df;
            ArrayList<DefinitionMultiOption> defArray = new ArrayList<DefinitionMultiOption>();

            // optJSONArray returns null both when the key is absent and when its value is not an
            // array.
            if (arrayDefinition != null)
            {
                for (int x = 0; x < arrayDefinition.length(); x++)
                {
                    df = new DefinitionMultiOption();

                    df.setTitle(arrayDefinition.getJSONObject(x).getString("title"));
                    df.setPrice(arrayDefinition.getJSONObject(x).getString("price"));
                    df.setSku(arrayDefinition.getJSONObject(x).getString("sku"));
                    df.setType(arrayDefinition.getJSONObject(x).getString("type"));
                    df.setRelatedTitle(arrayDefinition.getJSONObject(x).optString("relatedTitle"));

                    // Nested choices are appended to the list returned by getArraySegundoNivel on
                    // the parent definition.
                    if (arrayDefinition.getJSONObject(x).has("related"))
                    {
                        JSONArray arraysegundonivel = arrayDefinition.getJSONObject(x).getJSONArray("related");

                        for (int z = 0; z < arraysegundonivel.length(); z++)
                        {
                            DefinitionMultiOption df2 = new DefinitionMultiOption();
                            df2.setTitle(arraysegundonivel.getJSONObject(z).optString("title"));
                            df2.setPrice(arraysegundonivel.getJSONObject(z).optString("price"));
                            df2.setSku(arraysegundonivel.getJSONObject(z).optString("sku"));
                            df2.setType(arraysegundonivel.getJSONObject(z).optString("type"));

                            df.getArraySegundoNivel().add(df2);
                        }
                    }

                    defArray.add(df);
                }
            }

            mo.setOptions(defArray);

            multioptionsArray.add(mo);

        }

        return multioptionsArray;

    }

    /**
     * optString turns non-string items into their text, so [ "Wifi", 3 ] gives "Wifi" and "3".
     */
    public ArrayList<String> parseFeatures(JSONArray array) throws JSONException
    {
        ArrayList<String> features = new ArrayList<String>();

        for (int i = 0; i < array.length(); i++)
        {
            features.add(array.optString(i).toString());
        }

        return features;
    }

    /**
     * Builds one child Deal per entry of products, where each entry is an object or a string
     * holding one. All children get the given store id. A missing isPurchasable, or any other
     * uncaught JSONException, ends the loop at the outer catch, so the list holds only the
     * children parsed before the bad entry.
     */
    public ArrayList<Deal> parseChilds(JSONObject obj, String storeid, int multiple)
    {
        ArrayList<Deal> childrens = new ArrayList<Deal>();
        Deal deal;
        JSONArray array;
        try
        {
            array = obj.getJSONArray("products");
            JSONObject object;

            for (int i = 0; i < array.length(); i++)
            {

                deal = new Deal();
                // A string element is parsed into an object. Text that is not an object throws
                // JSONException and ends the loop through the outer catch.
                if (array.get(i) instanceof JSONObject)
                {
                    object = array.getJSONObject(i);
                }
                else
                {
                    object = new JSONObject(array.getString(i));
                }

                deal.setProductId(object.optString("productId"));
                deal.setTitle(object.optString("shortTitle"));
                deal.setTitleDescription(object.optString("title"));
                try
                {

                    // Only the first geolocation is kept. A missing or empty array, or a
                    // coordinate that is not a number, is printed and leaves the child without
                    // locations.
                    JSONArray arrayg = (JSONArray) object.get("geoLocations");
                    ArrayList<Loc> geolocationsarray = new ArrayList<Loc>();
                    JSONObject firstLocation = (JSONObject) arrayg.get(0);
                    Loc loc = new Loc();
                    loc.setAddress(firstLocation.optString("address"));
                    loc.setLatitude(Double.parseDouble(firstLocation.optString("latitude")));
                    loc.setLongitude(Double.parseDouble(firstLocation.optString("longitude")));
                    geolocationsarray.add(loc);
                    deal.setArrayGeoLocations(geolocationsarray);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                deal.setDesc(object.optString("description"));
                // The description is set from title here and overwritten further down with
                // shortDescription, which is the value that stays.
                deal.setDescription(object.optString("title"));
                deal.setServiticket(object.optString("serviticket"));
                deal.setDesc(object.optString("description"));

                // Prices come from a nested prices object when there is one, otherwise from the
                // entry itself. Either way the price is passed through decimalFunction, and a
                // failing price conversion is only logged.
                if (object.has("prices"))
                {
                    JSONObject prices = object.getJSONObject("prices");
                    String special = prices.optString("price");
                    try
                    {
                        deal.setPrice(JalvetixConfig.getInstance().decimalFunction(special));
                    }
                    catch (Exception e)
                    {
                        LogGrp.printStackTrace(e);
                    }
                    deal.setSpecialPrice(JalvetixConfig.getInstance().decimalFunction(prices.optString("specialPrice")));
                    deal.setDiscount(prices.optString("discount"));
                }
                else
                {
                    try
                    {
                        deal.setPrice(JalvetixConfig.getInstance().decimalFunction(object.optString("price")));
                    }
                    catch (Exception e)
                    {
                        LogGrp.printStackTrace(e);
                    }
                    deal.setSpecialPrice(JalvetixConfig.getInstance().decimalFunction(object.optString("specialPrice")));
                    deal.setDiscount(object.optString("discount"));
                }

                deal.setFeatured(object.optString("featured"));
                JSONArray features = object.optJSONArray("features");
                deal.setDescription(object.optString("shortDescription"));
                if (features != null)
                {
                    deal.setAttributesString(features.toString());
                    deal.setFeatures(parseFeatures(features));
                }

                deal.setTerms(object.optString("terms"));
                deal.setMultipleCartSell(multiple);
                deal.setSku(object.optString("sku"));
                deal.setStore_id(storeid);
                deal.setBillingForm(object.optString("showBillingForm"));
                deal.setImage(object.optString("image"));

                deal.setHidePrice(object.optString("hidePrice"));

                // Without a shippingInfo object, both shipping flags fall back to "0" so later
                // checks always find a value.
                try
                {
                    deal.setUsesShipping(object.getJSONObject("shippingInfo").optString("shipping_info"));
                    deal.setShippingStore(object.getJSONObject("shippingInfo").getString("shipping_store"));
                }
                catch (Exception e)
                {
                    deal.setUsesShipping("0");
                    deal.setShippingStore("0");
                }

                try
                {
                    deal.setShipingInfo(parseShipingInfo(object.getJSONObject("shippingInfo")));
                }
                catch (Exception e)
                {
                }
                deal.setIsInStock(object.optString("isInStock"));
                // A missing orderSort becomes 999, stored as the string "999".
                deal.setOrderSort(Integer.toString(object.optInt("orderSort", 999)));
                deal.setLocalizable(object.optString("isLocalizable"));
                deal.setInsuranceForm(object.optString("showInsuranceForm"));
                deal.setMinimCartSell(object.optInt("shoppingcartMin"));
                deal.setExtraForm(object.optString("showExtraForm"));
                deal.setMaxCartSell(object.optInt("shoppingcartMax"));
                deal.setTopDeal(object.optBoolean("topDeal", false));
                deal.setInitialDateMin(object.optString("initialDateMin"));
                // Replaces the multiple passed in by the caller. A missing key gives 0.
                deal.setMultipleCartSell(object.optInt("shoppingMultipleOf"));
                deal.setHasoptions(object.optString("hasOptions"));
                deal.setBillingForm(object.optString("showBillingForm"));

                try
                {
                    // Reads multiOptions from the raw array element. A string element or a missing
                    // key throws, is logged, and leaves the child's options unset.
                    deal.setArrayMultiOptions(parseOptions(array.getJSONObject(i).getJSONArray("multiOptions")));

                }
                catch (Exception e)
                {
                    LogGrp.printStackTrace(e);
                }

                String startDateString = object.optString("couponStartDate");
                String endDateString = object.optString("couponEndDate");

                deal.setStringStartDate(startDateString);
                deal.setStringEndDate(endDateString);
                deal.setInstructionsIdPool(object.optString("instructionsIdPool"));
                deal.setSuccessDetails(object.optString("successDetails"));
                deal.setIdPool(object.optString("usesIdpool"));

                try
                {
                    JSONObject insurance = object.getJSONObject("insuranceInfo");
                    deal.setInsuranceConditions(insurance.optString("conditions"));
                    deal.setInsurancePrice(JalvetixConfig.getInstance().decimalFunction(insurance.optString("price")));
                }
                catch (Exception e)
                {
                }
                // Required: a missing or non-boolean isPurchasable ends parsing of the whole
                // children list.
                deal.setPurchasable(object.getBoolean("isPurchasable"));
                try
                {
                    deal.setNoPurchasableCode(object.getJSONObject("status").getString("code"));
                    deal.setNoPurchasableMessage(object.getJSONObject("status").getString("label"));
                }
                catch (Exception e)
                {
                    LogBZ.printStackTrace(e);
                }

                childrens.add(deal);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return childrens;
    }

    /**
     * Lists the payment methods for a product. A null store_code falls back to the current store's
     * code. There is no checkQuery here, so a reply without a response array throws JSONException,
     * including a reply with a failed status. Missing method fields become "".
     */
    public ArrayList<PayMethod> getPayMethodsAvailable(String store_code, String productid, Context ctx) throws ClientProtocolException, IOException, JSONException, NetworkException
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        Date requestDate = new Date();

        if (store_code != null)
        {
            nameValuePairs.add(new BasicNameValuePair("storeId", store_code));
        }
        else
        {
            nameValuePairs.add(new BasicNameValuePair("storeId", JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreCode()));
        }

        nameValuePairs.add(new BasicNameValuePair("productId", productid));
        nameValuePairs.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx)));
        String result = webService("getAvailablePaymentMethods", nameValuePairs, TYPE_GET, ctx);

        // A null reply from webService is not checked before parsing and fails here.
        JSONObject obj = new JSONObject(result);
        JSONArray jsonMethods = obj.getJSONArray("response");

        ArrayList<PayMethod> metodes = new ArrayList<PayMethod>();

        for (int i = 0; i < jsonMethods.length(); i++)
        {
            PayMethod payM = new PayMethod();
            payM.setId(jsonMethods.getJSONObject(i).optString("id"));
            payM.setCode(jsonMethods.getJSONObject(i).optString("code"));
            payM.setCcTypes(jsonMethods.getJSONObject(i).optString("ccTypes"));
            payM.setTitle(jsonMethods.getJSONObject(i).optString("title"));
            payM.setMinimalPrice(jsonMethods.getJSONObject(i).optString("minimalPrice"));
            payM.setIsHosted(jsonMethods.getJSONObject(i).optString("isHosted"));
            payM.setIsFree(jsonMethods.getJSONObject(i).optString("isFree"));
            metodes.add(payM);

        }

        sendTimingGA(requestDate,"getAvailablePaymentMethods",nameValuePairs.toString());

        return metodes;
    }


    /**
     * Sends email, password and website id as a flat JSON post. On success the profile is parsed
     * and JalvetixConfig is told about the sign-in. A failed status throws GrpApiException, and
     * any other status returns null without signing in.
     */
    public User loginUser(String mail, String pass, Activity ctx) throws NetworkException, GrpApiException, JSONException {

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        nvp.add(new BasicNameValuePair("email", mail));

        final Date requestDate = new Date();

        nvp.add(new BasicNameValuePair("password", pass));
        nvp.add(new BasicNameValuePair("websiteId", JalvetixConfig.getInstance().getWebSiteId(ctx).toString()));

        String result = webService("login",nvp, TYPE_POST, ctx);

        User user = null;

        // getId() of the parsed user is passed on, so sign-in gets "" when the reply has no id.
        if(checkQuery(result,ctx)){
            user = parseUser(result,ctx, requestDate, nvp);
            JalvetixConfig.getInstance().onUserSignIn(ctx, user.getId());
        }
        return user;
    }

    /**
     * Finds the device's public address by fetching a page and returning the first regex match.
     * The URL and pattern come from the Tag Manager keys ip-url and ip-regex, with built-in
     * defaults when either key is null. The default pattern matches four dot-separated digit
     * groups. The result is "error" when the request fails or nothing matches.
     */
    public String getIPAddress(Context ctx)
    {
        String tempUrl = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) ctx.getApplicationContext()).getContainer().getString("ip-url");
        String FULL_URL = null;

        // Only null triggers the default URL. An empty string from the container is used as it is.
        if (tempUrl == null)
        {
            FULL_URL = "http://checkip.dyndns.org";
        }
        else
        {
            FULL_URL = tempUrl;
        }

        String tempregex = ContainerHolderSingleton.getContainerHolder((JalvetixApplication) ctx.getApplicationContext()).getContainer().getString("ip-regex");
        String IP_REGEX = null;
        if (tempregex == null)
        {
            IP_REGEX = "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+";
        }
        else
        {
            IP_REGEX = tempregex;
        }

        Pattern pattern;
        Matcher matcher;

        // "error" is also what checkout requests send as ip when the lookup fails.
        String ip = "error";
        try
        {
            pattern = Pattern.compile(IP_REGEX);

            // TYPE_GET_IP treats the first argument as the full URL and never reads the null pair
            // list.
            String response = webService(FULL_URL, null, TYPE_GET_IP, ctx);
            matcher = pattern.matcher(response);
            if (matcher.find())
            {
                ip = matcher.group();
            }
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     * Creates an account through the JSON-object webService, which runs on the shared httpclient,
     * then logs in with the same credentials and returns that User. The payload includes the
     * public address, the current store id and its segment code as a one-element selectedSegments
     * array. A failed status throws GrpApiException, and any other non-success returns null.
     */
    public User registerUser(Activity ctx, String mail, String pass, String name, String lastname) throws NetworkException, GrpApiException, JSONException
    {
        final Date requestDate = new Date();

        JSONObject objectToSend = new JSONObject();
        objectToSend.put("email", mail);
        objectToSend.put("password", pass);
        objectToSend.put("firstName", name);
        objectToSend.put("lastName", lastname);
        objectToSend.put("ip", getIPAddress(ctx));
        objectToSend.put("registrationSource", "API-android");
        objectToSend.put("marketingCode",ctx.getResources().getString(R.string.mktc));
        objectToSend.put("storeId",JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId());

        JSONArray cityArray = new JSONArray();
        // A one-element array holding the current store's segment code.
        cityArray.put(JalvetixConfig.getInstance().getCurrentStore(ctx).getSegmentCode());

        objectToSend.put("selectedSegments", cityArray);
        String result = null;
        try
        {
            // An encoding failure is only printed and leaves result null. checkQuery treats null
            // as not-success, so null is returned.
            result = webService("createCustomer", objectToSend, ctx);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        // The payload is copied through its text, so removing the password affects only the copy
        // used as the timing label, not the object that was sent.
        JSONObject trackedObject = new JSONObject(objectToSend.toString());
        trackedObject.remove("password");
        sendTimingGA(requestDate,"createCustomer",trackedObject.toString());

        // Timing has already been sent above, so it is reported whether or not the account was
        // created.
        if (checkQuery(result, ctx))
        {
            return loginUser(mail, pass, ctx);
        }
        else
        {
            return null;
        }
    }

    /**
     * Maps the response object onto a User. Addresses come from optJSONObject, which gives null
     * when a key is absent, and the address parsers then return empty addresses. The timing label
     * is built with withoutSecrets, so the password is left out of it.
     */
    private User parseUser(String response, Context ctx, Date requestDate, List<NameValuePair> params)throws GrpApiException, JSONException {

        User user = new User();
        JSONObject obj;
        try {
            obj = new JSONObject(response);
        } catch (JSONException e) {
            throw new GrpApiException(new ErrorModel("json_error",ctx));
        }

        user.setMemberId(obj.getJSONObject("response").optString("memberId"));
        user.setName(obj.getJSONObject("response").optString("firstName"));
        user.setLastName(obj.getJSONObject("response").optString("lastName"));
        user.setMail(obj.getJSONObject("response").optString("email"));
        user.setId(obj.getJSONObject("response").optString("id"));
        user.setRefererShortUrl(obj.getJSONObject("response").optString("refererShortUrl"));
        user.setBillingAddress(parseBillingAddress(obj.getJSONObject("response").optJSONObject("billingAddress")));
        user.setShippingAddress(parseShippingAddress(obj.getJSONObject("response").optJSONObject("shippingAddress")));
        // lastBuyDate is read from the top-level object, not from inside response.
        user.setLastBuyDate(obj.optString("lastBuyDate"));
        sendTimingGA(requestDate,"login",withoutSecrets(params));
        return user;
    }

    /**
     * A null object makes the first optString throw, and the catch then returns an empty Address.
     * Any field missing from the object becomes "".
     */
    private Address parseBillingAddress(JSONObject response){
        Address address = new Address();
        try {
            address.setName(response.optString("billingSocial"));
            address.setPhone(response.optString("billingAddressPhone"));
            address.setStreet(response.optString("billingAddressStreet"));
            // The street is copied into address too, because the checkout bodies send
            // getAddress().
            address.setAddress(address.getStreet());
            address.setCity(response.optString("billingAddressCity"));
            address.setAdditional(response.optString("billingAddressAdditional"));
            address.setState(response.optString("billingAddressState"));
            address.setPersonalId(response.optString("billingAddressPersonalId"));
            address.setPostCode(response.optString("billingAddressPostalCode"));
            address.setDoor(response.optString("billingAddressDoor"));
            address.setFloor(response.optString("billingAddressFloor"));
            address.setNoResident(response.optString("noResident"));
            address.setNumber(response.optString("billingAddressNumber"));
        } catch (Exception e){
            LogGrp.printStackTrace(e);
        }
        return address;
    }

    /**
     * Same null handling as the billing parser. The street is also copied into address.
     */
    private Address parseShippingAddress(JSONObject response){
        Address address = new Address();
        try {
            address.setName(response.optString("shippingName"));
            address.setLastName(response.optString("shippingSurnames"));
            address.setStreet(response.optString("shippingAddressStreet"));
            address.setAddress(address.getStreet());
            address.setPhone(response.optString("shippingAddressPhone"));

            address.setNumber(response.optString("shippingAddressNumber"));
            address.setDoor(response.optString("shippingAddressDoor"));
            address.setFloor(response.optString("shippingAddressFloor"));

            address.setAdditional(response.optString("shippingAddressAditional"));
            address.setCity(response.optString("shippingAddressCity"));
            address.setState(response.optString("shippingAddressState"));
            address.setPostCode(response.optString("shippingAddressPostalCode"));
            address.setCountry(response.optString("shippingAddressCountry"));
            // The state value fills both state and province, and province is the field that
            // checkout and pre-checkout send.
            address.setProvince(response.optString("shippingAddressState"));
            address.setMobile(response.optString("shippingAddressFree1"));
            address.setPersonalId(response.optString("shippingAddressPersonalId"));

        } catch (Exception e){
            LogGrp.printStackTrace(e);
        }
        return address;
    }

    /**
     * Posts a support message. memberId is added only when a user is signed in. Returns "succes"
     * on success and null on any other non-failed status; a failed status throws GrpApiException.
     */
    public String contacto(final String mail, final String missatge, Context ctx) throws NetworkException, GrpApiException
    {
        final Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("from", mail));
        nameValuePairs.add(new BasicNameValuePair("websiteId", JalvetixConfig.getInstance().getWebSiteId(ctx)));
        nameValuePairs.add(new BasicNameValuePair("app", "Android_App"));
        nameValuePairs.add(new BasicNameValuePair("text", missatge));
        // Without a signed-in user the message is sent without a member id.
        if (JalvetixConfig.getInstance().getUser() != null)
        {
            nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        }

        String result = webService("sendSupportMail", nameValuePairs, TYPE_POST, ctx);

        // Timing is sent before the status check, so failed attempts are timed too.
        sendTimingGA(requestDate,"sendSupportMail",nameValuePairs.toString());

        if (checkQuery(result, ctx))
        {
            return "succes";
        }
        else
        {
            return null;
        }
    }

    /**
     * Asks the service to send a new password to mail for this website. Returns "succes" or null,
     * or throws GrpApiException on a failed status.
     */
    public String newPassword(String mail, Context ctx) throws ClientProtocolException, IOException, JSONException, GrpApiException, NetworkException
    {
        final Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("email", mail));
        nameValuePairs.add(new BasicNameValuePair("websiteId", JalvetixConfig.getInstance().getWebSiteId(ctx)));

        String result = webService("sendNewPassword", nameValuePairs, TYPE_POST, ctx);

        if (checkQuery(result, ctx))
        {
            sendTimingGA(requestDate,"sendNewPassword",nameValuePairs.toString());

            return "succes";
        }
        else
        {
            return null;
        }
    }

    /**
     * Fetches the signed-in user's sponsor link. A failed request returns null, a non-success
     * status returns "", and a failed status throws GrpApiException. On success the sponsorlink
     * field is required.
     */
    public String getLinkMGM(Context ctx) throws JSONException, GrpApiException
    {
        final Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        String result = "";
        try {
            result = webService("getSponsorLink", nameValuePairs, TYPE_POST, ctx);
            sendTimingGA(requestDate,"getSponsorLink",nameValuePairs.toString());

        } catch(Exception eio){
            eio.printStackTrace();
            // Any exception from the request, NetworkException included, is printed and turned
            // into null.
            return null;
        }


        if (checkQuery(result, ctx))
        {
            JSONObject jsonMGM = new JSONObject(result);
            return jsonMGM.getJSONObject("response").getString("sponsorlink");
        }
        else { return ""; }
    }

    /**
     * Orders coupons by creation day, newest first. Coupons created on the same day are ordered by
     * end date, earliest first. Both createdOn strings are parsed as yyyy-MM-dd, and a parse error
     * is printed instead of thrown.
     */
    public class ValesComparator
       implements Comparator<Coupon>
   {
       @Override
       public int compare(Coupon coupon1, Coupon coupon2)
       {

           int resultat =0;

           Date d1 = new Date();
           Date d2 = new Date();
           SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
           String strFecha = coupon1.getCreatedOn();
           String strFecha2 = coupon2.getCreatedOn();

           try {
               d1 = formatoDelTexto.parse(strFecha);
               d2 = formatoDelTexto.parse(strFecha2);

           }
           catch (ParseException ex)
           {
               ex.printStackTrace();
           } catch (java.text.ParseException e) {
               e.printStackTrace();
           }

           // Arguments are swapped on purpose (d2 vs d1), which gives descending order by creation
           // day.
           int comparacio = d2.compareTo(d1);

           // When either parse fails, the dates not yet parsed keep the moment this compare
           // started.
           if(d2.equals(d1)){


               Date endDate = coupon1.getEndDate();
               Date endDate2 = coupon2.getEndDate();

               resultat = endDate.compareTo(endDate2);

           }else{
               resultat = comparacio;
           }


           return resultat;

       }

   }

    /**
     * Turns a getCustomerCoupons reply into coupons sorted by ValesComparator. Returns null when
     * the status is not success, and logs and returns null when it is failed, since the outer
     * catch takes GrpApiException too. A response that is not an array gives an empty list. If an
     * entry lacks couponState or a coupon date, or a location is missing a field, the list built
     * so far is returned unsorted.
     */
    private ArrayList<Coupon> parseVales(Context ctx, String response){
        ArrayList<Coupon> vales = null;
        try
        {
            // The GrpApiException from a failed status is caught by the outer catch, so it never
            // reaches callers of this method.
            if (checkQuery(response, ctx))
            {
                JSONObject obj = new JSONObject(response);
                JSONArray elements;

                try
                {
                    // getString followed by a re-parse accepts both an array value and a string
                    // holding one. Anything else ends with an empty list.
                    elements = new JSONArray(obj.getString("response"));
                }
                catch (Exception e)
                {
                    return new ArrayList<Coupon>();
                }

                if (elements.length() == 0)
                {
                    vales = new ArrayList<Coupon>();
                }
                else
                {

                    vales = new ArrayList<Coupon>(elements.length());
                }

                for (int i = 0; i < elements.length(); i++)
                {

                    Coupon vale = new Coupon();

                    vale.setProductId(elements.getJSONObject(i).optString("productId").toString());
                    vale.setCouponCode(elements.getJSONObject(i).optString("couponCode"));
                    try {
                        vale.setAllowRedemption(elements.getJSONObject(i).optString("allowRedemption"));
                        vale.setShowCuponDates(elements.getJSONObject(i).optString("showCouponDates"));
                    } catch (Exception e){
                        LogGrp.e("Error recuperando datos de redemption y fecha.");
                    }
                    vale.setMainCategory(elements.getJSONObject(i).optString("mainCategory"));
                    vale.setInstructionsIdPool(elements.getJSONObject(i).optString("productInstructionsIdpool").toString());
                    vale.setProductUrl(elements.getJSONObject(i).optString("productUrl").toString());
                    vale.setIsmultiproduct(elements.getJSONObject(i).optBoolean("isMultiproduct"));
                    vale.setTitle(elements.getJSONObject(i).optString("productShortTitle").toString());
                    vale.setParentShortTitle(elements.getJSONObject(i).optString("campaignShortTitle").toString());
                    vale.setOrderState(elements.getJSONObject(i).optString("orderState").toString());
                    if (elements.getJSONObject(i).has("shippingPrice"))
                    {
                        vale.setShippingPrice(elements.getJSONObject(i).optString("shippingPrice"));
                    }
                    vale.setLocalizable(elements.getJSONObject(i).optString("isLocalizable"));
                    vale.setCouponForEmail(elements.getJSONObject(i).optString("couponForName"));
                    vale.setCouponState(elements.getJSONObject(i).getString("couponState").toString());
                    vale.setImageUrl(elements.getJSONObject(i).optString("productImagenUrl"));

                    if (elements.getJSONObject(i).has("productLocation"))
                    {
                        JSONArray locations = elements.getJSONObject(i).getJSONArray("productLocation");
                        ArrayList<Loc> locats = new ArrayList<Loc>();
                        JSONObject locs;
                        Loc loc;
                        for (int j = 0; j < locations.length(); j++)
                        {
                            locs = locations.getJSONObject(j);
                            loc = new Loc();
                            loc.setAddress(locs.getString("address"));
                            loc.setLatitude(locs.getDouble("latitude"));
                            loc.setLongitude(locs.getDouble("longitude"));
                            locats.add(loc);
                        }
                        vale.setCuponLocations(locats);
                    }
                    // A protocol-relative image path gets an "http:" prefix, the same rule
                    // parsegetDealInfo applies to deal images.
                    if (!vale.getImageUrl().contains("://"))
                    {
                        vale.setImageUrl("http:".concat(vale.getImageUrl()));
                    }

                    vale.setBarCode(elements.getJSONObject(i).optString("couponBarCode"));
                    vale.setUrlPdf(elements.getJSONObject(i).optString("couponPdfUrl").toString());
                    vale.setShortDescription(elements.getJSONObject(i).optString("productShortDescription").toString());
                    String endDateString = elements.getJSONObject(i).getString("couponEndDate");
                    String startDateString = elements.getJSONObject(i).getString("couponStartDate");
                    vale.setOrderId(elements.getJSONObject(i).optString("orderIncrementId"));
                    vale.setFeatured(elements.getJSONObject(i).optString("productFeatured").toString());
                    vale.setStoreId(elements.getJSONObject(i).optString("orderStoreId"));
                    // Start and end dates are parsed as yyyy-MM-dd. One that fails to parse is
                    // printed and leaves that date unset.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    try
                    {
                        Date endDate = formatter.parse(endDateString);
                        vale.setEndDate(endDate);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (java.text.ParseException e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        Date startDate = formatter.parse(startDateString);
                        vale.setStartDate(startDate);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (java.text.ParseException e)
                    {
                        e.printStackTrace();
                    }
                    vale.setCondiciones(elements.getJSONObject(i).optString("productTerms").toString());
                    vale.setIdPool(elements.getJSONObject(i).optString("couponIdPool").toString());
                    vale.setCreatedOn(elements.getJSONObject(i).optString("createdOn").toString());


                    vale.setGift(elements.getJSONObject(i).optBoolean("couponIsGift",false));

                    vales.add(vale);
                }

                // Sorted in place before the list is returned. Parsing always runs to the end
                // before the sort is applied.
                Collections.sort(vales,new ValesComparator());
                return vales;

            }

        } catch (Exception e) {
            LogGrp.printStackTrace(e);
        }
        return vales;
    }

    /**
     * Loads the signed-in user's coupons filtered by state and expiry. expired is sent as "true"
     * or "false", and null sends "all".
     */
    public ArrayList<Coupon> getVales(Context ctx, String status, Boolean expired) throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException
    {
        final Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        // The status is wrapped in brackets: "1,2" becomes "[1,2]", and TYPE_POST_WITH_JSON then
        // sends it as a JSON array. If the bracketed text is not valid JSON, the whole filter is
        // left out of the body.
        nameValuePairs.add(new BasicNameValuePair("filterByCouponState", "[" + status + "]"));

        if (expired != null)
        {
            nameValuePairs.add(new BasicNameValuePair("expired", expired ? "true" : "false"));
        }
        else
        {
            nameValuePairs.add(new BasicNameValuePair("expired", "all"));
        }

        String response = webService("getCustomerCoupons", nameValuePairs, TYPE_POST_WITH_JSON, ctx);

        // Timing is sent before the reply is checked, so failed and empty replies are timed as
        // well.
        sendTimingGA(requestDate,"getCustomerCoupons",nameValuePairs.toString());

        return parseVales(ctx, response);


    }


    /**
     * Validates the cart with the server before payment. It sends the member, store, product,
     * payment method, quantity, optional voucher and promo code, pickup flag, province and chosen
     * options. On a status that is neither success nor failed, it shows the raw reply through
     * showError and returns null. A failed status throws before that point.
     */
    public String preCheckOutValidation(Deal deal, String method, Voucher voucher, String codeCity, Context ctx, String promoCode) throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException
    {
        final Date requestDate = new Date();

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", deal.getOriginalStoreId(ctx)));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity())));
        if (voucher != null)
        {
            nameValuePairs.add(new BasicNameValuePair("selectedVoucherId", voucher.getId()));
        }
        if (promoCode!=null){
            nameValuePairs.add(new BasicNameValuePair("promocode",promoCode));
        }
        // The pickup flag is sent only when it is set. When it is not set, no shippingStore pair
        // is sent.
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda())
        {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }

        // The province comes from the shipping address, or from billing when there is no shipping
        // address. A travel address adds another province pair below, and since the JSON body
        // keeps the last put, the travel province wins.
        if(JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress()!=null){
            nameValuePairs.add(new BasicNameValuePair("province",JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getProvince()));
        }

        if(JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress()==null && JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress()!=null){
            nameValuePairs.add(new BasicNameValuePair("province",JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getProvince()));
        }
        // A null province value removes the key from the JSON body, so a travel address without a
        // province also drops an earlier province.
        if(JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress()!=null){
            nameValuePairs.add(new BasicNameValuePair("province",JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getProvince()));
        }
        if (deal.getSelectedDefinitions() != null && deal.getSelectedDefinitions().size() > 0)
        {
            JSONObject optionObject = new JSONObject();

            // Keys are 1-based: two selected choices give option1 and option2, each mapped to its
            // title. The map is sent as a nested JSON object.
            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++)
            {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }

            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }
        String result = webService("preCheckoutValidation", nameValuePairs, TYPE_POST_WITH_JSON, ctx);

        sendTimingGA(requestDate,"preCheckoutValidation",nameValuePairs.toString());

        // The validated reply is returned unparsed, and the caller reads the totals from it.
        if (checkQuery(result, ctx))
        {
            return result;
        }
        else
        {
            JalvetixConfig.getInstance().showError(ctx, result);
        }
        return null;
    }

    /**
     * Pre-checkout used for shipping costs. The payment method id is fixed and the province comes
     * from the caller instead of the cart's addresses. Timing is sent only on success, and a
     * non-success status calls showError with the raw reply and returns null.
     */
    public String preCheckOutValidationEnvios(Deal deal, Voucher voucher, Context ctx, String province) throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException
    {
        final Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", deal.getOriginalStoreId(ctx)));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity())));
        // A fixed placeholder method id, so shipping can be validated before the user has picked a
        // way to pay.
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", "dummy|2"));

        if (voucher != null)
        {
            nameValuePairs.add(new BasicNameValuePair("selectedVoucherId", voucher.getId()));
        }

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda())
        {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }
        nameValuePairs.add(new BasicNameValuePair("province", province));
        if (deal.getSelectedDefinitions() != null && deal.getSelectedDefinitions().size() > 0)
        {
            JSONObject optionObject = new JSONObject();

            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++)
            {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }

            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }
        String result = webService("preCheckoutValidation", nameValuePairs, TYPE_POST_WITH_JSON, ctx);

        if (checkQuery(result, ctx))
        {
            sendTimingGA(requestDate,"preCheckoutValidation",nameValuePairs.toString());

            return result;
        }
        else
        {
            JalvetixConfig.getInstance().showError(ctx, result);
            return null;
        }
    }

    /**
     * Builds the userTracking JSON text sent with each checkout. It holds the referral URL when
     * one is set, a device name from getDeviceName, a fixed app version and the advertising id. If
     * the advertising id lookup fails, the error is printed and deviceId is left out.
     * AdvertisingIdClient blocks, so this must run off the main thread.
     */
    public String getTrackUser(Context ctx)
    {
        JSONObject objectTrack = new JSONObject();
        try
        {


            // An empty or null referral URL means the referer-url key is left out entirely.
            if(referalUrl != null && !referalUrl.equalsIgnoreCase("")){
                objectTrack.put("referer-url", referalUrl);
            }

            // A recent time replaces the plain URL with the URL plus ?ts= and the time in
            // yyyyMMddHHmmss, using the device time zone.
            if(timeStampDateReferalUrl != 0) {
                long now = System.currentTimeMillis();
                // Whole minutes, rounded down: 119 seconds ago gives 1, and 60 minutes 59 seconds
                // gives 60, which still passes the check below.
                int minutes = (int) ((now - timeStampDateReferalUrl)/1000/60);
                if(minutes <= 60){
                    Timestamp stamp = new Timestamp(timeStampDateReferalUrl);
                    Date date = new Date(stamp.getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String fecha = sdf.format(date);

                    objectTrack.put("referer-url", referalUrl + "?ts="+fecha);
                }
            }


            objectTrack.put("user-agent", getDeviceName());

            objectTrack.put("appversion", "android-6.1-132");

            try {
                // Only these three Play services exceptions are caught here. Anything else goes to
                // the caller.
                objectTrack.put("deviceId", AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId());
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return objectTrack.toString();
    }

    /**
     * Avoids repeating the maker's name. A model that already starts with the manufacturer is used
     * alone; otherwise the result is the capitalized manufacturer, a space and the model, so
     * "acme" with "X1" gives "Acme X1". The prefix check is case-sensitive.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character. A null or empty value gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Checkout for serviticket deals. The id pools and instructions are stored in JalvetixConfig
     * when present. Returns the instructions text, "" if absent, or null on a non-success status.
     */
    public String checkoutServiticket(Deal deal, String method, Context ctx) throws JSONException, UnsupportedEncodingException, NetworkException, GrpApiException
    {
        // The timing clock starts before the address lookup and the tracking build, so both are
        // included in the reported duration.
        final Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        // Builds the tracking JSON text here, which waits for the advertising id lookup.
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("ip", getIPAddress(ctx)));

        // If the user or cart cannot be read, the amount falls back to "1" instead of failing the
        // checkout.
        try
        {
            nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity())));
        }
        catch (Exception e)
        {
            nameValuePairs.add(new BasicNameValuePair("amount", "1"));
        }

        nameValuePairs.add(new BasicNameValuePair("marketingCode", ctx.getResources().getString(R.string.mktc)));

        if (deal.getSelectedDefinitions() != null && deal.getSelectedDefinitions().size() > 0)
        {
            JSONObject optionObject = new JSONObject();

            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++)
            {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }

            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));

        }
        // Option and tracking values starting with { are sent as nested JSON objects, not strings.
        String respuesta = webService("checkout", nameValuePairs, TYPE_POST_WITH_JSON, ctx);

        LogGrp.d("response de checkout serviticket " + respuesta);

        if (checkQuery(respuesta, ctx))
        {
            sendTimingGA(requestDate,"checkout",nameValuePairs.toString());

            JSONObject object = new JSONObject(respuesta);
            JSONObject elements = object.getJSONObject("response");
            // The id pools and instructions are saved in JalvetixConfig only when id_pools is
            // present. A missing instructions_idpool is stored as "".
            if (elements.has("id_pools"))
            {
                ArrayList<String> idpools = new ArrayList<String>();
                JSONArray ids = elements.getJSONArray("id_pools");
                for (int i = 0; i < ids.length(); i++)
                {
                    idpools.add(ids.getString(i));
                }
                JalvetixConfig.getInstance().setIdPools(idpools);
                JalvetixConfig.getInstance().setInstructionIdPool(elements.optString("instructions_idpool"));
            }
            // Returns "" when the reply has no instructions_idpool, which callers can tell apart
            // from the null returned on a non-success status.
            return elements.optString("instructions_idpool");
        }
        else
        {
            return null;
        }
    }

    /**
     * Checkout that sends no card data. It adds the pickup flag, addresses with their remember
     * flags, voucher, promo code, options and insurance choice from the cart. Addresses, voucher
     * and promo code are added inside one try, so an exception partway, such as a missing cart, is
     * logged and the request still goes out with the pairs added so far. Returns the order's
     * incrementId, "" if the reply lacks it, or null when the status is not success.
     */
    public String checkOutFree(Deal deal, String method, Context ctx) throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException
    {
        final Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("ip", getIPAddress(ctx)));

        try
        {
            nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity())));
        }
        catch (Exception e)
        {
            nameValuePairs.add(new BasicNameValuePair("amount", "1"));
        }

        nameValuePairs.add(new BasicNameValuePair("marketingCode", ctx.getResources().getString(R.string.mktc)));

        // Each address object is sent as JSON text, which TYPE_POST_WITH_JSON nests as an object.
        try
        {
            if (JalvetixConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda())
            {
                nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
            }

            // The travel address and the shipping address both use the name shippingAddress. When
            // both exist, the shipping address is added later and is the one the JSON body keeps.
            if(JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress()!=null){
                JSONObject extraFormObject = new JSONObject();
                extraFormObject.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getName());
                extraFormObject.put("surnames", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getLastName());
                extraFormObject.put("phone", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getPhone());
                extraFormObject.put("free1", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getMobile());
                nameValuePairs.add(new BasicNameValuePair("shippingAddress", extraFormObject.toString()));
            }

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress() != null)
            {
                JSONObject shippingAdress = new JSONObject();

                shippingAdress.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getName());
                shippingAdress.put("surnames", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getLastName());
                shippingAdress.put("phone", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPhone());
                shippingAdress.put("address", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAddress());
                shippingAdress.put("postalCode", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPostCode());
                shippingAdress.put("city", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getCity());
                shippingAdress.put("province", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getProvince());
                shippingAdress.put("additionalData", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAdditional());

                if (JalvetixConfig.getInstance().getUser().getMiCarro().getRememberShipping())
                {
                    nameValuePairs.add(new BasicNameValuePair("rememberShipping", "1"));
                }
                else
                {
                    nameValuePairs.add(new BasicNameValuePair("rememberShipping", "0"));
                }

                nameValuePairs.add(new BasicNameValuePair("shippingAddress", shippingAdress.toString()));
            }

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getCheque() != null)
            {
                nameValuePairs.add(new BasicNameValuePair("voucherId", JalvetixConfig.getInstance().getUser().getMiCarro().getCheque().getId()));
            }

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode() != null)
            {
                nameValuePairs.add(new BasicNameValuePair("promocode", JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname()));
            }

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress() != null)
            {
                JSONObject billingAddress = new JSONObject();

                billingAddress.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getName());
                billingAddress.put("personalId", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getPersonalId());
                billingAddress.put("address", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getAddress());
                billingAddress.put("postalCode", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getPostCode());
                billingAddress.put("province", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getProvince());
                billingAddress.put("city", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getCity());

                if (!JalvetixConfig.getInstance().getUser().getMiCarro().getResidente())
                {
                    billingAddress.put("noResident", "1");
                }

                if (JalvetixConfig.getInstance().getUser().getMiCarro().getRememberBilling())
                {
                    nameValuePairs.add(new BasicNameValuePair("rememberBilling", "1"));
                }
                else
                {
                    nameValuePairs.add(new BasicNameValuePair("rememberBilling", "0"));
                }

                nameValuePairs.add(new BasicNameValuePair("billingAddress", billingAddress.toString()));
            }
        }
        catch (Exception e)
        {
            LogGrp.printStackTrace(e);
        }
        if (deal.getSelectedDefinitions() != null && deal.getSelectedDefinitions().size() > 0)
        {
            JSONObject optionObject = new JSONObject();
            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++)
            {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }

            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }

        try
        {

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getCheque() != null)
            {
                nameValuePairs.add(new BasicNameValuePair("voucherId", JalvetixConfig.getInstance().getUser().getMiCarro().getCheque().getId()));
            }
            // The literal string "null" and the empty string both count as no insurance selected.
            if (JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId() != null && !JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase("null") && !JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase(""))
            {
                nameValuePairs.add(new BasicNameValuePair("insuranceSelection", JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId()));
            }
        }
        catch (Exception e)
        {
            LogGrp.printStackTrace(e);

        }
        // Sent even if the pair building above failed partway, using whatever pairs were
        // collected.
        String respuesta = webService("checkout", nameValuePairs, TYPE_POST_WITH_JSON, ctx);

        LogGrp.d("response de checkoutfree " + respuesta);

        if (checkQuery(respuesta, ctx))
        {
            sendTimingGA(requestDate,"checkout",nameValuePairs.toString());

            JSONObject object = new JSONObject(respuesta);
            JSONObject elements = object.getJSONObject("response");

            if (elements.has("id_pools"))
            {
                ArrayList<String> idpools = new ArrayList<String>();
                JSONArray ids = elements.getJSONArray("id_pools");
                for (int i = 0; i < ids.length(); i++)
                {
                    idpools.add(ids.getString(i));
                }
                JalvetixConfig.getInstance().setIdPools(idpools);
                JalvetixConfig.getInstance().setInstructionIdPool(elements.optString("instructions_idpool"));
            }
            // optString returns "" when incrementId is missing, unlike checkOut, which requires
            // it.
            return elements.optString("incrementId");
        }
        else
        {
            return null;
        }
    }

    /**
     * Card checkout. It has the same cart-driven pairs as checkOutFree, plus paymentData holding
     * the card fields. For website "3" the addresses also carry number, floor and door. Unlike
     * checkOutFree, the address building is not inside a try, so a missing cart throws to the
     * caller. Returns the required incrementId, or null when the status is not success.
     */
    public String checkOut(Deal deal, String method, String id_cheque, String promocode, String codeCity, Context ctx, String cc_number, String cc_cid, String cc_exp_month, String cc_exp_year) throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException
    {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        final Date requestDate = new Date();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId()));
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", method));
        nameValuePairs.add(new BasicNameValuePair("productId", deal.getProductId()));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity())));
        nameValuePairs.add(new BasicNameValuePair("marketingCode", ctx.getResources().getString(R.string.mktc)));
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));
        nameValuePairs.add(new BasicNameValuePair("ip", getIPAddress(ctx)));

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda())
        {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }

        if(JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress()!=null){
            JSONObject extraFormObject = new JSONObject();
            extraFormObject.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getName());
            extraFormObject.put("surnames", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getLastName());
            extraFormObject.put("phone", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getPhone());
            extraFormObject.put("free1", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getMobile());
            nameValuePairs.add(new BasicNameValuePair("shippingAddress", extraFormObject.toString()));
        }

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress() != null)
        {
            JSONObject shippingAdress = new JSONObject();

            shippingAdress.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getName());
            shippingAdress.put("surnames", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getLastName());
            shippingAdress.put("phone", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPhone());
            shippingAdress.put("address", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAddress());
            shippingAdress.put("postalCode", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPostCode());
            shippingAdress.put("city", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getCity());
            shippingAdress.put("province", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getProvince());
            shippingAdress.put("additionalData", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAdditional());

            // Website id "3", in any case, adds the street number, floor and door fields to the
            // shipping address.
            if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3"))
            {
                shippingAdress.put("number", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getNumber());
                shippingAdress.put("floor", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getFloor());
                shippingAdress.put("door", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getDoor());
            }

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getRememberShipping())
            {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "1"));
            }
            else
            {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "0"));
            }
            nameValuePairs.add(new BasicNameValuePair("shippingAddress", shippingAdress.toString()));
        }

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress() != null)
        {
            JSONObject billingAddress = new JSONObject();

            billingAddress.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getName());
            billingAddress.put("personalId", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getPersonalId());
            billingAddress.put("address", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getAddress());
            billingAddress.put("postalCode", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getPostCode());
            billingAddress.put("province", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getProvince());
            billingAddress.put("city", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getCity());

            if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3"))
            {
                billingAddress.put("number", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getNumber());
                billingAddress.put("floor", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getFloor());
                billingAddress.put("door", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getDoor());
            }

            if (!JalvetixConfig.getInstance().getUser().getMiCarro().getResidente())
            {
                billingAddress.put("noResident", "1");
            }
            nameValuePairs.add(new BasicNameValuePair("billingAddress", billingAddress.toString()));

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getRememberBilling())
            {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "1"));
            }
            else
            {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "0"));
            }
        }

        if (deal.getSelectedDefinitions() != null && deal.getSelectedDefinitions().size() > 0)
        {
            JSONObject optionObject = new JSONObject();

            for (int i = 1; i <= deal.getSelectedDefinitions().size(); i++)
            {
                optionObject.put("option" + i, deal.getSelectedDefinitions().get(i - 1).getTitle());
            }

            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }

        // The card object's text starts with {, so TYPE_POST_WITH_JSON sends it as a nested
        // object. Its name is on the secret list, so withoutSecrets leaves it out of the printed
        // and timing text.
        JSONObject PayMethodobject = new JSONObject();
        PayMethodobject.put("cc_number", cc_number);
        PayMethodobject.put("cc_cid", cc_cid);
        PayMethodobject.put("cc_exp_month", cc_exp_month);
        PayMethodobject.put("cc_exp_year", cc_exp_year);
        nameValuePairs.add(new BasicNameValuePair("paymentData", PayMethodobject.toString()));

        // Province is sent only when codeCity is neither null nor empty.
        if (codeCity != null && !codeCity.equals(""))
        {
            nameValuePairs.add(new BasicNameValuePair("province", codeCity));
        }
        if (id_cheque != null)
        {
            nameValuePairs.add(new BasicNameValuePair("voucherId", id_cheque));
        }
        if (promocode != null)
        {
            nameValuePairs.add(new BasicNameValuePair("promocode", promocode));
        }
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId() != null && !JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase("null") && !JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase(""))
        {
            nameValuePairs.add(new BasicNameValuePair("insuranceSelection", JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId()));
        }
        // Printed to standard output, not through LogGrp, but still without the secret entries.
        System.out.println("envio checkout " + withoutSecrets(nameValuePairs));

        String result = webService("checkout", nameValuePairs, TYPE_POST_WITH_JSON, ctx);

        if (checkQuery(result, ctx))
        {
            System.out.println("respuesta " + result);

            sendTimingGA(requestDate,"checkout",withoutSecrets(nameValuePairs));

            JSONObject object = new JSONObject(result);
            JSONObject elements = object.getJSONObject("response");

            // getString throws JSONException when incrementId is missing, even after a success
            // status.
            return elements.getString("incrementId");
        }
        else
        {
            return null;
        }
    }

    /**
     * Checkout built entirely from the cart in JalvetixConfig: its deal, payment method,
     * addresses, voucher, promo code and insurance. On success the reply is turned by parsePaypal
     * into a redirect URL. On any other non-failed status the raw reply text is returned, so
     * callers may get either a URL or JSON text. A failed status throws GrpApiException.
     */
    public String goToPaypalWithAdress(String mktc, Context ctx) throws ClientProtocolException, IOException, JSONException, NetworkException, GrpApiException
    {
        final Date requestDate = new Date();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nameValuePairs.add(new BasicNameValuePair("storeId", JalvetixConfig.getInstance().getCurrentStore(ctx).getStoreId()));
        // The cart must have a payment method and a deal set, because their ids are read directly
        // here.
        nameValuePairs.add(new BasicNameValuePair("paymentMethodId", JalvetixConfig.getInstance().getUser().getMiCarro().getPayMethod().getId()));
        nameValuePairs.add(new BasicNameValuePair("productId", JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getProductId()));
        nameValuePairs.add(new BasicNameValuePair("userTracking", getTrackUser(ctx)));
        nameValuePairs.add(new BasicNameValuePair("ip", getIPAddress(ctx)));
        nameValuePairs.add(new BasicNameValuePair("amount", Integer.toString(JalvetixConfig.getInstance().getUser().getMiCarro().getQuantity())));

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getRecogidaEnTienda())
        {
            nameValuePairs.add(new BasicNameValuePair("shippingStore", "1"));
        }
        nameValuePairs.add(new BasicNameValuePair("marketingCode", mktc));
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId() != null && !JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase("null") && !JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId().equalsIgnoreCase(""))
        {
            nameValuePairs.add(new BasicNameValuePair("insuranceSelection", JalvetixConfig.getInstance().getUser().getMiCarro().getInsuranceId()));
        }

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress() != null)
        {
            JSONObject shippingAdress = new JSONObject();

            shippingAdress.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getName());
            shippingAdress.put("surnames", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getLastName());
            shippingAdress.put("phone", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPhone());
            shippingAdress.put("address", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAddress());
            shippingAdress.put("postalCode", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getPostCode());
            shippingAdress.put("city", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getCity());
            shippingAdress.put("province", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getProvince());
            shippingAdress.put("additionalData", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getAdditional());

            if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3"))
            {
                shippingAdress.put("number", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getNumber());
                shippingAdress.put("floor", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getFloor());
                shippingAdress.put("door", JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress().getDoor());
            }

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getRememberShipping())
            {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "1"));
            }
            else
            {
                nameValuePairs.add(new BasicNameValuePair("rememberShipping", "0"));
            }
            nameValuePairs.add(new BasicNameValuePair("shippingAddress", shippingAdress.toString()));
        }

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getCheque() != null)
        {
            nameValuePairs.add(new BasicNameValuePair("voucherId", JalvetixConfig.getInstance().getUser().getMiCarro().getCheque().getId()));
        }
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode() != null)
        {
            nameValuePairs.add(new BasicNameValuePair("promocode", JalvetixConfig.getInstance().getUser().getMiCarro().getPromocode().getIdname()));
        }

        if (JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress() != null)
        {
            JSONObject billingAddress = new JSONObject();

            billingAddress.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getName());
            billingAddress.put("personalId", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getPersonalId());
            billingAddress.put("address", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getAddress());
            billingAddress.put("postalCode", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getPostCode());
            billingAddress.put("province", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getProvince());
            billingAddress.put("city", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getCity());

            if (!JalvetixConfig.getInstance().getUser().getMiCarro().getResidente())
            {
                billingAddress.put("noResident", "1");
            }

            if (JalvetixConfig.getInstance().getUser().getMiCarro().getRememberBilling())
            {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "1"));
            }
            else
            {
                nameValuePairs.add(new BasicNameValuePair("rememberBilling", "0"));
            }
            if (JalvetixConfig.getInstance().getWebSiteId(ctx).equalsIgnoreCase("3"))
            {
                billingAddress.put("number", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getNumber());
                billingAddress.put("floor", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getFloor());
                billingAddress.put("door", JalvetixConfig.getInstance().getUser().getMiCarro().getBillingAddress().getDoor());
            }

            nameValuePairs.add(new BasicNameValuePair("billingAddress", billingAddress.toString()));
        }

        // Options are taken from the cart's deal, not from a deal argument.
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getSelectedDefinitions() != null && JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getSelectedDefinitions().size() > 0)
        {
            JSONObject optionObject = new JSONObject();

            for (int i = 1; i <= JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getSelectedDefinitions().size(); i++)
            {
                optionObject.put("option" + i, JalvetixConfig.getInstance().getUser().getMiCarro().getDeal().getSelectedDefinitions().get(i - 1).getTitle());
            }

            String s = new String(optionObject.toString().getBytes(), "UTF-8");
            nameValuePairs.add(new BasicNameValuePair("multioptionsSelection", s));
        }

        // The travel address is sent only when there is no shipping address, so the two never
        // compete for the shippingAddress key here.
        if (JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress() != null && JalvetixConfig.getInstance().getUser().getMiCarro().getShippingAdress() == null)
        {
            JSONObject extraFormObject = new JSONObject();
            extraFormObject.put("name", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getName());
            extraFormObject.put("surnames", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getLastName());
            extraFormObject.put("phone", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getPhone());
            extraFormObject.put("free1", JalvetixConfig.getInstance().getUser().getMiCarro().getTravelAddress().getMobile());
            nameValuePairs.add(new BasicNameValuePair("shippingAddress", extraFormObject.toString()));
        }

        String result = webService("checkout", nameValuePairs, TYPE_POST_WITH_JSON, ctx);
        if (checkQuery(result, ctx))
        {
            sendTimingGA(requestDate,"checkout",nameValuePairs.toString());

            // parsePaypal runs checkQuery again on the same text before building the URL.
            result = parsePaypal(result, ctx);
        }
        return result;

    }

    /**
     * Blocking getDeals for several stores, with no version or page pair. It reads the body
     * through retrieveStream and Gson and marks every deal as detail level 1. Unlike
     * getDealsWithParse, nothing is added to DealsList and no store ids are rewritten.
     */
    public ArrayList<Deal> getDealsAllStores(String stores, Context ctx) throws GrpApiException, NetworkException
    {
        final Date requestDate = new Date();

        // stores must end with one extra character, which is cut off: "12,15," sends
        // storeId=12,15. An empty string throws StringIndexOutOfBoundsException.
        String s = stores.substring(0, stores.length() - 1);
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();

        nvp.add(new BasicNameValuePair("storeId", s));
        LogGrp.d("envio petidion de pedir deals stores " + s);

        nvp.add(new BasicNameValuePair("storeVisibility", "ALL"));
        nvp.add(new BasicNameValuePair("detail", "1"));

        System.setProperty("http.keepAlive", "false");


        String getUrl = getBaseUrl(ctx) + "getDeals?" + URLEncodedUtils.format(nvp, "utf-8");
        HttpGet httpGet = new HttpGet(getUrl);
        httpGet.setHeader("JalvetixAppId", JalvetixConfig.getInstance().getAPP_ID(ctx));
        httpGet.setHeader("JalvetixAppKey", JalvetixConfig.getInstance().getAPI_KEY(ctx));
        httpGet.setHeader("Accept", "application/json");
        httpGet.setHeader("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx));
        httpGet.setHeader("Content-type", "application/json; charset=UTF-8");


        // A non-200 status becomes GrpApiException and an I/O error becomes NetworkException, both
        // before any parsing starts.
        InputStream source = retrieveStream(httpGet.getURI().toString(), httpGet, ctx);

        Gson gson = new Gson();

        Reader reader = new InputStreamReader(source);

        // The reply is mapped onto the Deal wrapper, whose response field holds the list that is
        // copied below.
        Deal response = gson.fromJson(reader, Deal.class);

        ArrayList<Deal> results = new ArrayList<Deal>(response.response);

        sendTimingGA(requestDate,"getDeals",nvp.toString());

        // A deal whose geolocation getter throws is simply passed over, and it stays in the
        // results.
        for (Deal d : results)
        {
            try
            {
                d.setNivellDetall(1);
                d.getArrayGeoLocations();
            }
            catch (Exception e)
            {
                continue;
            }
        }

        return results;
    }

    /**
     * Validates a coupon by PIN and barcode through the Android validation channel. Returns the
     * integer in response when the status is success, otherwise null; a failed status throws
     * GrpApiException.
     */
    public Integer checkPinCouponRedemption(String pin, String barCode, Context ctx) throws NetworkException, JSONException, GrpApiException
    {

        List<NameValuePair> nvp = new ArrayList<NameValuePair>();


        final Date requestDate = new Date();

        nvp.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nvp.add(new BasicNameValuePair("codBarcode", barCode));
        nvp.add(new BasicNameValuePair("pin", pin));
        nvp.add(new BasicNameValuePair("ip", "127.0.0.1"));
        nvp.add(new BasicNameValuePair("validationChannel", "Android"));

        String result = webService("validateCouponByPIN", nvp, TYPE_POST, ctx);
        if (checkQuery(result, ctx))
        {
            JSONObject obj = new JSONObject(result);

            sendTimingGA(requestDate,"validateCouponByPIN",nvp.toString());

            // getInt also accepts a numeric string such as "1". A value that is not a number
            // throws JSONException.
            return obj.getInt("response");
        }
        else
        {
            return null;
        }
    }

    /**
     * Checks a promo code for the website without a member or email. Returns the parsed code on
     * success and null otherwise; a failed status throws GrpApiException.
     */
    public PromoCode checkPromoCode(String promoCode, Context ctx) throws NetworkException, GrpApiException, JSONException
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        final Date requestDate = new Date();

        // memberId and email are sent as empty strings, not left out.
        nvp.add(new BasicNameValuePair("memberId", ""));
        nvp.add(new BasicNameValuePair("promocode", promoCode));
        nvp.add(new BasicNameValuePair("email", ""));
        nvp.add(new BasicNameValuePair("websiteId", JalvetixConfig.getInstance().getWebSiteId(ctx)));

        PromoCode code;
        String result = webService("checkPromocode", nvp, TYPE_POST, ctx);
        if (checkQuery(result, ctx))
        {
            sendTimingGA(requestDate,"checkPromocode",nvp.toString());
            code = parsePromoCode(result, promoCode);

        }
        else
        {
            code = null;
        }
        return code;

    }

    /**
     * Builds a PromoCode from the response object, using idname as the code text.
     */
    public PromoCode parsePromoCode(String response, String idname) throws JSONException
    {
        PromoCode promo = new PromoCode();

        JSONObject resp = new JSONObject(response).getJSONObject("response");


        // optInt gives 0 for a missing key and optDouble gives NaN, so a missing discount is NaN,
        // not 0.
        promo.setMaxUsesCustomer(resp.optInt("maxUsesPerCustomer"));
        promo.setMaxUsesVoucher(resp.optInt("maxUsesPerVoucher"));
        promo.setDiscount(resp.optDouble("discountAmount"));
        promo.setMinPurchase(resp.optDouble("minPurchaseAmount"));
        promo.setIdname(idname);
        // The current time in milliseconds, so two parses of the same code get different internal
        // ids.
        promo.setInternalId(System.currentTimeMillis());

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        // Both dates are optional and parsed as yyyy-MM-dd. A missing or malformed date leaves
        // that bound unset without any log.
        try
        {
            Date from = formatter.parse(resp.optString("fromDate"));
            promo.setFromDate(from);
        }
        catch (Exception e)
        {

        }

        try
        {
            Date to = formatter.parse(resp.optString("toDate"));
            promo.setToDate(to);
        }
        catch (Exception e)
        {

        }



        return promo;
    }

    /**
     * Builds a redirect URL from a checkout reply. Returns null when the status is not success,
     * and a failed status throws through checkQuery.
     */
    public String parsePaypal(String st, Context ctx) throws JSONException, ClientProtocolException, IOException, GrpApiException
    {
        String str = null;
        if (checkQuery(st, ctx))
        {
            JSONObject elem = new JSONObject(st);
            elem = elem.getJSONObject("response");

            JSONObject postParams = elem.getJSONObject("postParams");

            String postUrl = elem.getString("postUrl");
            String urlOK = "http://www.shop.example/ok.html";
            String urlKO = "http://www.shop.example/ko.html";


            Iterator<String> it = postParams.keys();
            String key;
            String val;

            // The result is postUrl, then "/-/", then key=value pairs joined by &, in the order
            // JSONObject's iterator gives. urlOK and urlKO are replaced by fixed pages. Values are
            // appended without URL encoding.
            str = postUrl + "/-/";

            while (it.hasNext())
            {
                key = it.next();
                val = postParams.getString(key);
                // Only the urlOK and urlKO keys are rewritten. Every other value is copied as it
                // is, converted to text.
                if (key.equals("urlOK"))
                {
                    str = str + key + "=" + urlOK + "&";
                }
                else if (key.equals("urlKO"))
                {
                    str = str + key + "=" + urlKO + "&";
                }
                else
                {
                    str = str + key + "=" + val + "&";
                }
            }

            // Cuts the final character. With postUrl P and {a:1} this gives P/-/a=1; with no keys
            // it removes the last slash instead, giving P/-.
            str = str.substring(0, str.length() - 1);
        }

        return str;
    }

    /**
     * Fetches the insurance price and conditions for a product and quantity into a new Deal.
     * Returns null unless the status is success.
     */
    public Deal getInsurancePrice(String productId, String quantity, Context ctx) throws NetworkException, GrpApiException, JSONException
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        final Date requestDate = new Date();

        nvp.add(new BasicNameValuePair("productId", productId));
        nvp.add(new BasicNameValuePair("amount", quantity));
        nvp.add(new BasicNameValuePair("JalvetixVersion", JalvetixConfig.getInstance().getJalvetixVersion(ctx)));

        Deal d = null;
        String respuesta = webService("getInsurance", nvp, TYPE_GET, ctx);
        if (checkQuery(respuesta, ctx))
        {

            JSONObject object = new JSONObject(respuesta);
            d = new Deal();
            JSONObject resp = object.getJSONObject("response");
            // A price that decimalFunction cannot convert is ignored, which leaves the insurance
            // price unset.
            try
            {
                d.setInsurancePrice(JalvetixConfig.getInstance().decimalFunction(resp.optString("price")));

            }
            catch (Exception e)
            {

            }
            d.setInsuranceConditions(resp.optString("conditions"));
            sendTimingGA(requestDate,"getInsurance",nvp.toString());

        }

        return d;
    }

    /**
     * Returns the couponIdPool of every coupon in one order, selected by its increment id. Returns
     * null unless the status is success, and each entry must have a couponIdPool.
     */
    public ArrayList<String> getAllCustomerCoupons(String id, Context ctx) throws NetworkException, GrpApiException, JSONException
    {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>();
        final Date requestDate = new Date();

        nvp.add(new BasicNameValuePair("memberId", JalvetixConfig.getInstance().getUser().getMemberId()));
        nvp.add(new BasicNameValuePair("filterByIncrementId", id));

        String respuesta = webService("getAllCustomerCoupons", nvp, TYPE_POST, ctx);
        ArrayList<String> list = null;

        if (checkQuery(respuesta, ctx))
        {
            list = new ArrayList<String>();
            JSONObject obj = new JSONObject(respuesta);
            JSONArray array = obj.getJSONArray("response");

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                // getString throws JSONException when an entry has no couponIdPool, ending the
                // whole call.
                list.add(object.getString("couponIdPool"));
            }

            sendTimingGA(requestDate,"getAllCustomerCoupons",nvp.toString());

        }
        return list;
    }


    /**
     * Returns true as soon as one unexpired voucher has status "0". It returns false when none
     * does or when getCheques returns null.
     */
    public boolean getCustomerVouchers(Context ctx) throws JSONException, GrpApiException, NetworkException, IOException
    {
        boolean comprobador = false;

        ArrayList<Voucher> vouchers = getCheques(ctx);
        if (vouchers != null)
        {
            for (int i = 0; i < vouchers.size(); i++)
            {
                Voucher v = vouchers.get(i);
                if (v.getStatus().equals("0"))
                {
                    return true;
                }
            }
        }
        else
        {
            return comprobador;
        }
        return comprobador;
    }

    /**
     * Reads the home.banners array from the Tag Manager container into selections with name, img
     * and action. A null value gives an empty list. An entry missing a field stops parsing, and
     * the banners read so far are returned.
     */
    public ArrayList<SpecialSelection> getHomeSpecialBanners(JalvetixApplication application){
        // Get Special Selection Banners data from the GTM
        String options = ContainerHolderSingleton.getContainerHolder(application).getContainer().getString("home.banners");
        LogGrp.d("Special Selection - " + options);

        ArrayList<SpecialSelection> selections = new ArrayList<SpecialSelection>();
        // Only a null value is skipped here. Text that is not a JSON array reaches the catch and
        // produces an empty list.
        if(options!=null){
            try {
                JSONArray arraySelections = new JSONArray(options);
                JSONObject jsonSelection;

                for(int i =0; i< arraySelections.length(); i++) {
                    jsonSelection = arraySelections.getJSONObject(i);

                    SpecialSelection specialSelection = new SpecialSelection();
                    specialSelection.setName(jsonSelection.getString("name"));
                    specialSelection.setImg(jsonSelection.getString("img"));
                    specialSelection.setAction(jsonSelection.getString("action"));
                    selections.add(specialSelection);
                }
            } catch (JSONException e)
            {
                LogGrp.printStackTrace(e);
            }
        }
        return selections;
    }

    /**
     * Same as the banner reader, but for menu.options and without img.
     */
    public ArrayList<SpecialSelection> getMenuDinamicOptions(JalvetixApplication application){
     ArrayList<SpecialSelection> selections = new ArrayList<SpecialSelection>();
        try {
            // Get the menu options from the GTM
            String options = ContainerHolderSingleton.getContainerHolder(application).getContainer().getString("menu.options");
            LogGrp.d("Menu Options - " + options);
            if(options!=null){
                try {
                    JSONArray arraySelections = new JSONArray(options);
                    JSONObject jsonSelection;

                    for(int i =0; i< arraySelections.length(); i++) {
                        jsonSelection = arraySelections.getJSONObject(i);

                        SpecialSelection specialSelection = new SpecialSelection();
                        specialSelection.setName(jsonSelection.getString("name"));
                        specialSelection.setAction(jsonSelection.getString("action"));
                        selections.add(specialSelection);
                    }
                } catch (JSONException e)
                {
                   LogGrp.printStackTrace(e);
                }
            }
        } catch (Exception e){
            // Any other exception, including one from the container lookup, is logged, and
            // whatever selections were read are still returned.
            LogBZ.printStackTrace(e);
        }
        return selections;
    }



}
