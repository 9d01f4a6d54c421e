/*
 * Blocking HTTP helpers that return the response body as a string. get reads the whole body,
 * joined without line breaks; sendJsonPost posts a JSON body with a bearer token and returns only
 * the first line of the reply. Both read the error stream when the status is not 200, and both
 * catch exceptions, log them and return whatever text they have. The URL fields are public and
 * mutable, and get compares against them by equals to choose its extra headers.
 */
package com.fennolin.test;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {


    public static String JSON = "https://cdn.example/config.json";
    /**
     * get adds the authorization header only for a url equal to this value, so the field and the
     * callers' argument must stay the same string.
     */
    public static String GET_PRODUCT_LIST = "https://prime.amazon.com/benefits/authenticated-customer/facets?facetIDs=amzn1.facet.386&deviceType=amzn1.application-oa2-client.YOUR_CLIENT_ID&m=ATVPDKIKX0DER";
    public static String notify = "https://twitch.amazon.com/api/mobile/notify";
    /**
     * Holds the stream of the latest response from either method; the field is shared by all
     * calls.
     */
    private static InputStream inputStream ;


    /**
     * Returns "" if the request fails before any line is read; token is used only for
     * GET_PRODUCT_LIST.
     */
    public static String get(String url,String token) {

        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            Log.d("HttpUtils", "sendJsonPost  head===");

            URL urls = new URL(url);
            // 创建连接
            HttpURLConnection connection = (HttpURLConnection) urls.openConnection();
            // Only a read timeout of 5 s is set here.
            connection.setReadTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            if(url.equals(GET_PRODUCT_LIST))
            connection.setRequestProperty("authorization", "bearer "+token);

            if(url.equals(JSON))
            connection.setRequestProperty("Accept-Language", "en");

            // Any status other than 200 has its body read from the error stream, so the caller
            // gets the error text as if it were the reply.
            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                inputStream= connection.getInputStream();
            }else{
                inputStream= connection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String lines;
            while ((lines = reader.readLine()) != null) {
                // readLine drops the line breaks, so "a\nb" comes back as "ab".
                sb.append(lines);
            }
            Log.d("HttpUtils", "sendJsonPost  result==="+sb.toString());
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns "" when an exception happens before the read, and null when the reply body is empty,
     * since readLine returns null at the end of the stream.
     */
    public static String sendJsonPost(String OrderJSON,String url,String token) {
        BufferedReader reader = null;
        String strRsp = "";
        try {
            Log.d("HttpUtils", "sendJsonPost  url==="+url);

            Log.d("HttpUtils", "sendJsonPost " + " Json==="+OrderJSON+ "  url=="+url);
            // 请求的地址
            URL urls = new URL(url);
            // 创建连接
            HttpURLConnection connection = (HttpURLConnection) urls.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("authorization", "bearer "+token);
            connection.setRequestProperty("accept", "application/json");


            // 拼装参数
            if (null != OrderJSON && !TextUtils.isEmpty(OrderJSON)) {
                // The length is taken from the same getBytes() call that writes the body, so the
                // two agree.
                connection.setRequestProperty("Content-Length", String.valueOf(OrderJSON.getBytes().length));
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(OrderJSON.getBytes());
                outputStream.flush();
                outputStream.close();
            }
            // 读取响应

            if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                inputStream= connection.getInputStream();
            }else{
                inputStream= connection.getErrorStream();
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));
            // only the first line of the response is returned
            strRsp = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("HttpUtils", "sendJsonPost " + " Exception==="+e.toString()+ "  url=="+url);

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("HttpUtils", "sendJsonPost " + " result==="+strRsp+"  url=="+url);
        return strRsp;
    }



}
