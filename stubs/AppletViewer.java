/*
 * Stand-in for the browser page that embeds the applet (a browser's Java
 * plug-in cannot be had on Java 17): it hands Uploader the page's <param>
 * values, calls init() and start(), shows it in a JFrame, and prints each URL
 * that the applet asks the browser to open.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletViewer implements AppletStub {

    Map<String, String> params;
    Uploader applet = new Uploader();
    JFrame frame = new JFrame("Uploader");
    volatile URL shown;

    public AppletViewer(Map<String, String> params) throws Exception {
        this.params = params;
        applet.setStub(this);
        applet.init();
        applet.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame.getContentPane().add(applet);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return (AppletContext) Proxy.newProxyInstance(
                AppletContext.class.getClassLoader(),
                new Class<?>[] { AppletContext.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method,
                            Object[] args) {
                        // A browser opens the URL. This only records it, and every other method
                        // returns null.
                        if (method.getName().equals("showDocument")) {
                            shown = (URL) args[0];
                            System.out.println("Browser opens " + shown);
                        }
                        return null;
                    }
                });
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return null;
    }

    public URL getCodeBase() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
