/*
 * Routes each OkHttp request to a cached or resolved IP address while keeping
 * RpcManager.LightBaseHost in the "host" header, and retries over the DnsManager IP list until one
 * answers 200. If DnsManager already holds a current host, the request goes there once. Otherwise
 * the fastest IP is tried, then each other listed IP in order. A 200 answer stores the winning
 * host back in DnsManager so later calls take the cached path. If no IP is known at all, the
 * request goes out unchanged.
 */
package com.wellebex.servicegmu.rpc.intercepter;

import android.text.TextUtils;
import android.util.Log;

import com.wellebex.servicegmu.RpcManager;
import com.wellebex.servicegmu.rpc.dns.DnsManager;
import com.wellebex.servicegmu.rpc.dns.IpModel;
import com.wellebex.servicegmu.rpc.utils.Tools;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryAndChangeIpIntercepter implements Interceptor{


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request=chain.request();
        HttpUrl url=request.url();

        String originalStr=url.toString();
        url.host();

        // A non-empty current host means an earlier request already found a working IP.
        String currentHost=DnsManager.getInstance().getCurrentHost();

        Response response=null;

        if (!TextUtils.isEmpty(currentHost)){
            Log.i("RpcSDK","RetryAndChangeIpIntercepter: currentHost is not null,just Request - "+currentHost);
            Request.Builder builder = request.newBuilder();
            String hostNew = RpcManager.LightBaseHost;
            if( currentHost.contains(":") ){
                hostNew = hostNew + currentHost.substring(currentHost.indexOf(":"), currentHost.length());
            }
            // Swaps the first occurrence of the URL's host name for the cached IP, so the
            // connection goes to the IP while the header still names the domain.
            originalStr=originalStr.replaceFirst(Tools.getHostName(originalStr),currentHost);

            builder.url(originalStr);
            // The domain goes in the header because the URL now holds only an IP.
            builder.header("host", hostNew);

            Log.i("RpcSDK","RetryAndChangeIpIntercepter: the host has replaced with ip "+currentHost);

            request=builder.build();

            response = chain.proceed(request);
        } else {

            Log.i("RpcSDK","RetryAndChangeIpIntercepter: currentHost is null, do getFastIp");
            IpModel currentIpModel = DnsManager.getInstance().getFastIp();

            // Without a usable fast IP the else branch sends the original URL untouched.
            if (currentIpModel!=null && !TextUtils.isEmpty(currentIpModel.ip)){
                //base url
                String newHost = currentIpModel.ip;
                String hostNew = RpcManager.LightBaseHost;
                //需要添加port
                if (currentIpModel.port != -1){
                    newHost = newHost + ":" + currentIpModel.port;
                    hostNew = hostNew + ":" + currentIpModel.port;
                }
                Request.Builder builder = request.newBuilder();
                originalStr=originalStr.replaceFirst(Tools.getHostName(originalStr),newHost);

                builder.url(originalStr);
                builder.header("host", hostNew);

                Log.i("RpcSDK","RetryAndChangeIpIntercepter: the host has replaced with ip "+newHost);

                request=builder.build();

                //请求地址
                response=doRequest(chain,request);

                //轮询n遍
                int k = 0;
                // Loops while there is no 200 answer, at most once per entry in the IP list; the
                // list is re-read on every pass.
                while ((response==null ||response.code() != 200)&&k<DnsManager.getInstance().getIps().size()){

                    Log.i("RpcSDK","RetryAndChangeIpIntercepter: Request is not successful - "+request.url().toString());

                    IpModel tempIpModel = DnsManager.getInstance().getIps().get(k);


                    // Skips null or empty entries and the fast IP, which was already tried above.
                    if (tempIpModel!=null && !TextUtils.isEmpty(tempIpModel.ip) && !tempIpModel.ip.equals(currentIpModel.ip)){

                        //base url
                        String newHosti = tempIpModel.ip;
                        String hostNewi = RpcManager.LightBaseHost;
                        //需要添加port
                        if (tempIpModel.port != -1){
                            newHosti = newHosti + ":" + tempIpModel.port;
                            hostNewi = hostNewi + ":" + tempIpModel.port;
                        }

                        // Tools.getHostName reads the host of the string already rewritten to the
                        // previous IP, and that host is replaced in turn.
                        originalStr=originalStr.replaceFirst(Tools.getHostName(originalStr),newHosti);

                        request = request.newBuilder().url(originalStr).header("host",hostNewi).build();
                        // OkHttp makes no new request while the last answer is open.
                        if (response != null) response.close();

                        // For the last two list indices an IOException is thrown out of the
                        // interceptor, not swallowed; with 4 IPs, k=0 and 1 go through doRequest
                        // and k=2 and 3 through chain.proceed.
                        if (k >= DnsManager.getInstance().getIps().size() -2){
                            response=chain.proceed(request);
                        }else{
                            response=doRequest(chain,request);
                        }


                    }

                    k++;
                }

                // No IP answered, every try ended in an IOException.
                if (response == null) {
                    throw new IOException("no ip answered");
                }
                Log.i("RpcSDK", "RetryAndChangeIpIntercepter: Request - url:" + response.request().url() + " status:" + response.code() + " protocol:" + response.protocol());

                // Caches the IP taken from the final request's url when it answered 200, so the
                // next call takes the cached-host branch.
                if (response.code() == 200) {
                    DnsManager.getInstance().setCurrentHost(Tools.getHostName(response.request().url().toString()));
                }

            } else {
                Log.d("RpcSDK","RetryAndChangeIpIntercepter: no local ip, Request - Request original url:"+request.url().toString());

                // The plain request's exceptions propagate to the caller.
                response=chain.proceed(request);
            }
        }


        return response;
    }

    /**
     * 不抛异常执行请求，失败时返回null
     */
    private Response doRequest(Chain chain, Request request) {
        Response response=null;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.e("RpcSDK",String.valueOf(e.getMessage()));
        }
        return response;
    }
}
