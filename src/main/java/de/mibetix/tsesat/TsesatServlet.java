/*
 * Runs an HTTP front end to one signing device (TSE), either a Swissbit drive or an Epson unit
 * reached over a socket, and keeps its settings in a properties file under the server's config
 * directory. At startup, init loads those settings and starts a background TseDetector thread that
 * keeps trying to open the device until it connects. The open device lives in the single slot of
 * tseHolder, and every reader and writer locks on that array. GET /tse/status reports the settings
 * and device details as JSON; POST handles configure (replace settings and reconnect), transact
 * (sign one transaction) and backup (export a tar whose name chains to the newest earlier export).
 */
package de.mibetix.tsesat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mibetix.tse.ITse;
import de.mibetix.tse.TseCmdBackupTar;
import de.mibetix.tse.TseCmdBackupTarResponse;
import de.mibetix.tse.TseStatus;
import de.mibetix.tse.TseTransaction;
import de.mibetix.tse.TseTransactionResult;
import de.mibetix.tse.impl.EpsonSocketTseConnection2;
import de.mibetix.tse.impl.SwissbitTse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.filechooser.FileSystemView;

@WebServlet(urlPatterns = { "/TsesatServlet", "/tse/*" }, loadOnStartup = 1)
public class TsesatServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    // Converts java.util.Date to and from UTC text such as yyyy-MM-ddTHH:mm:ss.SSSZ, with Z as a
    // literal letter, for the shared Gson instance. Both methods are synchronized because
    // SimpleDateFormat keeps mutable parse state and is not safe for concurrent use, and request
    // threads share this one adapter.
    public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        private final DateFormat dateFormat;

        public GsonUTCDateAdapter() {
            // The pattern has no zone field, so the UTC time zone set on the next line is what
            // makes the output and the parsing UTC; without it the server's default zone would be
            // used while the literal Z still claimed UTC.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.GERMAN);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public synchronized JsonElement serialize(final Date date, final Type type,
                final JsonSerializationContext jsonSerializationContext) {
            return new JsonPrimitive(dateFormat.format(date));
        }

        @Override
        public synchronized Date deserialize(final JsonElement jsonElement, final Type type,
                final JsonDeserializationContext jsonDeserializationContext) {
            try {
                // Text that does not match the pattern raises ParseException, which is wrapped so
                // that Gson reports it as an ordinary JSON parse failure.
                return dateFormat.parse(jsonElement.getAsString());
            } catch (final ParseException e) {
                throw new JsonParseException(e);
            }
        }
    }

    // Shared, pretty-printing Gson used for every JSON body this servlet writes and for parsing
    // the configure payload; Date fields go through GsonUTCDateAdapter.
    protected Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).setPrettyPrinting().create();

    // A one-element array, so that the array object stays a fixed lock while the device in slot 0
    // is swapped or cleared; connectTse, disconnectTse, getStatus, transact and backup all
    // synchronize on it. A null slot means no device has been created.
    private ITse[] tseHolder = new ITse[1];
    private byte[] puk;
    private byte[] pin;
    // Background thread that opens the device; it is started in init and stopped in destroy.
    private TseDetector tseDetector = new TseDetector();
    // Current settings; connectTse reads them, configure replaces the whole object, and
    // storeTseConfiguration persists them.
    private TseConfiguration tseConfiguration = new TseConfiguration();

    // Settings must be loaded before the detector starts, because its first connect attempt reads
    // tseConfiguration immediately.
    public void init() throws ServletException {
        super.init();
        loadTseConfiguration();
        tseDetector.start();
    }

    public void destroy() {
        // Stopping the detector wakes its wait; on its way out, the detector thread closes the
        // device.
        tseDetector.shutdown();
        super.destroy();
    }

    // Reads type, mountPoint, clientId and timeOffset from tse.properties in the config directory
    // beside catalina.base. If the file is missing or unreadable, the exception is printed and the
    // settings stay null, so connectTse will not open any device until a configure request
    // supplies a type.
    private void loadTseConfiguration() {
        File dir = new File(System.getProperty("catalina.base"), "../config");
        // Creating the directory here means that a later storeTseConfiguration can write the file
        // even on first start.
        dir.mkdirs();
        File f = new File(dir, "tse.properties");
        Properties p = new Properties();
        InputStreamReader ir = null;
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(f);
            // Reading through a UTF-8 reader, not the byte-stream load, keeps non-ASCII values
            // intact; the writer in storeTseConfiguration matches this encoding.
            ir = new InputStreamReader(fi, "UTF-8");
            p.load(ir);
            tseConfiguration.setType(p.getProperty("type"));
            tseConfiguration.setMountPoint(p.getProperty("mountPoint"));
            tseConfiguration.setClientId(p.getProperty("clientId"));
            tseConfiguration.setTimeOffset(p.getProperty("timeOffset"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException ign) {
                }
            }
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException ign) {
                }
            }
        }

    }

    // Rewrites tse.properties from tseConfiguration; connectTse calls it before each device open
    // so that an auto-detected mount point is remembered.
    private void storeTseConfiguration() {
        File dir = new File(System.getProperty("catalina.base"), "../config");
        dir.mkdirs();
        File f = new File(dir, "tse.properties");
        Properties p = new Properties();
        OutputStreamWriter ow = null;
        FileOutputStream fo = null;
        try {
            // Opening the output stream truncates the file at once, so when type is null the file
            // is left holding only the header and no settings.
            fo = new FileOutputStream(f);
            ow = new OutputStreamWriter(fo, "UTF-8");
            // Optional keys are written only when type is set, and each one only when non-null,
            // because Properties.setProperty does not accept null values.
            if (tseConfiguration.getType() != null) {
                p.setProperty("type", tseConfiguration.getType());
                if (tseConfiguration.getMountPoint() != null) {
                    p.setProperty("mountPoint", tseConfiguration.getMountPoint());
                }
                if (tseConfiguration.getClientId() != null) {
                    p.setProperty("clientId", tseConfiguration.getClientId());
                }
                if (tseConfiguration.getTimeOffset() != null) {
                    p.setProperty("timeOffset", tseConfiguration.getTimeOffset());
                }
            }
            System.err.println(p);
            p.store(ow, "");

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ow != null) {
                try {
                    ow.close();
                } catch (IOException ign) {
                }
            }
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException ign) {
                }
            }
        }

    }

    // Retry loop: while not connected, it calls connectTse, then sleeps up to 30 seconds on sem
    // and tries again. Once the connected flag is true the loop only waits, and only disconnectTse
    // clears the flag again. Exceptions from a connect attempt are printed and retried on the next
    // round.
    private class TseDetector extends Thread {
        /**
         * Monitor used only for the timed sleep, so that shutdown can cut the 30-second wait
         * short.
         */
        private Object sem = new Object();
        private boolean stopped = false;
        private boolean connected = false;

        @Override
        public void run() {
            // stopped is checked again after the connect attempt so that a shutdown arriving
            // during a slow connect skips the final wait.
            while (!stopped) {
                if (!connected) {
                    try {
                        connected = connectTse();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (stopped) {
                    break;
                }
                synchronized (sem) {
                    try {
                        // The 30000 ms timeout sets the retry period; an interrupt or a notifyAll
                        // from shutdown simply ends the wait early and the loop condition is
                        // rechecked.
                        sem.wait(30000L);
                    } catch (InterruptedException ign) {
                    }
                }
            }
            // Reached only after shutdown, so the device is closed on the detector's own thread
            // when the servlet is destroyed.
            disconnectTse();
        }

        /**
         * Called from a configure request on the request thread. It closes any open device first,
         * because connectTse does nothing while slot 0 still holds a connected device, and then
         * opens the device with the new settings at once instead of waiting for the next detector
         * round.
         */
        private boolean reconnectTse() throws Exception {
            disconnectTse();
            connected = connectTse();
            return connected;
        }

        /**
         * Returns true only after a device object was created and connect() was called on it. It
         * does nothing and returns false when slot 0 is already connected, when no type is set,
         * when the type is neither swissbit nor epson, or when the required settings are missing.
         * The whole attempt runs under the tseHolder lock, so requests block until it finishes.
         */
        private boolean connectTse() throws Exception {
            System.out.println("connectTse");
            synchronized (tseHolder) {
                if (tseHolder[0] == null || !tseHolder[0].isConnected()) {
                    System.out.println(tseConfiguration.getType());
                    if (tseConfiguration.getType() != null) {
                        // The type is matched case-insensitively; any other value falls through
                        // and the method returns false.
                        switch (tseConfiguration.getType().toLowerCase()) {
                            case "swissbit":
                                System.out.println("1 " + tseConfiguration);
                                List<String> mountpoints = listSwissbitTses();
                                System.out.println(mountpoints);
                                String mountpoint = tseConfiguration.getMountPoint();
                                // A configured mount point takes priority; otherwise the first
                                // drive that listSwissbitTses finds is used. If none is configured
                                // and none is found, mountpoint stays null and the method returns
                                // false.
                                if (mountpoint == null && !mountpoints.isEmpty()) {
                                    mountpoint = mountpoints.get(0);
                                }
                                long timeOffset = 0;
                                if (tseConfiguration.getTimeOffset() != null) {
                                    try {
                                        // timeOffset is optional: a missing or non-numeric value
                                        // leaves the offset at 0.
                                        timeOffset = Long.parseLong(tseConfiguration.getTimeOffset());
                                    } catch (Exception ign) {
                                    }
                                }
                                System.out.println("2 " + tseConfiguration);
                                if (mountpoint != null) {
                                    // The chosen mount point is written back and stored so that
                                    // later starts reuse the same drive instead of scanning again.
                                    tseConfiguration.setMountPoint(mountpoint);
                                    System.out.println("3 " + tseConfiguration);
                                    storeTseConfiguration();
                                    tseHolder[0] = new SwissbitTse(mountpoint, tseConfiguration.getClientId(),
                                            timeOffset);
                                    tseHolder[0].connect();
                                    return true;
                                }
                                break;
                            case "epson":
                                if (tseConfiguration.getClientId() != null) {
                                    String clientId = tseConfiguration.getClientId().trim();
                                    // For Epson the mount point holds host:port, and a non-blank
                                    // clientId is required. For example, h:9000 becomes h<TAB>9000
                                    // and splits into host h and port 9000.
                                    if (!clientId.isEmpty() && tseConfiguration.getMountPoint() != null) {
                                        String p = tseConfiguration.getMountPoint().replace(':', '\t');
                                        String[] ap = p.split("\t");
                                        // Exactly two parts are required, so a value with no colon
                                        // or with several colons is rejected and the method
                                        // returns false.
                                        if (ap.length == 2) {
                                            String host = ap[0];
                                            // A non-numeric port throws NumberFormatException out
                                            // of this method; the run loop prints it and retries
                                            // later.
                                            int port = Integer.parseInt(ap[1]);
                                            storeTseConfiguration();
                                            tseHolder[0] = new EpsonSocketTseConnection2(host, port, clientId);
                                            tseHolder[0].connect();
                                            return true;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Clears the connected flag before taking the lock, so the run loop will try again after a
         * later reconnect; closing and nulling slot 0 makes getStatus report the device as not
         * configured.
         */
        private void disconnectTse() {
            connected = false;
            synchronized (tseHolder) {
                if (tseHolder[0] != null) {
                    tseHolder[0].close();
                    tseHolder[0] = null;
                }
            }
        }

        /**
         * Sets stopped before notifying, so the woken run loop sees the flag and exits instead of
         * waiting again.
         */
        public void shutdown() {
            stopped = true;
            synchronized (sem) {
                sem.notifyAll();
            }
        }
    }

    protected void downloadTar() {
    }

    protected void getTseInfo() {
    }

    protected void startTransaction() {
    }

    protected void updateTransaction() {
    }

    // Prints the detected Swissbit mount points, for checking drive detection outside the servlet
    // container.
    public static void main(String[] args) {
        System.err.println(listSwissbitTses());
    }

    /**
     * scan swissbit stick (windows volume must start with swissbit)
     * 
     * @return list of mountpoints
     */
    protected static List<String> listSwissbitTses() {
        // Scans every file-system root and keeps those whose display name, compared
        // case-insensitively, starts with swissbit. For each one it returns the drive letter with
        // a colon, so a root path E:\ yields E:.
        ArrayList<String> tses = new ArrayList<>();
        for (final File f : File.listRoots()) {
            String volumeLabel = FileSystemView.getFileSystemView().getSystemDisplayName(f);
            if (volumeLabel != null && volumeLabel.toLowerCase().startsWith("swissbit")) {
                String p = f.getAbsolutePath();
                int col = p.indexOf(":");
                // Roots whose path has no colon after the first character, such as a Unix root /,
                // are skipped even when their display name matches.
                if (col > 0) {
                    tses.add(p.substring(0, col) + ":");
                }
            }
        }
        return tses;
    }

    // Connection settings, all kept as strings as read from tse.properties or from the configure
    // JSON. type selects the device kind, mountPoint is a drive for Swissbit or host:port for
    // Epson, and timeOffset is parsed as a long only when a Swissbit device is opened.
    private class TseConfiguration {
        private String type;
        private String mountPoint;
        private String clientId;
        private String timeOffset;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMountPoint() {
            return mountPoint;
        }

        public void setMountPoint(String mountPoint) {
            this.mountPoint = mountPoint;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getTimeOffset() {
            return timeOffset;
        }

        public void setTimeOffset(String timeOffset) {
            this.timeOffset = timeOffset;
        }

        @Override
        public String toString() {
            return "TseConfiguration [type=" + type + ", mountPoint=" + mountPoint + "]";
        }
    }

    // Builds the JSON status: the settings are copied whenever they are set, and configured is
    // true whenever a device object exists. Device details are read only when that device reports
    // itself connected; otherwise they stay unset. The lock keeps the device from being swapped or
    // closed while its fields are read.
    private TseStatus getStatus() {
        TseStatus tseStatus = new TseStatus();
        if (tseConfiguration.getType() != null) {
            tseStatus.setType(tseConfiguration.getType());
        }
        if (tseConfiguration.getClientId() != null) {
            tseStatus.setClientId(tseConfiguration.getClientId());
        }
        if (tseConfiguration.getMountPoint() != null) {
            tseStatus.setMountPoint(tseConfiguration.getMountPoint());
        }
        synchronized (tseHolder) {
            if (tseHolder[0] == null) {
                tseStatus.setConfigured(false);
            } else {
                tseStatus.setConfigured(true);
                tseStatus.setConnected(tseHolder[0].isConnected());
                if (tseStatus.isConnected()) {
                    tseStatus.setSignatureAlgorithm(tseHolder[0].getSignatureAlgorithm());
                    tseStatus.setVersion(tseHolder[0].getVersion());
                    tseStatus.setTimeFormat(tseHolder[0].getTimeFormat());
                    tseStatus.setCertificateExpirationDate(tseHolder[0].getCertificateExpirationDate());
                    tseStatus.setRemainingSignatures(tseHolder[0].getRemainingSignatures());
                    tseStatus.setSerialNumber(tseHolder[0].getSerialNumber());
                    tseStatus.setPublicKey(tseHolder[0].getPublicKey());
                    tseStatus.setCertificate(tseHolder[0].getCertificate());
                }
            }
        }
        return tseStatus;
    }

    private String transact(HttpServletRequest request, HttpServletResponse response) {
        return gson.toJson(tseConfiguration);
    }

    // Serves only .../tse/status. The URI is split on slashes, so /ctx/tse/status gives the
    // segments "", ctx, tse and status at positions 0 to 3. Position 1 is skipped, position 2 must
    // be tse, and position 3 must be status. Any other path falls out of the loop and gets 400.
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String p = request.getRequestURI();
        String[] ap = p.split("/");
        int pos = 0;
        for (String sp : ap) {
            String param = sp.toLowerCase().trim();
            // Positions 0 and 1 (the empty text before the leading slash and the first path
            // segment) are never checked, so any single first segment is accepted.
            if (pos > 1) {
                if (pos == 2) {
                    if (!param.equals("tse")) {
                        break;
                    }
                } else if (pos == 3) {
                    if (param.equals("status")) {
                        TseStatus status = getStatus();
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");
                        response.setHeader("cache-control", "no-cache");
                        response.getWriter().println(gson.toJson(status));
                        return;
                    }

                } else {
                    // A fourth segment is reached only when the third was not status, since the
                    // status branch has already returned by then.
                    break;
                }
            }
            pos += 1;
        }
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    }

    // JSON body of a successful transact reply. Gson writes the fields under their Java names and,
    // by default, leaves out fields that are still null; the Date fields go out as UTC text
    // through GsonUTCDateAdapter.
    private class TseResponse {

        private Integer code;
        private String tseTransaction;
        private Date tseStart;
        private Date tseStop;
        private String tseSerial;
        private String tseSignature;
        private String tseTimeFormat;
        private String tseHashAlg;
        private String tsePublicKey;
        private String posId;
        private Date firstOrder;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public String getTseTransaction() {
            return tseTransaction;
        }

        public void setTseTransaction(String tseTransaction) {
            this.tseTransaction = tseTransaction;
        }

        public Date getTseStart() {
            return tseStart;
        }

        public void setTseStart(Date tseStart) {
            this.tseStart = tseStart;
        }

        public Date getTseStop() {
            return tseStop;
        }

        public void setTseStop(Date tseStop) {
            this.tseStop = tseStop;
        }

        public String getTseSerial() {
            return tseSerial;
        }

        public void setTseSerial(String tseSerial) {
            this.tseSerial = tseSerial;
        }

        public String getTseSignature() {
            return tseSignature;
        }

        public void setTseSignature(String tseSignature) {
            this.tseSignature = tseSignature;
        }

        public String getTseTimeFormat() {
            return tseTimeFormat;
        }

        public void setTseTimeFormat(String tseTimeFormat) {
            this.tseTimeFormat = tseTimeFormat;
        }

        public String getTseHashAlg() {
            return tseHashAlg;
        }

        public void setTseHashAlg(String tseHashAlg) {
            this.tseHashAlg = tseHashAlg;
        }

        public String getTsePublicKey() {
            return tsePublicKey;
        }

        public void setTsePublicKey(String tsePublicKey) {
            this.tsePublicKey = tsePublicKey;
        }

        public String getPosId() {
            return posId;
        }

        public void setPosId(String posId) {
            this.posId = posId;
        }

        public Date getFirstOrder() {
            return firstOrder;
        }

        public void setFirstOrder(Date firstOrder) {
            this.firstOrder = firstOrder;
        }
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    // Writes each byte as two uppercase hex digits, high nibble first. Masking with 0xFF stops
    // sign extension, so byte -1 becomes 255 and then FF; the bytes 0x0A and 0xFF together give
    // 0AFF. An empty array gives an empty string.
    protected static String bytesToHex(final byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // Reverses bytesToHex and accepts both letter cases: 0aFf gives the bytes 0x0A and 0xFF. Odd
    // length or any character outside 0-9 and A-F throws, and an empty string gives an empty
    // array. TarFileName uses it to read the state part of a backup file name.
    protected static byte[] hexToBytes(final String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (s.length() % 2 == 1) {
            throw new Exception("odd length");
        }
        for (int i = 0; i < s.length(); i += 2) {
            int val = 0;
            char c = s.charAt(i);
            char d = Character.toUpperCase(c);
            int v = 0;
            if (c >= '0' && c <= '9') {
                v = c - '0';
            } else if (d >= 'A' && d <= 'F') {
                v = 10 + d - 'A';
            } else {
                throw new Exception("invalid char " + c);
            }
            // The first digit of each pair is the high nibble: for 1F, val becomes 16 * 1, and
            // adding F (15) gives 31.
            val = 16 * v;
            c = s.charAt(i + 1);
            d = Character.toUpperCase(c);
            v = 0;
            if (c >= '0' && c <= '9') {
                v = c - '0';
            } else if (d >= 'A' && d <= 'F') {
                v = 10 + d - 'A';
            } else {
                throw new Exception("invalid char " + c);
            }
            val += v;
            // ByteArrayOutputStream.write keeps only the low 8 bits, so values 128 to 255 are
            // stored as negative bytes.
            out.write(val);
        }
        return out.toByteArray();
    }

    // Parses a finished backup name of the form clientId_timestamp_hexstate.tar into its three
    // parts; the constructor throws on any other form, and getPreviousBackup treats that as a file
    // to skip. The timestamp uses the same dash-separated field order that the backup branch of
    // doPost writes.
    private class TarFileName {
        private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        private String clientId;
        private Date creationDate;
        private byte[] state;

        public String getClientId() {
            return clientId;
        }

        public Date getCreationDate() {
            return creationDate;
        }

        public byte[] getState() {
            return state;
        }

        public TarFileName(File f) throws Exception {
            String n = f.getName();
            int p = n.lastIndexOf('.');
            // A position of 0 or less rejects names with no dot and names that start with a dot.
            if (p <= 0) {
                throw new Exception("invalid name " + f.getAbsolutePath());
            }
            String e = n.substring(p + 1);
            // Only the final extension counts, so the in-progress files named ….tar.temp have the
            // extension temp and are rejected here, which keeps unfinished exports out of the
            // chain.
            if (e.equalsIgnoreCase("tar")) {
                n = n.substring(0, p);
                // Underscores are turned into tabs before splitting; for example, A_ts_0A1B.tar
                // splits into A, ts and 0A1B, and the state becomes the bytes 0x0A and 0x1B. Extra
                // parts beyond the third are ignored.
                n = n.replace('_', '\t');
                String[] an = n.split("\t");
                if (an.length >= 3) {
                    clientId = an[0];
                    creationDate = sdf.parse(an[1]);
                    state = hexToBytes(an[2]);
                } else {
                    throw new Exception("invalid name " + f.getAbsolutePath());
                }
            } else {
                throw new Exception("invalid name " + f.getAbsolutePath());
            }
        }

        @Override
        public String toString() {
            return "TarFileName [clientId=" + clientId + ", creationDate=" + creationDate + ", state="
                    + Arrays.toString(state) + "]";
        }
    }

    // Walks dir recursively and returns the parsable backup with the latest creation date,
    // starting from last; the client id in the name plays no part in the choice. An unreadable or
    // non-directory dir returns last unchanged, and null means no backup was found anywhere. Files
    // whose names do not parse are printed and skipped.
    protected TarFileName getPreviousBackup(File dir, TarFileName last) {
        File[] files = dir.listFiles();
        if (files == null) {
            return last;
        }
        for (File f : files) {
            if (!f.getName().equals(".") && !f.getName().equals("..")) {
                if (f.isDirectory()) {
                    TarFileName tar = getPreviousBackup(f, last);
                    if (tar != null) {
                        last = tar;
                    }
                } else {
                    // check if file
                    try {
                        TarFileName tar = new TarFileName(f);
                        if (last == null) {
                            last = tar;
                        } else {
                            // On equal timestamps the candidate found first is kept, since only a
                            // strictly later date replaces it.
                            if (last.getCreationDate().getTime() < tar.getCreationDate().getTime()) {
                                last = tar;
                            }
                        }
                    } catch (Exception ign) {
                        ign.printStackTrace();
						System.err.println("ign " + ign);
                    }
                }
            }
        }
        return last;
    }

    // Handles .../tse/configure, .../tse/transact and .../tse/backup, with the same segment
    // positions as doGet. Configure and transact always write a JSON body and return. Backup
    // writes its body and then lets the loop carry on, so a further segment ends it with no other
    // output.
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    	System.err.println("POST");
        String p = request.getRequestURI();
        String[] ap = p.split("/");
        int pos = 0;
        for (String sp : ap) {
            String param = sp.toLowerCase().trim();
            if (pos > 1) {
                if (pos == 2) {
                    if (!param.equals("tse")) {
                        break;
                    }
                } else if (pos == 3) {
                	System.err.println(param);
                    if (param.equals("configure")) {
                        // configure tse
                        String json = request.getParameter("json");
                        System.err.println("json " + json);
                        // gson.fromJson returns null for a missing json parameter; the switch
                        // below turns that case and a missing type into an empty string, so
                        // neither replaces the settings.
                        TseConfiguration conf = gson.fromJson(json, TseConfiguration.class);
                        System.err.println("CONF " + conf);
                        switch (conf == null || conf.getType() == null ? "" : conf.getType().toLowerCase()) {
                            case "swissbit":
                            case "epson":
                                // Only the two known types replace the live settings and force a
                                // reconnect; any other type keeps the current settings. In both
                                // cases the status is returned, so the caller sees whether the new
                                // device came up.
                                tseConfiguration = conf;
                                try {
                                    tseDetector.reconnectTse();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                        }
                        TseStatus tseStatus = getStatus();
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");
                        response.setHeader("cache-control", "no-cache");
                        response.getWriter().println(gson.toJson(tseStatus));
                        return;
                    } else if (param.equals("setup") || param.equals("register")) {
                    } else if (param.equals("transact")) {
                        // make a transaction
                        TseTransactionResult tseTransactionResult = null;
                        String clientId = request.getParameter("clientId");
                        // The command runs under the device lock, so transactions are sent one at
                        // a time and the device cannot be closed by a reconnect in the middle of
                        // one.
                        synchronized (tseHolder) {
                            if (tseHolder[0] != null) {
                                TseTransaction tseTransaction = new TseTransaction();
                                tseTransaction.setClientId(clientId);
                                tseTransaction.setData(request.getParameter("data"));
                                tseTransaction.setType(request.getParameter("type"));
                                System.err.println("TSE TRANS " + tseTransaction);
                                tseHolder[0].sendCommand(tseTransaction);
                                tseTransactionResult = tseTransaction.getTseTransactionResult();
                                System.err.println("TSE TRANS " + tseTransactionResult);
                            }
                        }
                        response.setHeader("cache-control", "no-cache");
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");

                        // Code -3 means no device object exists; when a result is present, code 0
                        // is returned with the device's fields and the request's clientId as
                        // posId.
                        if (tseTransactionResult == null) {
                            response.getWriter().println("{\"code\": -3}");
                            response.getWriter().flush();
                        } else {
                            TseResponse tseResponse = new TseResponse();
                            tseResponse.setCode(0);
                            tseResponse.setTseTimeFormat(tseTransactionResult.getTimeFormat());
                            tseResponse.setTseHashAlg(tseTransactionResult.getSignatureAlgorithm());
                            tseResponse.setTseStart(tseTransactionResult.getStartTs());
                            tseResponse.setTseStop(tseTransactionResult.getEndTs());
                            // The transaction number is turned into text so that the JSON carries
                            // it as a string field.
                            tseResponse.setTseTransaction("" + tseTransactionResult.getTransactionNo());
                            tseResponse.setTsePublicKey(tseTransactionResult.getPublicKey());
                            tseResponse.setTseSignature(tseTransactionResult.getSignature());
                            tseResponse.setTseSerial(tseTransactionResult.getSerialNo());
                            tseResponse.setTsePublicKey(tseTransactionResult.getPublicKey());
                            tseResponse.setTseHashAlg(tseTransactionResult.getSignatureAlgorithm());
                            tseResponse.setPosId(clientId);

                            response.getWriter().println(gson.toJson(tseResponse));
                            response.getWriter().flush();
                        }
                        return;
                    } else if (param.equals("backup")) {
                        // backup to tar
                        response.setHeader("cache-control", "no-cache");
                        response.setCharacterEncoding("utf-8");
                        response.setContentType("application/json");

                        String clientId = request.getParameter("clientId");
                        String directory = request.getParameter("directory");
                        // directory is required. A clientId must be a bare file name, checked by
                        // requiring that File.getName returns it unchanged, so a value with a path
                        // separator cannot move the tar outside the day folder. A missing clientId
                        // is allowed.
                        if (directory == null || (clientId != null && !new File(clientId).getName().equals(clientId))) {
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat sdfts = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS");
                        // Backups go under directory/<year>-<month>/<day>; Calendar.MONTH counts
                        // from 0, hence the +1, so a month value of 0 gives the folder suffix 01.
                        String subdir1 = String.format("%d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
                        String subdir2 = String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
                        File dir = new File(directory);
                        dir.mkdirs();
                        // The previous backup is found before this export's file exists, and its
                        // stored state is passed to the device so that the new export continues
                        // from where that one ended.
                        TarFileName last = getPreviousBackup(dir, null);
                        System.err.println("Previous tar " + last);
                        File dir1 = new File(dir, subdir1);
                        File dir2 = new File(dir1, subdir2);
                        dir2.mkdirs(); // make dir
                        String fn = clientId + "_" + sdfts.format(c.getTime());
                        // The export is written under a .temp suffix that TarFileName rejects, so
                        // a crashed or failed export is never taken as the previous backup.
                        String n = fn + ".tar.temp";
                        File tar = new File(dir2, n);
                        TseCmdBackupTar tseCmdBackupTar = new TseCmdBackupTar();
                        tseCmdBackupTar.setFile(tar);
                        System.err.println("Last " + last);
                        if (last != null) {
                            tseCmdBackupTar.setLastState(last.getState());
                        }
                        TseCmdBackupTarResponse tseCmdBackupTarResponse = null;
                        synchronized (tseHolder) {
                            if (tseHolder[0] != null) {
                                // sendCommandWait is called with the device lock held, so other
                                // device requests wait until the export has finished.
                                tseHolder[0].sendCommandWait(tseCmdBackupTar);
                                tseCmdBackupTarResponse = tseCmdBackupTar.getTseCmdBackupTarResponse();
                            }
                        }
                        System.out.println("BACKUP (RESPONSE=" + tseCmdBackupTarResponse + ")");

                        // With no device object the temporary file is deleted and -3 is returned.
                        if (tseCmdBackupTarResponse == null) {
                            response.getWriter().println("{\"code\": -3}");
                            response.getWriter().flush();
                            tar.delete();
                        } else {

                            // The device's final state becomes the hex tail of the name, e.g.
                            // A_ts_0A1B.tar, which the next backup reads back through TarFileName.
                            String code = bytesToHex(tseCmdBackupTarResponse.getLastState());
                            System.out.println("BACKUP (STARTCODE=" + code + ")");
                            File tarF = new File(dir2, fn + "_" + code + ".tar");
                            boolean rename = tar.renameTo(tarF);
                            System.out.println("BACKUP (RENAMED=" + rename + ")");
                            System.out.println("BACKUP (FROM=" + tar.getAbsolutePath() + ", TO=" + tarF + ")");
                            // Code 0 is sent only if the rename to the final .tar name succeeded;
                            // if it failed, -3 is sent and the .temp file stays where it is.
                            response.getWriter().println(rename ? "{\"code\": 0}" : "{\"code\": -3}");
                            response.getWriter().flush();
                        }
                    }
                } else {
                    break;
                }
            }
            pos += 1;
        }
    }

}
