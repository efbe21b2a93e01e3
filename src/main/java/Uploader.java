/*
 * Applet that lets a user pick a file, describe it, set a matching password pair and upload the
 * file to an FTP server. init reads the two server URLs from applet parameters and builds the GUI
 * on the event dispatch thread. Every keystroke and file choice runs enableUpload, which gates the
 * upload button. On click, acceptUrl must return "OK"; then a background thread logs in and
 * streams the file through a byte-counting wrapper that writes the shared bytes field, while a
 * timer samples that field every 650 ms to show progress, speed and time left. After a successful
 * transfer, visitUrl opens a result page carrying the form values.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class Uploader extends JApplet {

    /**
     * Pads a number to two digits for the hh:mm:ss display, e.g. 7 gives "07" and 42 gives "42";
     * numbers of 100 or more come back unchanged.
     */
    private static String pad(int i) {
        if (i < 10)
            return "0" + i;
        return "" + i;
    }

    /**
     * A failed look-and-feel switch is ignored so the default look is used; invokeAndWait blocks
     * until createGUI has built every component.
     */
    public void init() {
        visitUrl = getParameter("visitUrl");
        acceptUrl = getParameter("acceptUrl");
        try {
            try {
                UIManager
                        .setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            } catch (Exception e) {
            }
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    createGUI();
                }
            });
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    String visitUrl = "";
    String acceptUrl = "";
    /**
     * Previous sample (time in ms, byte count) that the timer measures speed against; seeded when
     * the upload button is clicked.
     */
    long lastTime = 0;
    long lastBytes = 0;
    /**
     * Remaining seconds; the timer breaks it down into hours, minutes and seconds in place.
     */
    int timeLeft = 0;
    float speed = 0;
    /**
     * Latest count written by the stream callback on the upload thread and read by the timer's
     * update on the event thread.
     */
    long bytes = 0;
    File selectedFile;
    JTextArea description;
    JButton btnUpload;
    JPasswordField password;
    JPasswordField password2;
    JTextField email;
    JLabel label;
    /**
     * One listener shared by the description, both password fields and email, so any keystroke
     * re-checks whether upload may start.
     */
    KeyListener keyListener = new KeyListener() {
        public void keyTyped(KeyEvent e) {
            enableUpload();
        }

        public void keyPressed(KeyEvent e) {
            enableUpload();
        }

        public void keyReleased(KeyEvent e) {
            enableUpload();
        }
    };

    /**
     * Builds three stacked sections (file choice, information, transfer) and wires the browse and
     * upload actions.
     */
    private void createGUI() {
        label = new JLabel("");
        // Local and final so the upload thread and the timer task can update it.
        final JProgressBar progress = new JProgressBar();
        description = new JTextArea(4, 30);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.addKeyListener(keyListener);

        final JTextField txtChoose = new JTextField(15);
        JButton btnChooseFile = new JButton("Browse");
        btnChooseFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                int res = chooser.showOpenDialog(Uploader.this);
                // Cancelling the dialog keeps any earlier selection.
                if (res != JFileChooser.APPROVE_OPTION)
                    return;
                selectedFile = chooser.getSelectedFile();
                txtChoose.setText(selectedFile.getName());
                enableUpload();
            }
        });

        btnUpload = new JButton("Start upload");
        btnUpload.setEnabled(false);
        btnUpload.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The server must answer exactly "OK"; any other reply is shown to the user and
                // nothing is uploaded.
                String message = acceptUrl();
                if (!"OK".equals(message)) {
                    JOptionPane.showMessageDialog(Uploader.this, message);
                    return;
                }

                // Makes the first timer tick measure speed from the click.
                lastTime = System.currentTimeMillis();
                label.setText("Connecting...");
                btnUpload.setEnabled(false);
                Runnable run = new Runnable() {
                    public void run() {
                        try {
                            // The bar counts bytes, so its maximum is the file length.
                            progress.setMaximum((int) selectedFile.length());
                            FTPClient ftp = new FTPClient();
                            ftp.connect("upload.example");
                            boolean b = ftp.login("FTP_USER", "FTP_PASSWORD");

                            // Rejected credentials become an exception so the catch below shows
                            // them in a dialog.
                            if (!b)
                                throw new Exception(
                                        "Invalid username/password. Contact webmaster");
                            // Binary type sends file bytes without line-ending translation.
                            ftp.pasv();
                            ftp.setFileType(FTP.BINARY_FILE_TYPE);

                            Timer timer = new Timer();

                            // Periodically refreshes progress, speed and remaining time
                            TimerTask updater = new TimerTask() {
                                @Override
                                public void run() {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            // Once every byte is counted, only the sample is
                                            // recorded, and the final state is set by the upload
                                            // thread.
                                            if (selectedFile.length() == bytes) {
                                                lastBytes = bytes;
                                                return;
                                            }

                                            long b = bytes;
                                            long nowTime = System
                                                    .currentTimeMillis();
                                            // Bytes per second since the last sample, e.g. 65,000
                                            // new bytes in 650 ms gives 65000 / 650 * 1000 =
                                            // 100,000.
                                            speed = ((float) b - lastBytes)
                                                    / (nowTime - lastTime)
                                                    * 1000f;
                                            long left = selectedFile.length()
                                                    - b;
                                            // Seconds left at the current speed, e.g. 1,000,000
                                            // bytes remaining at 100,000 bytes/s gives 10.
                                            timeLeft = (int) (left / speed);
                                            lastBytes = b;
                                            lastTime = nowTime;

                                            // Splits seconds into parts, e.g. 3725 gives 1 hour,
                                            // then 125 gives 2 minutes, then 5 seconds, so
                                            // "01:02:05".
                                            int hours = timeLeft / 3600;
                                            timeLeft -= (hours * 3600);
                                            int mins = timeLeft / 60;
                                            timeLeft -= (mins * 60);
                                            int secs = timeLeft;

                                            String time = pad(hours) + ":"
                                                    + pad(mins) + ":"
                                                    + pad(secs);

                                            progress.setValue((int) lastBytes);
                                            // Integer percentage, e.g. 250,000 of 1,000,000 bytes
                                            // shows 25; speed is shown in KiB/s, truncated.
                                            label.setText((100 * lastBytes / selectedFile
                                                    .length())
                                                    + "% ... "
                                                    + (int) (speed / 1024)
                                                    + " kb/s "
                                                    + " ... Time left: "
                                                    + time);
                                        }
                                    });
                                }
                            };

                            // First tick runs at once, then one every 650 ms, on the timer's own
                            // thread.
                            timer.scheduleAtFixedRate(updater, 0, 650);

                            // Blocks until the stream is fully sent and stores the file under its
                            // local name; the 10 KiB buffered stream is wrapped so the monitor
                            // receives byte counts as data is read.
                            b = ftp
                                    .storeFile(
                                            selectedFile.getName(),
                                            new ObservableInputStream(
                                                    new BufferedInputStream(
                                                            new FileInputStream(
                                                                    selectedFile),
                                                            1024 * 10),
                                                    new StreamMonitor() {
                                                        // Runs on the upload thread; the passed count
                                                        // replaces bytes as is.
                                                        public void bytesRead(
                                                                long newBytes) {
                                                            bytes = newBytes;
                                                        }
                                                    }));
                            // Stops further ticks once storeFile has returned.
                            timer.cancel();
                            // A failed store reports the server's last reply text.
                            if (!b)
                                throw new Exception(ftp.getReplyString());
                            label.setText("Finished.");
                            progress.setValue((int) selectedFile.length());
                            ftp.disconnect();

                            // Reached only after a stored file and disconnect.
                            visitUrl();
                        } catch (Exception e) {
                            JOptionPane.showMessageDialog(Uploader.this, e
                                    .getMessage());
                        }
                    }
                };
                // The transfer runs off the event thread so the window can repaint while the
                // timer's updates are applied.
                Thread ftpThread = new Thread(run);
                ftpThread.start();
            }
        });

        JPanel p = new JPanel(true);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JPanel filePanel = new JPanel();
        filePanel.add(new JLabel("Choose file:"));
        filePanel.add(txtChoose);
        filePanel.add(btnChooseFile);
        p.add(filePanel);

        TitledBorder descGroup = BorderFactory
                .createTitledBorder("Information");
        JPanel descPanel = new JPanel(true);
        descPanel.setBorder(descGroup);
        descPanel.setLayout(new BoxLayout(descPanel, BoxLayout.Y_AXIS));
        JLabel descLabel = new JLabel("Short description of the file:");
        descPanel.add(descLabel);

        JScrollPane scroll = new JScrollPane(description,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setSize(300, 300);
        descPanel.add(scroll);

        password = new JPasswordField(20);
        password.addKeyListener(keyListener);
        descPanel.add(new JLabel("Password for the file:"));
        descPanel.add(password);
        password2 = new JPasswordField(20);
        password2.addKeyListener(keyListener);
        descPanel.add(new JLabel("Repeat password:"));
        descPanel.add(password2);
        email = new JTextField(20);
        email.addKeyListener(keyListener);
        email.setText(getParameter("email"));
        // Starts disabled; enableUpload enables it only when a password has been typed.
        email.setEnabled(false);
        descPanel.add(new JLabel("'Get password from' "));
        descPanel.add(email);

        p.add(descPanel);

        TitledBorder transferGroup = BorderFactory
                .createTitledBorder("Transfer");
        JPanel transferPanel = new JPanel(new GridLayout(3, 1));
        transferPanel.setBorder(transferGroup);
        transferPanel.add(progress);
        transferPanel.add(label);
        transferPanel.add(btnUpload);

        p.add(transferPanel);

        getContentPane().add(p);
    }

    /**
     * Builds a GET query with the description, password, email and file name, each URL-encoded as
     * ISO-8859-1, and asks the browser to show it; errors are only printed.
     */
    private void visitUrl() {
        try {
            URL url = new URL(visitUrl + "?description="
                    + URLEncoder.encode(description.getText(), "ISO-8859-1")
                    + "&password="
                    + URLEncoder.encode(password.getText(), "ISO-8859-1")
                    + "&email="
                    + URLEncoder.encode(email.getText(), "ISO-8859-1")
                    + "&file="
                    + URLEncoder.encode(selectedFile.getName(), "ISO-8859-1"));
            getAppletContext().showDocument(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether this upload is accepted, sending the userId and replace parameters
     * as given, plus file size and extension. It reads the reply one char at a time in the
     * platform charset and returns the whole body, or null if the URL or connection fails.
     */
    private String acceptUrl() {
        try {
            // Takes the text after the last dot, e.g. "report.tar.gz" gives "gz"; a name with no
            // dot gives the whole name.
            String[] parts = selectedFile.getName().split("\\.");
            String ext = parts[parts.length - 1];
            URL url = new URL(acceptUrl + "?userId="
                    + getParameter("userId") + "&replace="
                    + getParameter("replace") + "&filesize="
                    + selectedFile.length() + "&filetype="
                    + URLEncoder.encode(ext, "ISO-8859-1"));
            URLConnection con = url.openConnection();
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            int i = 0;
            String result = "";
            while ((i = isr.read()) != -1) {
                result += ((char) i);
            }
            return result;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Upload needs a chosen file, a non-empty description and equal passwords; empty passwords
     * count as equal.
     */
    private void enableUpload() {
        btnUpload.setEnabled(selectedFile != null
                && !"".equals(description.getText())
                && password.getText().equals(password2.getText()));
        if (!password.getText().equals(password2.getText())) {
            // Shown while the two fields differ; cleared once they match.
            label.setText("Password do not match!");
        } else {
            label.setText("");
        }
        // Email is editable only while the first password field holds text.
        email.setEnabled(password.getText().length() != 0);
    }
}
