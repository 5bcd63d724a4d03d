/*
 * Stand-in for the vendor's licence server (updates.license.example) and update server
 * (updates.vendor.example), for tests and tries on this machine: one HTTPS server on
 * 127.0.0.1:443, which stubs/hosts points those names at. Its certificate comes from the JSSE
 * key store setting (javax.net.ssl.keyStore), which the build makes under target/.
 * - POST /v1/check always answers 403: it never grants a licence.
 * - GET /stable/android.json is the manifest of the given release file, version name and code.
 * - GET of the manifest's url serves the release file, and "Range: bytes=N-" gets 206 and the rest.
 * Run from the shell: java <JSSE settings> stubs/StandInServer.java FILE VERSION CODE
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static HttpsServer start(Path release,String version,long code) throws Exception{
        byte[] bytes=Files.readAllBytes(release);
        String sha256=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        String path="/releases/Vendor-App-"+version+"-"+sha256.substring(0,16)+".apk";
        String manifest="{\"schema\":1,\"application\":\"ru.selnolia.field\",\"channel\":\"stable\","+
                "\"version\":\""+version+"\",\"version_code\":"+code+",\"size\":"+bytes.length+
                ",\"min_android\":26,\"sha256\":\""+sha256+"\",\"url\":\"https://updates.vendor.example"+path+"\"}";
        HttpsServer server=HttpsServer.create(new InetSocketAddress("127.0.0.1",443),0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/v1/check",exchange->answer(exchange,403,new byte[0]));
        server.createContext("/stable/android.json",
                exchange->answer(exchange,200,manifest.getBytes(StandardCharsets.UTF_8)));
        server.createContext(path,exchange->{
            // The file is read at each request, so what it holds now is what is served.
            byte[] file=Files.readAllBytes(release);
            String range=exchange.getRequestHeaders().getFirst("Range");
            if(range==null||!range.matches("bytes=\\d+-")){answer(exchange,200,file);return;}
            int from=Integer.parseInt(range.substring(6,range.length()-1));
            if(from>=file.length){answer(exchange,416,new byte[0]);return;}
            exchange.getResponseHeaders().set("Content-Range","bytes "+from+"-"+(file.length-1)+"/"+file.length);
            answer(exchange,206,Arrays.copyOfRange(file,from,file.length));
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange,int status,byte[] body) throws IOException{
        exchange.sendResponseHeaders(status,body.length==0?-1:body.length);
        try(OutputStream output=exchange.getResponseBody()){output.write(body);}
    }

    public static void main(String[] args) throws Exception{
        start(Path.of(args[0]),args[1],Long.parseLong(args[2]));
        System.out.println("Stand-in servers on 127.0.0.1:443");
    }
}
