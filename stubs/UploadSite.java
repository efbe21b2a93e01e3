/*
 * Stand-in for the upload site behind the page: the FTP server of
 * upload.example (Apache FtpServer on 127.0.0.1 port 21, one user FTP_USER /
 * FTP_PASSWORD that writes into a home folder) and the site's acceptUrl (the
 * JDK's HTTP server on loopback), which answers OK while the file is within
 * the size limit. main starts both and opens the page with AppletViewer.
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadSite {

    FtpServer ftp;
    HttpServer http;
    long limit;

    public UploadSite(File home, long limit) throws Exception {
        this.limit = limit;
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections
                .<Authority> singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();

        http = HttpServer.create(new InetSocketAddress(InetAddress
                .getLoopbackAddress(), 0), 0);
        http.createContext("/accept", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                for (String pair : exchange.getRequestURI().getQuery()
                        .split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
                long size = Long.parseLong(query.get("filesize"));
                String answer = size <= limit ? "OK"
                        : "The file is too large: " + size
                                + " bytes, the limit is "
                                + limit + " bytes.";
                byte[] body = answer.getBytes("ISO-8859-1");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        http.start();
    }

    // The <param> values of the page that embeds the applet
    Map<String, String> page() {
        String site = "http://localhost:" + http.getAddress().getPort();
        Map<String, String> params = new HashMap<String, String>();
        params.put("acceptUrl", site + "/accept");
        params.put("visitUrl", site + "/visit");
        params.put("email", "someone@upload.example");
        params.put("userId", "1");
        params.put("replace", "false");
        return params;
    }

    void stop() {
        ftp.stop();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        File home = new File("target/upload-site");
        UploadSite site = new UploadSite(home, Long.getLong("upload.limit",
                10 * 1024 * 1024));
        System.out.println("Files arrive in " + home.getAbsolutePath()
                + "; the size limit is " + site.limit + " bytes");
        new AppletViewer(site.page()).frame
                .setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
}
